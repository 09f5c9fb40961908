/*
 * Lets the user pick one of five card-reader types, finds and connects to that reader, reads its
 * serial (KSN), then posts a bind or rebind request and shows the result. Tapping a row calls
 * setChecked, which stores the type tag in SwipeCardParams and starts findDevice. The device tools
 * report progress through onDeviceStateChanged and sendHandler, which post message 1001 to
 * MyHandler so that updateDeviceStateUI runs on the main thread and drives the cover overlay. Once
 * the serial is known, message 1002 sends the first-bind or rebind request chosen by the
 * "turnflag" extra, and onExchange handles the reply. The isCancel flag is shared by the main
 * thread, the worker threads and the device tools (through getIsCancel), so that once it is set,
 * later connect results only tear the link down.
 */
package com.selrelia.android.supay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppConstant;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.AudioImpl;
import com.selrelia.android.supay.device.BluetoothImpl;
import com.selrelia.android.supay.device.DeviceController;
import com.selrelia.android.supay.device.DeviceStateChanged;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.device.itron.I21BluetoohTool;
import com.selrelia.android.supay.device.itron.KeyBoardBlueTool;
import com.selrelia.android.supay.device.itron.ToolStatic;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.util.ISOUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 绑定--------选择刷卡设备
 */
public class ChoiceMachineActivity extends BaseActivity implements DeviceStateChanged {

	/**
	 * Cover overlay shown while a reader is searched for or connected; its button reads either as
	 * confirm or as cancel, depending on the state.
	 */
	private TextView tradeSwipecardCoverContent, tradeSwipecardCoverButton, tvCheckMachine;
	private RelativeLayout tradeSwipecardCoverRel;

	/**
	 * One row per reader type; each suffix matches the device type tag that onClick passes to
	 * setChecked.
	 */
	private LinearLayout linNewLand_11, linNewLand_10, linNewLand_18, linItron_16
			, linItron_17;
	/**
	 * Check marks; setChecked makes exactly one of them visible for a known tag.
	 */
	private ImageView imgChecked10, imgChecked11, imgChecked16, imgChecked17, imgChecked18;

	/**
	 * Indices passed to showDialogOK so that dialogOK can tell the dialogs apart: 0 is rebind
	 * success, 1 is the relationship error, 2 is the audio warning.
	 */
	private int[] dialogNums = {0, 1, 2};


	/**
	 * Tools for tags 16 and 17, obtained through getInstance in findDevice; they stay null until
	 * that tag has been picked.
	 */
	private I21BluetoohTool i21bTool;
	private KeyBoardBlueTool ikeyBluetoohTool;
	/**
	 * audioTools serves tag 10, and bluetoothTools is shared by tags 11 and 18; both are created
	 * lazily in findDevice, and initParam sets bluetoothTools back to null.
	 */
	private AudioImpl audioTools;
	private BluetoothImpl bluetoothTools;
	/**
	 * Serial read from the reader; it is sent as devsId in the bind requests and stored in
	 * UserInfo by dealAfterOnex.
	 */
	private String deviceSN;
	/**
	 * Last reported state code; sendHandler writes it from any thread, and message 1001 writes it
	 * again on the main thread.
	 */
	private int state;
	/**
	 * Cleared when a search starts; set on an overlay button press or once the serial is captured,
	 * after which late device events only hide the overlay and disconnect.
	 */
	public boolean isCancel;
	/**
	 * "0" selects the first-bind request and "1" the rebind request; any other value means message
	 * 1002 sends nothing.
	 */
	private String turnFlag;

	/**
	 * Main-thread handler that receives device events, state changes and HTTP results.
	 */
	private MyHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_choose_machine);
		myHandler = new MyHandler(this);

		turnFlag = getIntent().getStringExtra("turnflag");
		// Clears any earlier device id and serial, so the steps that read getBundDeviceSN later
		// see only a serial captured on this screen.
		UserInfo.getInstance().setDevsId("");
		SwipeCardParams.getInstance().setBundDeviceSN("");

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends a tracking event each time the screen comes to the front; the event code depends
		// on turnFlag, and a missing or other value sends none.
		if (!TextUtils.isEmpty(turnFlag)) {
			if ("0".equals(turnFlag)) {
				PostbeUtils.sendPostbe("9000020", null);
			} else if ("1".equals(turnFlag)) {
				PostbeUtils.sendPostbe("9000070", null);
			}
		}
	}

	private void initView() {
		setupTopBaseView("刷卡器类型", true);

		tradeSwipecardCoverRel = findViewById(R.id.trade_swipecard_coverRel);
		tradeSwipecardCoverContent = findViewById(R.id.trade_swipecard_cover_content);
		tradeSwipecardCoverButton = findViewById(R.id.trade_swipecard_cover_button);
		tvCheckMachine = findViewById(R.id.tv_checkmachine);

		linNewLand_11 = findViewById(R.id.lin_newLand_11);
		linNewLand_10 = findViewById(R.id.lin_newLand_10);
		linNewLand_18 = findViewById(R.id.lin_newLand_18);
		linItron_16 = findViewById(R.id.lin_itron_16);
		linItron_17 = findViewById(R.id.lin_itron_17);

		imgChecked11 = findViewById(R.id.checked_11);
		imgChecked10 = findViewById(R.id.checked_10);
		imgChecked18 = findViewById(R.id.checked_18);
		imgChecked16 = findViewById(R.id.checked_16);
		imgChecked17 = findViewById(R.id.checked_17);

		// The activity is the listener for every tappable view; onClick dispatches on the view id.
		tvCheckMachine.setOnClickListener(this);
		tradeSwipecardCoverButton.setOnClickListener(this);
		linNewLand_11.setOnClickListener(this);
		linNewLand_10.setOnClickListener(this);
		linNewLand_18.setOnClickListener(this);
		linItron_16.setOnClickListener(this);
		linItron_17.setOnClickListener(this);
	}

	/**
	 * 首次登陆绑定设备
	 */
	private void bindToMachineRequest(String devsId) {
		// With no network this only shows a toast; no request or progress dialog follows.
		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(this, "网络无法连接", 2000);
		} else {
			dialogRemind("正在提交请求，请稍候。", false);

			HttpHelper.httptag = 1;
			MD5Hash md5 = new MD5Hash();
			// Name/value pairs turned into the request body by getHttpString; the index order
			// matters because checkValue is built from fixed indices.
			String[][] array = new String[7][2];
			array[0][0] = "memberId";
			array[0][1] = UserInfo.getInstance().getMemberId();
			array[1][0] = "devsId";
			array[1][1] = devsId;
			array[2][0] = "devId";
			array[2][1] = String.valueOf(SwipeCardParams.getInstance().getDeviceTypeTag());// 刷卡设备编号
			array[3][0] = "infVersion";
			array[3][1] = NetworkManager.getWebApiVersionCode(NetworkManager.BIND_MERCHANT);
			array[4][0] = "shareSessionId";
			array[4][1] = HttpHelper.getInstance().getSession();
			array[5][0] = "tokenId";
			array[5][1] = HttpHelper.getInstance().getTokenId();
			array[6][0] = "checkValue";
			// MD5 of memberId, devsId, devId and infVersion concatenated in that order, followed
			// by a fixed constant; e.g. "M1", "S9", "11", "v2" hash as "M1S911v2" plus the
			// constant.
			array[6][1] = md5.getMD5ofStr(array[0][1] + array[1][1] + array[2][1] + array[3][1] + "CHECK_VALUE_SALT");
			String reqStr = getHttpString(array);

			// The reply is tagged NetworkNumber.BIND_MERCHANT, which onExchange and
			// requestOtherResult switch on; the timeout is 20 seconds.
			sendAsyncHttpRequest(NetworkManager.BIND_MERCHANT, reqStr, "post", myHandler, NetworkNumber.BIND_MERCHANT, 20 * 1000);
		}
	}

	/**
	 * 重新绑定设备
	 */
	private void reBindToMachineRequest(String devsId) {
		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(this, "网络无法连接", 2000);
		} else {
			dialogRemind("正在提交请求，请稍候。", false);
			HttpHelper.httptag = 1;
			MD5Hash md5 = new MD5Hash();

			// One more pair than the first bind (appVersion), so checkValue here covers five
			// values: memberId, devsId, appVersion, devId and infVersion, in that order.
			String[][] array = new String[8][2];
			array[0][0] = "memberId";
			array[0][1] = UserInfo.getInstance().getMemberId();
			array[1][0] = "devsId";
			array[1][1] = devsId;
			array[2][0] = "appVersion";
			array[2][1] = AppConstant.appVersion;
			array[3][0] = "devId";
			array[3][1] = String.valueOf(SwipeCardParams.getInstance().getDeviceTypeTag());// 刷卡设备编号
			array[4][0] = "infVersion";
			array[4][1] = NetworkManager.getWebApiVersionCode(NetworkManager.REBIND_MACHINE);
			array[5][0] = "shareSessionId";
			array[5][1] = HttpHelper.getInstance().getSession();
			array[6][0] = "tokenId";
			array[6][1] = HttpHelper.getInstance().getTokenId();
			array[7][0] = "checkValue";
			array[7][1] = md5.getMD5ofStr(array[0][1] + array[1][1] + array[2][1] + array[3][1] + array[4][1] + "CHECK_VALUE_SALT");

			String reqStr = getHttpString(array);
			sendAsyncHttpRequest(NetworkManager.REBIND_MACHINE, reqStr, "post", myHandler, NetworkNumber.REBIND_MACHINE, 20 * 1000);

		}
	}


	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
		super.onExchange(jsonData);
		LogUtils.print("Test", _jsonData.toString());
		dialogDismiss();
		// A first bind always goes to the result page whatever respCode says; a rebind shows a
		// dialog only for "000" or the three listed codes, and any other code leaves the screen
		// without a dialog.
		switch (netNumber) {

			case NetworkNumber.BIND_MERCHANT:
				dealAfterOnex();
				accessNextPage(BangMachineResultActivity.class, true);
				break;
			case NetworkNumber.REBIND_MACHINE://重新绑定刷卡器
				if ("000".equals(this._jsonData.get("respCode"))) {
					showDialogOK(_activity, "设备绑定成功", "提示", dialogNums[0], "确定");
				} else if ("00118".equals(this._jsonData.get("respCode"))
						|| "00146".equals(this._jsonData.get("respCode"))
						|| "00147".equals(this._jsonData.get("respCode"))) {
					showDialogOK(_activity, "绑定设备隶属关系错误", "提示", dialogNums[1], "确定");
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void dialogOK(int dialogIndex) {
		super.dialogOK(dialogIndex);
		// Index 0 (rebind success) records the binding and then closes; index 1 closes; index 2
		// (audio warning) needs nothing more here.
		switch (dialogIndex) {
			case 0:
				dealAfterOnex();
				finish();
				break;
			case 1:
				finish();
			default:
				break;
		}
	}

	/**
	 * 设置覆盖层提示状态
	 */
	private void updateDeviceStateUI() {
		LogUtils.print("", "state updateDeviceStateUI>>>>>:" + state);
		// Once cancelled or the serial has been captured, any late state just hides the overlay
		// and tears the link down again, so a stale report cannot reopen the overlay.
		if (isCancel) {
			LogUtils.print("连接蓝牙成功 或者 获取ksn后就开始拦截", "" + state);
			changeCover(false, "", "");
			initParam();
		} else {
			switch (state) {
				case 2000://未检测到设备
					changeCover(true, "未检测到设备", "确定");
					break;
				case 2001://正在检测周围设备
					changeCover(true, "正在检测周围设备", "取消");
					break;
				case 2002://正在连接设备
					changeCover(true, "正在连接设备", "取消");
					break;
				case 2003://连接设备到成功
					// Tags 10, 11 and 18 start the serial read here; tags 16 and 17 start it from
					// handler message 800 instead, so this case does nothing for them.
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
							|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
							|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
						changeCover(true, "正在连接设备", "取消");
						getDeviceInfo();//连接成功后，初始化异步获取ksn
					}

					break;
				case 2004://设备断开连接
					changeCover(true, "设备已断开连接", "确定");
					break;
				case 2005://未检测到设备
					changeCover(true, "未检测到设备", "确定");
					break;
				case 2015:
					changeCover(true, "音频设备连接异常，请重试", "确定");
					break;
				case 2016:
					changeCover(true, "音频设备断开失败，请重试", "确定");
					break;
				case 2017:
					changeCover(true, "音频设备断开，请重试", "确定");
					break;
				case 2018:
					// getDeviceInfo sends 2018 only after storing the KSN in SwipeCardParams, so
					// reading it back here fills deviceSN for the request.
					deviceSN = SwipeCardParams.getInstance().getBundDeviceSN();
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
							|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
							|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
						//一体机或本机的  获取到ksn后，就开始自动绑定了
						setItemEnClick(false);
						// isCancel is set before initParam so that state reports caused by the
						// disconnect fall into the branch above; message 1002 is handled after
						// this one, when deviceSN is already set.
						isCancel = true;
						changeCover(false, "", "");
						initParam();
						myHandler.sendEmptyMessage(1002);
					}

					break;
				case 2019://连接设备失败
					changeCover(true, "连接失败，请重试", "确定");
					break;
				case 2020:
					changeCover(true, "正在连接设备", "取消");
					break;
				case 2022:
					changeCover(true, "网络未连连接，请连接网络", "确定");
					break;
				case 2023:
					changeCover(true, "设备异常，KSN为空", "确定");
					break;
				case 2025:
					changeCover(true, "用户取消交易", "确定");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 点击覆盖层按钮
	 */

	private void tradeSwipecardCoverButtonOnclick() {
		LogUtils.print("点击取消", "" + state);
		// Any press of the overlay button, whether it reads confirm or cancel, counts as a cancel;
		// what is stopped then depends on the state shown when it was pressed.
		isCancel = true;
		changeCover(false, "", "");
		cancelOperation();

		switch (state) {
			case 2001://正在检测周围设备
				// Tags 11 and 18 need nothing stopped during a search.
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
				} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
					i21bTool.stopSearchDevices();
				} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
					ikeyBluetoohTool.stopSearchDevices();
				}
				break;
			// States 2006–2009 and 2013 reset the built-in reader's controller through
			// resetDevice.
			case 2006:
				resetDevice();
				break;
			case 2007:
				resetDevice();
				break;
			case 2008:
				resetDevice();
				break;
			case 2009:
				resetDevice();
				break;
			case 2013:
				resetDevice();
				break;
			default:
				break;
		}
	}

	/**
	 * 取消操作
	 */
	private void cancelOperation() {
		// Runs on a worker thread and drops any exception; only tags 16 and 17 have a pending wait
		// to stop, with setOnceOut set before stopWaitOper.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {//一体机
						//无拦截
					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11//本机蓝牙
							|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {//本机音频
					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {//itron本机蓝牙
						i21bTool.setOnceOut(true);
						i21bTool.stopWaitOper();
					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {//leteping键盘
						ikeyBluetoohTool.setOnceOut(true);
						ikeyBluetoohTool.stopWaitOper();
					}
				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * 覆盖层的改变
	 */
	private void changeCover(boolean flag, String Content, String buttonText) {
		// Overlay visibility and row clickability are inverse, so no new search can be started
		// while the overlay is shown.
		tradeSwipecardCoverRel.setVisibility(flag ? View.VISIBLE : View.GONE);
		tradeSwipecardCoverContent.setText(Content);
		linNewLand_11.setClickable(!flag);
		linNewLand_10.setClickable(!flag);
		linNewLand_18.setClickable(!flag);
		linItron_16.setClickable(!flag);
		linItron_17.setClickable(!flag);
		tradeSwipecardCoverButton.setText(buttonText);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_checkmachine:
				// Opens an information web page about the supported readers.
				accessNextPage(CheckMachineWebActivity.class, "https://c.paysite.example/default/index/jiju", false);
				break;
			case R.id.lin_newLand_11://本机蓝牙
				setChecked(11);
				break;
			case R.id.lin_newLand_18://本机音频
				setChecked(18);
				break;
			case R.id.lin_newLand_10://一体机
				setChecked(10);
				break;
			case R.id.lin_itron_16:
				setChecked(16);
				break;
			case R.id.lin_itron_17:
				setChecked(17);
				break;
			case R.id.trade_swipecard_cover_button:
				tradeSwipecardCoverButtonOnclick();
				break;
			default:
				break;
		}
	}

	/**
	 * 设置选中状态   10 一体机,11 本机蓝牙,16 itron蓝牙,17 leteping键盘,18本机音频
	 */
	private void setChecked(int flag) {
		// Shows only the matching check mark; an unknown flag shows none, yet it is still stored,
		// and findDevice then starts nothing for it.
		switch (flag) {
			case 11:
				imgChecked11.setVisibility(View.VISIBLE);
				imgChecked10.setVisibility(View.GONE);
				imgChecked18.setVisibility(View.GONE);
				imgChecked16.setVisibility(View.GONE);
				imgChecked17.setVisibility(View.GONE);
				break;
			case 10:
				imgChecked11.setVisibility(View.GONE);
				imgChecked10.setVisibility(View.VISIBLE);
				imgChecked18.setVisibility(View.GONE);
				imgChecked16.setVisibility(View.GONE);
				imgChecked17.setVisibility(View.GONE);
				break;
			case 18:
				imgChecked11.setVisibility(View.GONE);
				imgChecked10.setVisibility(View.GONE);
				imgChecked18.setVisibility(View.VISIBLE);
				imgChecked16.setVisibility(View.GONE);
				imgChecked17.setVisibility(View.GONE);
				break;
			case 16:
				imgChecked11.setVisibility(View.GONE);
				imgChecked10.setVisibility(View.GONE);
				imgChecked18.setVisibility(View.GONE);
				imgChecked16.setVisibility(View.VISIBLE);
				imgChecked17.setVisibility(View.GONE);
				break;
			case 17:
				imgChecked11.setVisibility(View.GONE);
				imgChecked10.setVisibility(View.GONE);
				imgChecked18.setVisibility(View.GONE);
				imgChecked16.setVisibility(View.GONE);
				imgChecked17.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
		// The tag must be stored before findDevice, because it and every later step branch on
		// getDeviceTypeTag.
		SwipeCardParams.getInstance().setDeviceTypeTag(flag);
		findDevice();
	}

	/**
	 * 设备搜索、初始化
	 */
	private void findDevice() {
		LogUtils.print("findDevice--tag", String.valueOf(SwipeCardParams.getInstance().getDeviceTypeTag()));
		// Cleared so that state reports from this new search reach the overlay.
		isCancel = false;
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
			// Tag 10 needs getAudioMachine to be true; otherwise warning dialog 2 is shown and no
			// search starts.
			if (!getAudioMachine()) {
				showDialogOK(_activity, getString(R.string.warning_audio_unload), "提示", dialogNums[2], "确定");
			} else {
				if (audioTools == null) {
					audioTools = new AudioImpl(ChoiceMachineActivity.this, ChoiceMachineActivity.this);
				}
				audioTools.initController();
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {
			// Tags 11 and 18 share one BluetoothImpl; it is reused if still alive, or rebuilt
			// after initParam has cleared it.
			if (bluetoothTools == null) {
				bluetoothTools = new BluetoothImpl(ChoiceMachineActivity.this, R.id.trade_swipecard, ChoiceMachineActivity.this);
			}
			bluetoothTools.startDiscovery();
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
			if (bluetoothTools == null) {
				bluetoothTools = new BluetoothImpl(ChoiceMachineActivity.this, R.id.trade_swipecard, ChoiceMachineActivity.this);
			}
			bluetoothTools.startDiscovery();
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
			i21bTool = I21BluetoohTool.getInstance(_activity, myHandler, R.id.trade_swipecard, ChoiceMachineActivity.this);
			// Any search still running from an earlier pick is stopped before a new one starts.
			i21bTool.stopSearchDevices();
			i21bTool.searchDevices();
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
			ikeyBluetoohTool = KeyBoardBlueTool.getInstance(_activity, myHandler, R.id.trade_swipecard, ChoiceMachineActivity.this);
			ikeyBluetoohTool.stopSearchDevices();
			ikeyBluetoohTool.searchDevices();
		}
	}


	@Override
	public void sendHandler(int state) {
		// May be called off the main thread; the state also travels in arg1, so the handler uses
		// this call's value even if a later call overwrites the field first.
		this.state = state;
		myHandler.sendMessage(myHandler.obtainMessage(1001, state, 0));
	}

	@Override
	public void onDeviceStateChanged(int state) {
		sendHandler(state);
	}

	/**
	 * Lets the device tools check whether the user has cancelled.
	 */
	@Override
	public boolean getIsCancel() {
		return isCancel;
	}

	private void getDeviceInfo() {
		// Talks to the reader on a worker thread and reports the outcome only through sendHandler.
		new Thread(new Runnable() {
			DeviceInfo deviceInfo;

			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						// Connects first only when the controller is not already active.
						if (!audioTools.getController().isactive()) {
							audioTools.connectDevice();
						}
						deviceInfo = audioTools.getController().getDeviceInfo();

					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11 ||
							SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
						if (!bluetoothTools.getController().isactive()) {
							bluetoothTools.connectDevice();
						}
						DeviceController devicve = bluetoothTools.getController();
						deviceInfo = devicve.getDeviceInfo();
					}
					if (deviceInfo != null && deviceInfo.getKSN() != null) {
						// The KSN arrives as hex text; hex2byte plus new String turn it into
						// characters, e.g. "3132" becomes "12".
						deviceSN = new String(ISOUtils.hex2byte(deviceInfo.getKSN()));
						SwipeCardParams.getInstance().setBundDeviceSN(deviceSN);
						sendHandler(2018);
						LogUtils.print("getDeviceInfo方法里deviceSN:", deviceSN);
					} else {
						sendHandler(2023);
					}

				} catch (Exception e) {
					// A NullPointerException reports nothing, leaving the overlay as it was; any
					// other failure reports 2019 for tags 10, 11 and 18.
					if (e instanceof NullPointerException) {
					} else {
						if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
								|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
								|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
							sendHandler(2019);
						}
					}
				}
			}
		}).start();
	}

	private void resetDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Tag 10 has no reset; tags 11 and 18 reset the shared controller.
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {//一体机

					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {//本机

						bluetoothTools.getController().reset();
					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {//本机
						bluetoothTools.getController().reset();
					}
				} catch (Exception e) {

				}
			}
		}).start();
	}


	private void initParam() {
		// Clears the stored link info, then disconnects whichever tool the current tag uses.
		ToolStatic.clearLinkInfo();
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {//一体机

			if (audioTools != null) {
				audioTools.disconnect();
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {//本机蓝牙

			// Tags 11 and 18 also unregister the discovery receiver and drop the object, so the
			// next findDevice builds a fresh one.
			if (bluetoothTools != null) {

				bluetoothTools.disconnect();
				if (bluetoothTools.discoveryReciever != null) {
					unregisterReceiver(bluetoothTools.discoveryReciever);
				}
				bluetoothTools = null;
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {//本机音频
			if (bluetoothTools != null) {

				bluetoothTools.disconnect();
				if (bluetoothTools.discoveryReciever != null) {
					unregisterReceiver(bluetoothTools.discoveryReciever);
				}
				bluetoothTools = null;
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {//itron
			// Tags 16 and 17 only disconnect; their instances are kept.
			if (i21bTool != null) {
				i21bTool.disConnect();
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {//leteping键盘
			if (ikeyBluetoohTool != null) {
				ikeyBluetoohTool.disConnect();
			}
		}
	}

	private void dealAfterOnex() {
		// Runs after a bind has gone through: it re-enables the rows, sends a broadcast to the
		// user information screen's receiver action, and stores the serial in UserInfo.
		setItemEnClick(true);
		Utils.sendBroadCas(_activity, new Intent(), "com.selrelia.android.supay.activity.receive.UserInfomationActivity");
		UserInfo.getInstance().setDevsId(deviceSN);
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11 ||
				SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
			SwipeCardParams.getInstance().isDeviceConnect = true;
		}
	}


	@Override
	void requestOtherResult(int netNum) {
		// For either bind request, re-enables the type rows so another reader can be picked.
		switch (netNum) {
			case NetworkNumber.BIND_MERCHANT://首次绑定刷卡器
			case NetworkNumber.REBIND_MACHINE://重新绑定刷卡器
				setItemEnClick(true);
				break;
		}
	}

	private void setItemEnClick(boolean flag) {
		linNewLand_10.setClickable(flag);
		linNewLand_11.setClickable(flag);
		linNewLand_18.setClickable(flag);
		linItron_16.setClickable(flag);
		linItron_17.setClickable(flag);
	}

	@Override
	protected void onDestroy() {
		// Releases every device tool before the base class tears the activity down.
		ToolStatic.closeResourceforChoice(_activity, i21bTool, ikeyBluetoohTool, bluetoothTools, audioTools);
		super.onDestroy();
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a closed activity
	 * alive; messages that arrive after it is gone are ignored.
	 */
	static class MyHandler extends Handler {
		private WeakReference<ChoiceMachineActivity> mOuter;

		public MyHandler(ChoiceMachineActivity activity) {
			mOuter = new WeakReference<ChoiceMachineActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChoiceMachineActivity outer = mOuter.get();
			if (outer != null) {
				switch (msg.what) {
					case 699:
						// Reported as state 2000.
						outer.sendHandler(2000);
						break;
					case 702://连接
						LogUtils.print("link蓝牙", "isconnected" + SwipeCardParams.getInstance().isDeviceConnect);
						// Links to the device stored in SwipeCardParams as the one to connect,
						// using the tool for tag 16 or 17.
						if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
							outer.i21bTool.linkDevice(SwipeCardParams.getInstance().getDeviceToConnect());
						} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
							outer.ikeyBluetoohTool.linkDevice(SwipeCardParams.getInstance().getDeviceToConnect());
						}
						break;
					case 800://成功
						LogUtils.print("连接蓝牙成功", Thread.currentThread().getName());
						if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16
								|| SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {//itron蓝牙或leteping蓝牙

							// Connected after a cancel: the link is torn down instead of read.
							if (outer.isCancel) {
								LogUtils.print("连接蓝牙成功1", "--------------连接设备后拦截取消的情况");
								outer.isCancel = true;
								outer.changeCover(false, "", "");
								outer.initParam();
							} else {
								// Shows the connecting state and asks the tool for device info;
								// the result comes back as message 802.
								outer.sendHandler(2003);
								if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
									outer.i21bTool.getDeviceInfo();
								} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
									outer.ikeyBluetoohTool.getDeviceInfo();
								}
							}
						} else {
							LogUtils.print("连接蓝牙成功2", "--------------连接设备后拦截取消的情况");
							// Tags other than 16 and 17 do not continue from here and are
							// disconnected.
							outer.isCancel = true;
							outer.changeCover(false, "", "");
							outer.initParam();
						}
						break;
					case 801://异常
						LogUtils.print("连接蓝牙", "失败");
						outer.sendHandler(2005);
						break;
					case 996://连接设备失败
						outer.sendHandler(2025);
						break;
					case 802:
						LogUtils.print("获取设备信息成功", Thread.currentThread().getName());
						// For tags 16 and 17 the tool has stored the serial in SwipeCardParams
						// before sending 802.
						outer.deviceSN = SwipeCardParams.getInstance().getBundDeviceSN();

						if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16
								|| SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {//itron蓝牙或leteping蓝牙
							if (outer.isCancel) {
								LogUtils.print("获取设备信息成功1", "--------------获取设备信息成功后拦截取消的情况");
								outer.isCancel = true;
								outer.changeCover(false, "", "");
								outer.initParam();
							} else {
								// Same steps as state 2018: mark as done, hide the overlay,
								// disconnect, then post 1002 to bind.
								outer.setItemEnClick(false);
								outer.isCancel = true;
								outer.changeCover(false, "", "");
								outer.initParam();
								outer.myHandler.sendEmptyMessage(1002);
							}
						} else {
							LogUtils.print("获取设备信息成功2", "--------------获取设备信息成功后拦截取消的情况");
							outer.isCancel = true;
							outer.changeCover(false, "", "");
							outer.initParam();
						}
						break;
					case 1001://提示状态改变
						// The only path into updateDeviceStateUI, so overlay changes always run on
						// the main thread.
						outer.state = msg.arg1;
						outer.updateDeviceStateUI();
						break;
					case 999://命令超时
						LogUtils.print("命令超时", Thread.currentThread().getName());
						break;
					case 700://开始连接连接蓝牙
						outer.sendHandler(2002);
						break;
					case NetworkNumber.COMMON_FLAG://网络错误导致的bug
						outer.setItemEnClick(true);
						outer.delayDissmissDialog(500);
						// obj carries the error text to show.
						outer.showToast(outer, (String) msg.obj, 2000);
						break;
					case 1002://绑定
						// An empty serial shows a toast and sends no request.
						if (!TextUtils.isEmpty(outer.deviceSN)) {
							if ("0".equals(outer.turnFlag)) {//正常绑定刷卡器
								outer.bindToMachineRequest(outer.deviceSN);
							} else if ("1".equals(outer.turnFlag)) {//重新绑定刷卡器
								outer.reBindToMachineRequest(outer.deviceSN);
							}
						} else {
							outer.showToast("获取刷卡器号失败");
						}

						break;
					default:
						break;
				}

			}
		}
	}
}
