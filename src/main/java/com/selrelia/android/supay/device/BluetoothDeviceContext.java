/*
 * Holds the address and name of a Bluetooth device found in a scan; the name can be set but not
 * read back.
 */
package com.selrelia.android.supay.device;

/**
 * 搜索到的蓝牙设备
 */
public class BluetoothDeviceContext {
	private String address;
	private String name;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setName(String name) {
		this.name = name;
	}
}
