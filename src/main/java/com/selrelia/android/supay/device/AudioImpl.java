/*
 * Wraps the audio-jack card reader. initController builds the DeviceController on a worker thread
 * through Me3xDeviceDriver, connectDevice connects an existing controller on the caller's thread,
 * and disconnect tears it down and clears it on another worker thread. Worker threads report by
 * message codes to a Handler bound to the thread that created this object, which turns them into
 * DeviceStateChanged states. Those states reach the listener only while SwipeCardParams' device
 * type tag is 10.
 */
package com.selrelia.android.supay.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.selrelia.android.supay.utils.LogUtils;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;

/**
 * 音频设备类
 */
public class AudioImpl extends AbstractDevice {
	/**
	 * Stays null until initController runs. disconnect resets it to null on a background thread.
	 */
	private DeviceController controller = null;
	/** the driver's full name */
	private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
	private Activity mainActivity;
	private DeviceStateChanged _audioStateInterface;

	public AudioImpl(Activity mainActivity, DeviceStateChanged myAudioStateInterface) {
		this.mainActivity = mainActivity;
		this._audioStateInterface = myAudioStateInterface;
	}

	/**
	 * 连接机具
	 */
	@Override
	public void connectDevice() {
		LogUtils.print("AudioImpl", "设备连接中");
		try {
			// Called before initController has finished, this does nothing, since controller is
			// still null, and no state is reported.
			if (controller != null) {
				controller.connect();
				LogUtils.print("AudioImpl", "设备连接成功...");
			}
		} catch (Exception e1) {
			// A failed connect reports the same AUDIOCONNECTFAILED state as a failed init.
			handler.sendEmptyMessage(112015);
			e1.printStackTrace();
			LogUtils.print("AudioImpl", "音频链接异常,请检查设备或重新连接...");
		}
	}

	/**
	 * 关闭连接
	 */
	@Override
	public void disconnect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (controller != null) {
						controller.disConnect();
						// Cleared only when disConnect returns normally; after a failure
						// controller stays set, so isControllerAlive still returns true.
						controller = null;
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(112016);
					LogUtils.print("AudioImpl", "disConnect failed!");
				}
			}
		}).start();
	}

	@Override
	public DeviceController getController() {
		return controller;
	}

	@Override
	public boolean isControllerAlive() {
		// Means only that a controller object exists, not that the reader is connected.
		return controller != null;
	}

	/**
	 * Sends 2020, then builds the controller on a new thread and reports 2003 (2015 on failure).
	 */
	@Override
	public void initController() {
		// This state goes out at once on the caller's thread, before the worker starts.
		sendDeviceStateChanged(DeviceStateChanged.INCONNECRAUDIODEVICE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Me3xDeviceDriver me3xDeviceController = new Me3xDeviceDriver(
							mainActivity, _audioStateInterface);
					// controller is assigned before the success message is posted, so
					// getController returns it by the time INITSUCCESS arrives.
					controller = me3xDeviceController.initMe3xDeviceController(
							ME3X_DRIVER_NAME, new AudioPortV100ConnParams());
					handler.sendEmptyMessage(112003);
				} catch (Exception e) {
					handler.sendEmptyMessage(112015);
					LogUtils.print("AudioImpl", "初始化失败" + e);
				}
			}
		}).start();
	}

	// Handler处理发送过来的
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 112003:
				sendDeviceStateChanged(DeviceStateChanged.INITSUCCESS);
				break;
			case 112015:
				// 音频设备连接失败
				sendDeviceStateChanged(DeviceStateChanged.AUDIOCONNECTFAILED);
				break;
			case 112016:
				sendDeviceStateChanged(DeviceStateChanged.CONROLLERDISCONNNECTFAILED);
				break;
			default:
				break;
			}
		}
	};

	private void sendDeviceStateChanged(int statusId) {
		// State changes are forwarded only for tag 10.
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
			_audioStateInterface.onDeviceStateChanged(statusId);
		}
	}
}
