/*
 * Abstract contract for a card device: connect, disconnect, and create, check and fetch its
 * DeviceController.
 */
package com.selrelia.android.supay.device;

/**
 * 设备基类
 */
public abstract class AbstractDevice {
	public abstract void connectDevice();

	public abstract void disconnect();

	public abstract DeviceController getController();

	public abstract boolean isControllerAlive();

	public abstract void initController();
}
