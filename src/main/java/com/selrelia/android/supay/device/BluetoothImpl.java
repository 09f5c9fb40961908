/*
 * Finds Bluetooth card readers, lets the user pick one from a bottom popup, and builds and
 * connects a controller for it. The constructor registers discoveryReciever on the activity.
 * startDiscovery resets the lists and starts adapter discovery on a worker thread once the
 * previous search is marked complete. Each found device whose name has the prefix for device type
 * tag 11 or 18 is added to mylist and discoveredDevices, and a message 0 shows or refreshes the
 * popup. Picking an entry stores its address in SwipeCardParams, and initMyController builds the
 * controller on another thread. Status reaches the DeviceStateChanged listener only while the tag
 * is 11 or 18.
 */
package com.selrelia.android.supay.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.selrelia.android.supay.activity.BaseActivity;
import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.view.BottomPopMenu;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备类
 */
public class BluetoothImpl extends AbstractDevice {
	/**
	 * 请求蓝牙启动码
	 */
	int REQUEST_ENABLE = 0;
	/**
	 * Null until initController succeeds; isControllerAlive tests this reference, and disconnect
	 * sets it back to null.
	 */
	private DeviceController controller = null;
	/** the driver's full name */
	private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
	/**
	 * Kept in step with mylist, whose entry 0 is a header row, so the device at index i here is
	 * shown at position i+1 in the popup.
	 */
	private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
	// 将搜索到的设备保存在list集合
	private List<String> mylist = new ArrayList<String>();
	/**
	 * Must be a BaseActivity, because showPop casts it to call getIsCancel.
	 */
	private Activity mainActivity;
	// 蓝牙是否已经连接
	private boolean linkFlag;
	private BottomPopMenu popMenu;
	private DeviceStateChanged _bluetoothStateInterface;
	private final int blueSearchDelay = 1000 * 120;
	// 搜索等待线程是否正在运行
	private boolean discoveryThread;

	// 获取蓝牙的接口
	public List<BluetoothDeviceContext> getDiscoveredDevices() {
		return discoveredDevices;
	}

	/**
	 * View id the popup is anchored to when shown.
	 */
	private int popLocId;
	// 初始化为true，不拦截以前的搜索结果
	private boolean isSearchComplete = true;

	/**
	 * Runs when discovery finishes. It marks the search complete so a waiting startDiscovery
	 * thread can go on, and it records the current device tag on the popup so showPop can detect a
	 * later tag change.
	 */
	private void buletoohSearchComplete(String exceptionSting) {
		if (exceptionSting == null) {
			// 蓝牙搜索完毕
			AppApplication.getInstance().logger
					.debug("\u65b0\u5927\u9646M30\u6216\u8005M15\u84dd\u7259\u641c\u7d22\u5b8c\u6bd5");
		} else {
			AppApplication.getInstance().logger.debug(exceptionSting);
		}
		// A size below 2 means mylist holds only the header row, so no device matched and
		// NOSEARCHBLUETOOTH is sent.
		if (mylist == null || mylist.size() < 2) {
			// 未搜索到设备，请求重试
			sendDeviceStateChanged(DeviceStateChanged.NOSEARCHBLUETOOTH);
		}
		setIsSearchComplete(true);
		if (popMenu != null) {
			popMenu.setMacineType(SwipeCardParams.getInstance()
					.getDeviceTypeTag());
		}
	}

	/**
	 * Linear scan over the discovered devices; address must not be null, because equals is called
	 * on it.
	 */
	public boolean ifAddressExist(String address) {
		for (BluetoothDeviceContext devcie : discoveredDevices) {
			if (address.equals(devcie.getAddress())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 开启蓝牙搜索/蓝牙开启后连接 开始发现
	 */
	@SuppressWarnings("unused")
	public void startDiscovery() {
		// 首先判断蓝牙是否已经打开
		if (bluetoothAdapter.isEnabled()) {
			// 蓝牙搜索中
			sendDeviceStateChanged(DeviceStateChanged.SEARCHBLUETOOTH);
			// 避免重复开启线程
			if (discoveryThread == false) {
				// 生成新线程等待上一次搜索完成后再开始搜索
				new Thread(new Runnable() {
					@Override
					public void run() {
						// While this flag is true, startDiscovery starts no second waiter thread
						// and the retry button does nothing.
						discoveryThread = true;
						try {
							// Polls at most 60 times at 2 s intervals, so it waits up to about 120
							// s for the previous search; if that search is still incomplete after
							// the last check, no new discovery is started.
							for (int i = 0; i < 60; i++) {
								if (isSearchComplete) {
									// Clearing the lists first drops the previous search's
									// results, so the popup shows only devices found by this run.
									initStatus();
									// 设置状态为不完成
									setIsSearchComplete(false);
									// Discovery runs asynchronously; its results arrive through
									// discoveryReciever.
									bluetoothAdapter.startDiscovery();
									LogUtils.print("logger", i
											+ "--isSearchComplete = "
											+ (isSearchComplete ? "true 上一次搜索完成"
													: "don not care"));
									break;
								} else {
									LogUtils.print("logger", "isSearchComplete = " + i
											+ (!isSearchComplete ? "false 一次搜索未完成" : "don not care"));

									// 还没结束，等2s再查一次
									Thread.sleep(2 * 1000);
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Reset on normal exit and after an interrupt, so a later call can start a
						// new waiter.
						discoveryThread = false;
					}
				}).start();
			}
		} else {
			// 请求开启蓝牙
			// 这里的 REQUEST_ENABLE 常量在onActivityResult方法中使用到
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// No search starts in this branch; nothing in this class starts discovery after the
			// adapter turns on.
			mainActivity.startActivityForResult(enabler, REQUEST_ENABLE);
		}
	}

	// 取消搜索
	public void cancelDiscovery() {
		bluetoothAdapter.cancelDiscovery();
	}

	// 初始化搜索信息
	private void initStatus() {
		// 连接标志
		linkFlag = false;
		// 把mylist清空
		mylist.clear();
		// 对所有存在标志位初始化
		discoveredDevices.clear();
		// 重新把第一行添加上
		mylist.add("选择连接设备");// 这个地方暂时硬代码，反正语言固定了
		AppApplication.getInstance().logger.debug("isSearchComplete-------"
				+ isSearchComplete);
	}

	/**
	 * 显示蓝牙搜索机具弹出框
	 */
	public void showPop() {
		// If the popup was built for a different device tag, nothing is shown; otherwise it is
		// shown only while the activity is not cancelled and mylist has entries.
		if (popMenu != null
				&& SwipeCardParams.getInstance().getDeviceTypeTag() != popMenu.getMacineType()) {
			LogUtils.print("popMenu!=null", "tag"
					+ SwipeCardParams.getInstance().getDeviceTypeTag()
					+ "--popMenuTag" + popMenu.getMacineType());
		}
		// 保证在点击取消或返回，或不搜索到蓝牙设备时停止弹出
		else if (!((BaseActivity) mainActivity).getIsCancel()
				&& mylist != null
				&& mylist.size() > 0) {
			// 实例化一个PopMenu
			if (popMenu == null) {

				// The popup is built once and given mylist; later calls re-show it and call
				// notifyDataCahnged to refresh the list.
				LayoutInflater inflater = (LayoutInflater) mainActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// 加载布局
				View rootView = inflater.inflate(R.layout.bluetooth_select,
						null);
				// 添加onclick事件
				popMenu = new BottomPopMenu(mainActivity, rootView,
						new myOnclickListener(), new myOnItemclickListener(),
						mylist);
				// 显示PopMenu
				popMenu.showAtLocation((View) mainActivity.findViewById(popLocId),
						Gravity.CENTER_HORIZONTAL, 0, 0);
				// Records the tag this popup was built for, which the mismatch check at the top of
				// this method compares against.
				popMenu.setMacineType(SwipeCardParams.getInstance()
						.getDeviceTypeTag());
			} else {
				// 判断popmenu是否弹出
				if (!linkFlag
						// 保证在返回或点击取消时，在搜索完毕后popmenu不会被弹出
						&& !((BaseActivity) mainActivity).getIsCancel()) {
					// Prevents calling showAtLocation on a popup that is already showing.
					if (!popMenu.isShowing()) {
						popMenu.showAtLocation(
								(View) mainActivity.findViewById(popLocId),
								Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				}
				popMenu.notifyDataCahnged();
			}
		}
	}

	/**
	 * 连接机具
	 */
	@Override
	public void connectDevice() {
		// Does nothing when no controller has been built; a failing connect is turned into
		// DEVICECONNECTFAILED through the handler.
		LogUtils.print("BluetoothImpl", "设备连接中");
		try {
			if (controller != null) {
				controller.connect();
				LogUtils.print("BluetoothImpl", "设备连接成功...");
			}
		} catch (Exception e1) {
			handler.sendEmptyMessage(112019);
			e1.printStackTrace();
			LogUtils.print("BluetoothImpl", "蓝牙链接异常,请检查设备或重新连接...");
		}
	}

	/**
	 * 关闭连接
	 */
	@Override
	public void disconnect() {
		// Returns at once; the controller becomes null only after disConnect finishes without an
		// exception, so isControllerAlive can still return true right after this call, and stays
		// true if disConnect throws.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (controller != null) {
						controller.disConnect();
						if (popMenu != null) {
							popMenu.dismiss();
						}
						controller = null;
					}
				} catch (Exception e) {
					LogUtils.print("BluetoothImpl", "deleteCSwiper failed!");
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
		// True means only that a controller object exists, not that the device is connected.
		if (controller != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void initController() {

		// Runs on the worker thread from initMyController, using the address that onItemClick
		// stored in SwipeCardParams.
		Me3xDeviceDriver me3xDeviceController = new Me3xDeviceDriver(
				mainActivity, _bluetoothStateInterface);
		// Set before the controller is built, so search results arriving meanwhile do not reopen
		// the popup.
		linkFlag = true;
		controller = me3xDeviceController.initMe3xDeviceController(
				ME3X_DRIVER_NAME, new BlueToothV100ConnParams(SwipeCardParams
						.getInstance().getDeviceToConnect()));
		// 蓝牙连接中
		LogUtils.print("----------" + Thread.currentThread().getName(),
				"initController()");
		// 设备连接上返回给前台层

		handler.sendEmptyMessage(112003);
		LogUtils.print("BluetoothImpl",
				"初始化成功" + (controller != null ? "controller!=null" : "controller==null"));
	}

	/**
	 * 接收蓝牙搜索结果
	 */
	public final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 取得发现的行为名字
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// 从Intent中获取设备对象
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Skips devices already listed, since the same device can be reported more than
				// once during one search.
				if (!ifAddressExist(device.getAddress())) {
					String macthString = null;
					// The name prefix depends on the device tag: 11 gives C-ME30 and 18 gives
					// L-ME15. With tag 18, a device named L-ME15-A is listed and C-ME30-B is
					// ignored; any other tag lists nothing.
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {
						macthString = "C-ME30";
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 18) {
						macthString = "L-ME15";
					}
					// Devices can be reported without a name, so a null name is skipped before
					// startsWith is called.
					if (macthString != null && device.getName() != null
							&& device.getName().startsWith(macthString)) {
						LogUtils.print("BluetoothImpl设备", device.getName());
						// 添加到弹出框显示的list
						mylist.add(device.getName());
						BluetoothDeviceContext tempDevice = new BluetoothDeviceContext();
						tempDevice.setAddress(device.getAddress());
						tempDevice.setName(device.getName());
						// 添加到搜索列表
						getDiscoveredDevices().add(tempDevice);
						// 有设备时通知显示弹出框
						handler.sendEmptyMessage(0);
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				buletoohSearchComplete(null);
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// If Bluetooth is switched off, the search is marked complete so a waiting
				// startDiscovery thread is not blocked by a search that will not finish.
				if (!bluetoothAdapter.isEnabled()) {
					setIsSearchComplete(true);
				}
			}
		}
	};

	public BroadcastReceiver getDiscoveryReciever() {
		return discoveryReciever;
	}

	/**
	 * INITBLUETOOTH is sent from the worker thread before the controller is built, so the listener
	 * runs on that thread for this call.
	 */
	public void initMyController() {
		if (bluetoothAdapter.isEnabled()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 蓝牙连接中
					sendDeviceStateChanged(DeviceStateChanged.INITBLUETOOTH);
					initController();
				}
			}).start();
		} else {
			// 请求开启蓝牙

			// 这里的 REQUEST_ENABLE 常量在onActivityResult方法中使用到
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mainActivity.startActivityForResult(enabler, REQUEST_ENABLE);
		}
	}

	// Handler处理发送过来的
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Created with the no-argument constructor, so messages run on the looper of the thread
		// that built this object; posting here moves notifications off the worker threads.
		@Override
		public void handleMessage(Message msg) {
			// 将内部消息转为设备状态通知
			switch (msg.what) {
			case 112002:
				sendDeviceStateChanged(DeviceStateChanged.INITBLUETOOTH);
				break;
			case 112019:
				// 设备连接失败
				sendDeviceStateChanged(DeviceStateChanged.DEVICECONNECTFAILED);
				break;
			case 112003:
				sendDeviceStateChanged(DeviceStateChanged.INITSUCCESS);
				break;
			// Sent by discoveryReciever for each new matching device; the popup is shown only
			// while the tag is still 11 or 18.
			case 0:
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
					showPop();
				}
				break;
			default:
				break;
			}
		}
	};

	public boolean isSearchComplete() {
		return isSearchComplete;
	}

	public void setIsSearchComplete(boolean isSearchComplete) {
		this.isSearchComplete = isSearchComplete;
	}

	private class myOnclickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Retry is ignored while a waiter thread is running, so no second search is queued.
			if (!discoveryThread) {
				popMenu.dismiss();
				LogUtils.print("蓝牙", "重试执行");
				startDiscovery();
			}
		}
	}

	// 将listitem与点击事件绑定，并判断时哪一个机具 参数为item索引从0开始，0 == 选择连接设备
	private class myOnItemclickListener implements AdapterView.OnItemClickListener {
		/**
		 * arg2 从0开始 arg2 == 1 才是discoveredDevice里的第一个 discoveredDevice里的索引为“arg2-1”
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			popMenu.dismiss();
			// 连接这个设备的时候，暂停搜索
			cancelDiscovery();
			LogUtils.print("开始连接机具 机具mac：", discoveredDevices.get(arg2 - 1)
					.getAddress());
			// initController reads this address from SwipeCardParams when it builds the connection
			// parameters.
			SwipeCardParams.getInstance().setDeviceToConnect(
					discoveredDevices.get(arg2 - 1).getAddress());
			initMyController();
		}
	}

	/**
	 * 蓝牙搜索机具弹出框
	 * 
	 * @param mainActivity
	 * @param locId
	 * @param myBluetoothStateInterface
	 */
	public BluetoothImpl(Activity mainActivity, int locId,
			DeviceStateChanged myBluetoothStateInterface) {
		this.mainActivity = mainActivity;
		this.popLocId = locId;
		this._bluetoothStateInterface = myBluetoothStateInterface;

		// The receiver is registered at construction, so found and finished broadcasts are handled
		// even before startDiscovery is called.
		IntentFilter filter = new IntentFilter();
		// 注册发现设备的Receiver
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		// 注册搜索完成的Receiver
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// 注册蓝牙开关状态的Receiver
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mainActivity.registerReceiver(discoveryReciever, filter);
	}

	private void sendDeviceStateChanged(int statusId) {
		// Status is passed on only while the device tag is 11 or 18, and the listener runs on
		// whichever thread calls this method.
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
				|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
			_bluetoothStateInterface.onDeviceStateChanged(statusId);
		}
	}
}
