package com.selrelia.android.supay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.AudioImpl;
import com.selrelia.android.supay.device.BluetoothImpl;
import com.selrelia.android.supay.device.CreditRepayInfo;
import com.selrelia.android.supay.device.DeviceStateChanged;
import com.selrelia.android.supay.device.SimpleTransferListener;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.device.SwipeCardResult;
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
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 
 *  CreditRefundActivity<br>
 *  信用卡还款页
 *
 */
public class CreditRefundActivity extends BaseActivity implements
		DeviceStateChanged {

	/**
	 * 标题
	 */
	private View title;
	/**
	 * 刷卡器模块引用
	 */
	private AudioImpl audioTools;
	/**
	 * Used for tags 11 and 18; it is set to null after a bound-SN mismatch in state 2018, and
	 * findDevice creates a new one on the next attempt.
	 */
	private BluetoothImpl bluetoothTools;
	/**
	 * 定制KPOS工具
	 */
	private I21BluetoohTool i21bTool;
	/**
	 * 蓝牙键盘工具
	 */
	private KeyBoardBlueTool keyBluetoohTool;

	/**
	 * Created in onCreate and used by onStart's delayed findDevice, by sendHandler, and by the
	 * 16/17 tools, which receive it in findDevice.
	 */
	private UpdateUI myHandler;

	/**
	 * Filled either from the reader's KSN in getDeviceInfo or from the bound SN on code 802;
	 * reqSignIn sends it and also mixes it into the checksum.
	 */
	private String deviceSN;// 蓝牙设备sn

	/**
	 * Set true by the cover button and reset to false only in findDevice; while it is true,
	 * updateDeviceStateUI ignores every state, so callbacks that arrive late cannot reopen the
	 * cover.
	 */
	private boolean isCancel;// 是否已取消操作
	private boolean haveM11Success;

	/**
	 * Holds the last state given to sendHandler; coverCancelBtn branches on it to decide which
	 * device cleanup to run.
	 */
	private int state;

	/**
	 * Used as dialog ids for showDialogOK: index 0 for the no-bound-reader dialog and index 1 for
	 * the audio warning in findDevice.
	 */
	private int[] dialogNums = { 0, 1 };

	/* 布局相关 */
	private EditText edtName, edtAmt, edtId;
	private Button btnNext;
	/**
	 * Overlay shown during device steps; changeCover toggles it together with the enabled state of
	 * the inputs.
	 */
	private RelativeLayout rlCover;
	private TextView tvDialog, tvSwipeCard, tvBanks, tvCard;
	private TextView tvCancelBtn;
	private ImageView ivDelete0, ivDelete1,ivDelete2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_refund);
		SwipeCardParams.getInstance().setSwipeMode(1);
		AppApplication.getInstance().addActivity(this);
		// Must exist before onStart posts findDevice through it, and before any worker calls
		// sendHandler.
		myHandler = new UpdateUI(this);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends a tracking event with no extra fields each time the screen resumes.
		PostbeUtils.sendPostbe("3000002", null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs 500 ms after every onStart, so returning from the bank list or the trade screen
		// starts a new search and clears the card field.
		myHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				findDevice();
			}
		}, 500);
	}

	/**
	 * 初始化View和Listener
	 */
	private void initViews() {
		title = findViewById(R.id.title_refund);
		((TextView) title.findViewById(R.id.tv_title))
				.setText(R.string.conve_refund);

		TextView tvTip = findViewById(R.id.tv_refund_tip);
		// The tip resource holds HTML markup, which is rendered with Html.fromHtml.
		tvTip.setText(Html.fromHtml(getString(R.string.refund_longtip2)));

		tvSwipeCard = findViewById(R.id.tv_refund_swipe);
		tvBanks = findViewById(R.id.tv_refund_banklist);
		ivDelete0 = findViewById(R.id.iv_refund_del0);
		ivDelete1 = findViewById(R.id.iv_refund_del1);
		
		tvCard = findViewById(R.id.tv_refund_card);
		tvCard.setHintTextColor(getResources().getColor(R.color.edt_hint));
		edtName = findViewById(R.id.edt_refund_name);
		edtAmt = findViewById(R.id.edt_refund_amt);
		btnNext = findViewById(R.id.btn_refund_next);
		tvDialog = findViewById(R.id.tv_refund_content);
		rlCover = findViewById(R.id.rl_refund_cover);
		tvCancelBtn = findViewById(R.id.tv_refund_btn);
		edtId = findViewById(R.id.edt_refund_id);
		ivDelete2 = findViewById(R.id.iv_refund_del2);

		registerListener();
	}

	/**
	 * 注册监听器
	 */
	private void registerListener() {
		// onClick below dispatches on the view id.
		ivDelete0.setOnClickListener(this);
		ivDelete1.setOnClickListener(this);
		ivDelete2.setOnClickListener(this);
		tvSwipeCard.setOnClickListener(this);
		tvBanks.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		tvCancelBtn.setOnClickListener(this);

		// The index given to each watcher selects which delete icon it shows or hides, and every
		// watcher also rechecks whether Next can be enabled.
		edtName.addTextChangedListener(new EditTextWatcher(0));
		edtAmt.addTextChangedListener(new EditTextWatcher(1));
		edtId.addTextChangedListener(new EditTextWatcher(2));
	}

	/**
	 * 处理网络请求结果
	 */
	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
		// The SIGNIN branch reads the inherited _jsonData field, not the jsonData argument.
		super.onExchange(jsonData, netNumber);
		switch (netNumber) {

		case NetworkNumber.SIGNIN:// 签到
			// On respCode "000" the four hex strings are stored in SwipeCardParams; insertWorkkey
			// or the 16/17 tools later turn them into bytes with ISOUtils.hex2byte.
			if ("000".equals(_jsonData.get("respCode"))) {// 成功
				SwipeCardParams.getInstance().setWorkingkeyDataPin(
						_jsonData.get("pinKey"));
				SwipeCardParams.getInstance().setWorkingkeyDataTrack(
						_jsonData.get("packKey"));
				SwipeCardParams.getInstance().setPinkvc(
						_jsonData.get("pinKeyVerifyCode"));
				SwipeCardParams.getInstance().setWorkkvc(
						_jsonData.get("packKeyVerifyCode"));
				// For tags 16 and 17, handleMessage is called directly instead of posting the
				// message, so the tool's key update runs before onExchange returns.
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
					// 定制KPOS由设备工具下装工作秘钥
					myHandler
							.handleMessage(myHandler.obtainMessage(701));
				} else {
					insertWorkkey();
				}
			} else {// 错误
				// On any other response code, all reader tools are closed and respDesc is shown,
				// or a fixed fallback text when it is absent.
				ToolStatic.closeResource4(_activity, i21bTool, keyBluetoohTool,
						bluetoothTools, audioTools);
				changeCover(
						true,
						_jsonData.get("respDesc") == null ? "网络或系统异常，请重试"
								: _jsonData.get("respDesc"), "确定");
			}
			break;
		}
	}

	/**
	 * 下载工作秘钥
	 */
	private void insertWorkkey() {
		// Loads the PIN key and then the data key, each with its check value, on a worker thread;
		// success posts 2007, which starts the card read, and any exception posts 2006.
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						LogUtils.print("BalanceEnquiryActivity", "正在装载工作密钥");
						if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
							// Reconnects the controller first if it is not active, because
							// updateWorkingKey is sent straight to the device.
							if (!audioTools.getController().isactive()) {
								audioTools.connectDevice();
							}
							audioTools.getController().updateWorkingKey(
									WorkingKeyType.PININPUT,
									ISOUtils.hex2byte(SwipeCardParams
											.getInstance()
											.getWorkingkeyDataPin()),
									ISOUtils.hex2byte(SwipeCardParams
											.getInstance().getPinkvc()));
							audioTools.getController().updateWorkingKey(
									WorkingKeyType.DATAENCRYPT,
									ISOUtils.hex2byte(SwipeCardParams
											.getInstance()
											.getWorkingkeyDataTrack()),
									ISOUtils.hex2byte(SwipeCardParams
											.getInstance().getWorkkvc()));
						} else if (SwipeCardParams.getInstance()
								.getDeviceTypeTag() == 11
								|| SwipeCardParams.getInstance()
										.getDeviceTypeTag() == 18) {
							// Same sequence as the audio branch, for the Bluetooth controller
							// shared by tags 11 and 18.
							if (!bluetoothTools.getController().isactive()) {
								bluetoothTools.connectDevice();
							}
							bluetoothTools.getController().updateWorkingKey(
									WorkingKeyType.PININPUT,
									ISOUtils.hex2byte(SwipeCardParams
											.getInstance()
											.getWorkingkeyDataPin()),
									ISOUtils.hex2byte(SwipeCardParams
											.getInstance().getPinkvc()));
							bluetoothTools.getController().updateWorkingKey(
									WorkingKeyType.DATAENCRYPT,
									ISOUtils.hex2byte(SwipeCardParams
											.getInstance()
											.getWorkingkeyDataTrack()),
									ISOUtils.hex2byte(SwipeCardParams
											.getInstance().getWorkkvc()));
						}
						LogUtils.print("BalanceEnquiryActivity", "工作密钥装载成功:");
						// Reached for every tag that does not throw, including tags that match
						// neither branch, so 2007 is posted even when no key was loaded.
						sendHandler(2007);
					} catch (Exception e) {
						sendHandler(2006);
						LogUtils.print("BalanceEnquiryActivity", "工作密钥装载失败 e:" + e);
					}
				}
			}).start();
		} catch (Exception e) {
			// This outer catch only sees a failure to create or start the thread; errors inside
			// run() are handled by the inner catch.
			sendHandler(2006);
			LogUtils.print("BalanceEnquiryActivity", "工作密钥装载失败 e:" + e);
		}
	}

	/**
	 * 更新设备UI
	 */
	private void updateDeviceStateUI() {
		LogUtils.print("", "state updateDeviceStateUI>>>>>:" + state);
		// After a cancel, every state is dropped until findDevice clears the flag.
		if (!isCancel) {// 判断是否中途取消
			switch (state) {
			// Shows "no device" only when no remembered address exists; when an address is stored,
			// 2000 changes nothing on screen.
			case 2000:
				if (TextUtils.isEmpty(SwipeCardParams.getInstance()
						.getDeviceToConnect())) {
					changeCover(true, "未检测到设备", "确定");
				}
				break;
			case 2001:
				changeCover(true, "正在检测周围设备", "取消");
				break;
			case 2002:
				changeCover(true, "正在连接设备", "取消");
				break;
			// Tags 16 and 17 only update the cover here, since UpdateUI code 800 already asked
			// their tool for device info; the other tags fetch it on a worker, which then posts
			// 2018, 2023 or 2019.
			case 2003:
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
					changeCover(true, "正在连接设备", "取消");
				} else {
					changeCover(true, "正在连接设备", "取消");
					getDeviceInfo();
				}
				break;
			case 2005:
				changeCover(true, "未检测到设备", "确定");
				break;
			case 2006:
				changeCover(true, "请求刷卡失败，请重试", "确定");
				break;
			// Marks sign-in as done for this login, so later 2018 or 802 paths skip reqSignIn,
			// then opens the card reader.
			case 2007:
				SwipeCardParams.getInstance().setSignForOneLogin(true);
				startSwipeCard();
				break;
			case 2008:
				changeCover(true, "请在设备上刷卡或插IC卡", "取消");

				break;
			case 2009:
				changeCover(true, "请求刷卡失败，请重试", "确定");
				break;
			// Hides the cover, writes the card number formatted with cardNumDivider, and for tags
			// 11 and 18 also resets the reader on a worker thread.
			case 2010:
				changeCover(false, "", "");
				tvCard.setText(cardNumDivider(SwipeCardResult.getInstance()
						.getPayCardId()));
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
					resetDevice();
				}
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
			// deviceSN is logged before it is overwritten. A read SN equal to UserInfo's devsId
			// marks the device as connected and then either signs in or starts the read at once; a
			// null SN takes the mismatch path.
			case 2018:
				LogUtils.print("", deviceSN);
				deviceSN = SwipeCardParams.getInstance().getBundDeviceSN();
				if (deviceSN != null
						&& deviceSN.equals(UserInfo.getInstance().getDevsId())) {
					SwipeCardParams.getInstance().isDeviceConnect = true;
					changeCover(true, "正在请求刷卡", "取消");
					if (!SwipeCardParams.getInstance().isSignForOneLogin()) {
						reqSignIn();
					} else {
						startSwipeCard();
					}
				} else {
					// On a mismatch the audio reader is disconnected, or the Bluetooth reader is
					// disconnected, its remembered address is cleared so the next findDevice runs
					// discovery, its receiver is unregistered, and the instance is dropped.
					changeCover(true, "该设备与您已绑定的设备不匹配", "确定");
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						audioTools.disconnect();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 11
							|| SwipeCardParams.getInstance()
									.getDeviceTypeTag() == 18) {
						// 蓝牙设备取消连接断开蓝牙
						bluetoothTools.disconnect();
						SwipeCardParams.getInstance().setDeviceToConnect("");
						if (bluetoothTools.discoveryReciever != null) {
							unregisterReceiver(bluetoothTools.discoveryReciever);
						}
						bluetoothTools = null;
					}
				}
				break;
			case 2019:
				changeCover(true, "连接失败，请重试", "确定");
				break;
			case 2020:
				changeCover(true, "正在连接设备", "确定");
				break;
			case 2021:
				changeCover(true, "刷卡流程已取消", "确定");
				break;
			case 2022:
				changeCover(true, "网络未连连接，请连接网络", "确定");
				break;
			case 2023:
				changeCover(true, "设备异常，KSN为空", "确定");
				break;
			case 2024:
				changeCover(true, "请在设备上插IC卡", "取消");
				break;
			case 2026:
				changeCover(true, "IC卡已插入,请勿拔卡", "取消");
				break;
			case 2025:
				changeCover(true, "用户取消交易", "确定");
				break;
			}
		}
	}

	/**
	 * 开启刷卡，刷卡成功返回信用卡号
	 */
	private void startSwipeCard() {
		// Posts 2008 first, so the card prompt appears before the reader opens. Tags 10, 11 and 18
		// accept both a swipe and an IC card with a 60-second limit, and a SimpleTransferListener
		// built from the tool and this activity receives the outcome. Tags 16 and 17 call
		// getCardNo, and the result comes back as UpdateUI codes. Any exception posts 2009.
		sendHandler(2008);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						List<OpenCardType> opts = new ArrayList<OpenCardType>();
						opts.add(OpenCardType.SWIPER);
						opts.add(OpenCardType.ICCARD);

						audioTools.getController().OpenCardReader(
								CreditRefundActivity.this,
								opts.toArray(new OpenCardType[0]),
								CardRule.UN_ALLOW_LOWER, "请刷卡或者插入IC卡", 60,
								TimeUnit.SECONDS,
								new SimpleTransferListener(audioTools,
										CreditRefundActivity.this));
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 11
							|| SwipeCardParams.getInstance()
									.getDeviceTypeTag() == 18) {
						List<OpenCardType> opts = new ArrayList<OpenCardType>();
						opts.add(OpenCardType.SWIPER);
						opts.add(OpenCardType.ICCARD);

						bluetoothTools.getController().OpenCardReader(
								CreditRefundActivity.this,
								opts.toArray(new OpenCardType[0]),
								CardRule.UN_ALLOW_LOWER, "请刷卡或者插入IC卡", 60,
								TimeUnit.SECONDS,
								new SimpleTransferListener(bluetoothTools,
										CreditRefundActivity.this));
					}
					// This is a separate if from the one above, but a tag matches only one of the
					// two chains, so at most one reader is started.
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
						i21bTool.getCardNo();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 17) {// 蓝牙虚拟键盘
						keyBluetoohTool.getCardNo();
					}
					LogUtils.print("CreditRefundActivity", "开启读卡器成功:");
				} catch (Exception e) {
					LogUtils.print("CreditRefundActivity", "开启读卡器异常e:" + e);
					e.printStackTrace();
					sendHandler(2009);
				}
			}
		}).start();
	}

	/**
	 * 获取设备信息
	 */
	private void getDeviceInfo() {
		new Thread(new Runnable() {
			// Stays null for any tag other than 10, 11 or 18, which leads to state 2023.
			DeviceInfo deviceInfo;

			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						if (!audioTools.getController().isactive()) {
							audioTools.connectDevice();
						}
						deviceInfo = audioTools.getController().getDeviceInfo();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 11
							|| SwipeCardParams.getInstance()
									.getDeviceTypeTag() == 18) {
						if (!bluetoothTools.getController().isactive()) {
							bluetoothTools.connectDevice();
						}
						deviceInfo = bluetoothTools.getController()
								.getDeviceInfo();
					}
					if (deviceInfo != null && deviceInfo.getKSN() != null) {
						// The KSN is a hex string whose decoded bytes become the SN text; for
						// example, "3132" becomes bytes 0x31 0x32, which read as the string "12".
						deviceSN = new String(
								ISOUtils.hex2byte(deviceInfo.getKSN()));
						// The bound SN is overwritten with the value read from the reader, and
						// state 2018 then reads it back to compare it with the user's devsId.
						SwipeCardParams.getInstance().setBundDeviceSN(
								CreditRefundActivity.this.deviceSN);
						LogUtils.print("CreditRefundActivity", "sn:"
								+ deviceInfo.getCSN() + ";deviceSN"
								+ CreditRefundActivity.this.deviceSN);
						sendHandler(2018);// 连接成功

					} else {
						sendHandler(2023);

					}
				} catch (Exception e) {
					// A NullPointerException posts no state, so the cover keeps its current text;
					// any other exception posts 2019.
					if(!(e instanceof NullPointerException)){
						sendHandler(2019);// 连接失败
					}
				}
			}
		}).start();
	}

	/**
	 * 签到接口
	 */
	private void reqSignIn() {
		// Without a network connection no request is sent and state 2022 is shown instead.
		if (NetworkHelper.isNetworkConnect(this)) {
			HttpHelper.httptag = 1;
			MD5Hash md5 = new MD5Hash();
			// Five key/value rows, which getHttpString turns into the request body.
			String[][] array = new String[5][2];
			array[0][0] = "memberId";
			array[0][1] = UserInfo.getInstance().getMemberId();
			array[1][0] = "devsId";
			array[1][1] = deviceSN;
			array[2][0] = "shareSessionId";
			array[2][1] = HttpHelper.getInstance().getSession();
			array[3][0] = "tokenId";
			array[3][1] = HttpHelper.getInstance().getTokenId();
			array[4][0] = "checkValue";
			// The MD5 input is memberId, deviceSN and a fixed suffix joined in that order; a null
			// deviceSN is concatenated as the text "null".
			array[4][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId()
					+ deviceSN + "SIGN_KEY_PLACEHOLDER");
			String reqStr = getHttpString(array);
			LogUtils.print("Test reqSignIn",
					UserInfo.getInstance().getMemberId() + deviceSN);
			// The reply reaches onExchange or requestOtherResult with NetworkNumber.SIGNIN, with a
			// 20000 ms timeout.
			sendAsyncHttpRequest(NetworkManager.SIGNIN, reqStr, "post",
					myHandler, NetworkNumber.SIGNIN, 20000);
		} else {
			sendHandler(2022);
		}
	}

	/**
	 * 接收网络请求结果
	 */
	@Override
	void requestOtherResult(int netNumber) {
		// Handles a failed SIGNIN in the same way as a non-"000" reply in onExchange: it closes
		// the tools and shows the error on the cover.
		switch (netNumber) {
		case NetworkNumber.SIGNIN:
			ToolStatic.closeResource4(_activity, i21bTool, keyBluetoohTool,
					bluetoothTools, audioTools);
			changeCover(
					true,
					_jsonData.get("respDesc") == null ? "网络或系统异常，请重试"
							: _jsonData.get("respDesc"), "确定");
			break;
		}
	}

	/**
	 * 刷卡盖板显示控制
	 * 
	 * @param visibility
	 * @param Content
	 * @param buttonText
	 */
	private void changeCover(boolean visibility, String Content,
			String buttonText) {
		// While the cover is visible, the card, bank-list and text inputs are disabled. btnNext
		// and the delete icons are not touched here, and the Next button's state belongs to
		// EditTextWatcher.
		rlCover.setVisibility(visibility ? View.VISIBLE : View.GONE);
		tvDialog.setText(Content);
		tvSwipeCard.setEnabled(!visibility);
		edtName.setEnabled(!visibility);
		edtAmt.setEnabled(!visibility);
		edtId.setEnabled(!visibility);
		tvBanks.setEnabled(!visibility);
		tvCancelBtn.setText(buttonText);
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_refund_swipe:
			// Tapping the card field reruns the whole device search.
			findDevice();
			break;
		case R.id.tv_refund_banklist:// 银行列表
			if (!NetworkHelper.isNetworkConnect(this)) {
				showToast(getString(R.string.err_unconnect));
			} else {
				// Opens the bank list page from the app's assets in FinanceWebActivity, and only
				// when the network is connected.
				Intent intent = new Intent(this, FinanceWebActivity.class);
				intent.putExtra("type", "credit");
				intent.putExtra("url", " file:///android_asset/banklist.html");
				intent.putExtra("headTitle", getResources().getString(R.string.refund_tip));
				startActivity(intent);
			}
			break;
		case R.id.iv_refund_del0:
			edtName.setText("");
			break;
		case R.id.iv_refund_del2:
			edtId.setText("");
			break;
		case R.id.iv_refund_del1:
			edtAmt.setText("");
			break;
		case R.id.btn_refund_next:
			nextBt();
			break;
		case R.id.tv_refund_btn:// 取消
			coverCancelBtn();
			break;
		}
	}

	/**
	 * 刷卡盖板取消按钮
	 */
	private void coverCancelBtn() {
		// The flag is set before anything else, so states posted by still-running workers are
		// ignored. The cover is then hidden and the current device command is cancelled on a
		// worker, and only after that does the state-specific cleanup run.
		isCancel = true;
		changeCover(false, "", "");
		cancelOperation();
		switch (state) {
		// While searching, only the 16/17 tools have a search to stop; the other tags rely on
		// cancelOperation.
		case 2001:
			if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
				keyBluetoohTool.stopSearchDevices();
			} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
				i21bTool.stopSearchDevices();
			}
			break;
		case 2009:// 刷卡失败
			if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
					|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
					|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
				resetDevice();
			}
			break;
		// When the read has succeeded, the card text is written again for tags 10, 18 and 16, with
		// 16 left unformatted, while tag 11 only gets a reset.
		case 2010:// 刷卡成功后点击取消返回至输入页
			if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
				tvCard.setText(cardNumDivider(SwipeCardResult.getInstance()
						.getPayCardId()));
			} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {
				resetDevice();
			} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
				tvCard.setText(cardNumDivider(SwipeCardResult.getInstance()
						.getPayCardId()));
			} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
				tvCard.setText(SwipeCardResult.getInstance().getPayCardId());
			}
			break;
		case 2013:
			resetDevice();
			break;
		case 2026:
			if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
					|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
					|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
				resetDevice();
			}
			break;
		// For tag 17, code 805 reaches this method as its success path, usually with state 2008;
		// only cancelOperation's stopReadCardNo applies, and the card text is written by code 811.
		case 2008:// 刷卡取消
			if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
					|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
					|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
				resetDevice();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the audio or Bluetooth controller on a worker thread and ignores failures; tags 16
	 * and 17 are not affected.
	 */
	private void resetDevice() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						audioTools.getController().reset();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 11) {
						bluetoothTools.getController().reset();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 18) {
						bluetoothTools.getController().reset();
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * 取消当前操作
	 */
	private void cancelOperation() {
		// For tags 16 and 17, setOnceOut(true) is set before stopReadCardNo; failures, including a
		// tool that was never created, are ignored.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						audioTools.getController().cancelCurrentExecute();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 11) {
						bluetoothTools.getController().cancelCurrentExecute();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 18) {
						bluetoothTools.getController().cancelCurrentExecute();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 16) {
						i21bTool.setOnceOut(true);
						i21bTool.stopReadCardNo();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 17) {
						keyBluetoohTool.setOnceOut(true);
						keyBluetoohTool.stopReadCardNo();
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * 搜索设备
	 */
	private void findDevice() {
		LogUtils.print("点击刷卡>>>>>", "");
		// Without a bound SN no reader work starts at all; the dialog is shown and the method
		// returns.
		if (TextUtils.isEmpty(SwipeCardParams.getInstance().getBundDeviceSN())) {
			showDialogOK(this, "您还没有绑定刷卡器",
					"提示", dialogNums[0], "确定");
			return;
		}
		// Clears the cancel flag, the previous read result and the card text, so the Next button
		// check fails until a new number arrives and a field is edited.
		isCancel = false;
		SwipeCardResult.getInstance().clearData();
		tvCard.setText(null);
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {

			// Checks getAudioMachine first; the AudioImpl is created once and reused, but
			// initController runs on every attempt.
			if (!getAudioMachine()) {
				showDialogOK(_activity, getString(R.string.warning_audio_unload),
						"提示", dialogNums[1], "确定");
			} else {
				if (audioTools == null) {
					audioTools = new AudioImpl(this, this);
				}
				audioTools.initController();
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {
			if (bluetoothTools == null) {
				bluetoothTools = new BluetoothImpl(this, R.id.fl_credit, this);
			}
			// When an address is remembered, the reader connects to it directly; otherwise
			// discovery runs.
			if (!TextUtils.isEmpty(SwipeCardParams.getInstance()
					.getDeviceToConnect())) {// 根据历史记录连接
				bluetoothTools.initMyController();
			} else {
				bluetoothTools.startDiscovery();
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
			if (bluetoothTools == null) {
				bluetoothTools = new BluetoothImpl(this, R.id.fl_credit, this);
			}
			if (!TextUtils.isEmpty(SwipeCardParams.getInstance()
					.getDeviceToConnect())) {// 根据历史记录连接
				bluetoothTools.initMyController();
			} else {
				bluetoothTools.startDiscovery();
			}
		}else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
            // The shared tool receives myHandler. If a device is already connected, 800 skips
            // ahead to device info; with no address, any running search is stopped before a new
            // one starts; otherwise 702 links the remembered address.
            i21bTool = I21BluetoohTool.getInstance(this, myHandler, R.id.fl_credit, this);// 单例模式
            if (SwipeCardParams.getInstance().isDeviceConnect) {
				myHandler.sendEmptyMessage(800);
			} else if (TextUtils.isEmpty(SwipeCardParams.getInstance()
					.getDeviceToConnect())) {
				i21bTool.stopSearchDevices();
				i21bTool.searchDevices();
			} else {
				myHandler.sendEmptyMessage(702);
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
			keyBluetoohTool = KeyBoardBlueTool.getInstance(this, myHandler,
							R.id.fl_credit, this);
            if (SwipeCardParams.getInstance().isDeviceConnect) {
				myHandler.sendEmptyMessage(800);
			} else if (TextUtils.isEmpty(SwipeCardParams.getInstance()
					.getDeviceToConnect())) {
				keyBluetoohTool.stopSearchDevices();
				keyBluetoohTool.searchDevices();
			} else {
				myHandler.sendEmptyMessage(702);
			}
        }
	}

	/**
	 * 下一步
	 */
	private void nextBt() {

		double amt;
		try {
			// An empty or non-numeric amount throws NumberFormatException here, and only a toast
			// is shown.
			amt = Double.parseDouble(edtAmt.getText().toString());
		} catch (NumberFormatException e) {
			showToast("金额格式错误");
			return;
		}
		String creditID = edtId.getText().toString();
		// Only values below 10 are rejected: "9.99" stops here, while "10" passes.
		if (amt < 10) {
			showToast("最低还款金额必须大于10元");
		} else {
			// The check runs on the ID field's text using Utils.checkCreditCardNum.
			if (!Utils.checkCreditCardNum(creditID)) {
				showToast("请输入正确的身份证号");
			} else {
				SwipeCardParams.getInstance().setSwipecardTradeType(1);// 还款
				// The amount goes through Double, so "10" is stored as "10.0", whereas
				// CreditRepayInfo below gets the raw text "10".
				SwipeCardParams.getInstance().setTradeAmount(amt + "");
				
				CreditRepayInfo.getInstance().setCreditCardId(
						tvCard.getText().toString().replaceAll("\\s", ""));
				CreditRepayInfo.getInstance().setName(
						edtName.getText().toString());
				CreditRepayInfo.getInstance().setAmount(
						edtAmt.getText().toString());
				CreditRepayInfo.getInstance().setId(edtId.getText().toString());
				
				Intent intent = new Intent();
				intent.setClass(this, TradeSwipeCardActivity.class);
				intent.putExtra("tradeType", "信用卡还款");
				intent.putExtra("tradeDesc", "信用卡卡号  " + tvCard.getText());
				startActivity(intent);
				HashMap<String, String> map = new HashMap<String, String>();
				// Every character with at least six before it and four after it is masked, so
				// "6222021234567890" becomes "622202******7890".
				map.put("card_id", tvCard.getText().toString()
						.replaceAll("\\s", "").replaceAll("(?<=.{6}).(?=.{4})", "*"));
				map.put("trans_amt", edtAmt.getText() + "");
				// Every character except the last is masked, so "abc" is sent as "**c".
				map.put("usr_name", (edtName.getText() + "").replaceAll(".(?=.)", "*"));
				PostbeUtils.sendPostbe("3000003", map);
			}

		}
	}

	/**
	 * 处理蓝牙连接状态
	 */
	static class UpdateUI extends Handler {
		/**
		 * Messages queued after the activity is collected are dropped, because get() then returns
		 * null.
		 */
		private WeakReference<CreditRefundActivity> mOuter;

		public UpdateUI(CreditRefundActivity activity) {
			this.mOuter = new WeakReference<CreditRefundActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CreditRefundActivity outer = this.mOuter.get();
			if (outer != null) {
				// 执行弱引用引用的Activity中的方法
				switch (msg.what) {
				// Shows the retry prompt directly, without changing state.
				case -2001:
					LogUtils.print("读卡失败", Thread.currentThread().getName());
					outer.changeCover(true, "重新刷卡或插IC卡", "取消");
					break;
				case 700:
					outer.sendHandler(2002);
					break;
				case 701:
					// Asks the 16/17 tool to load the working keys stored by the SIGNIN reply.
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
						outer.i21bTool.updateWorkKey();// 下装秘钥
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 17) {// 蓝牙虚拟键盘
						outer.keyBluetoohTool.updateWorkKey();

					}
					break;
				case 702:
					LogUtils.print("link蓝牙",
							"isconnected"
									+ SwipeCardParams.getInstance().isDeviceConnect);

					// Links the address remembered from an earlier session, through the tool for
					// the current tag.
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
						outer.i21bTool.linkDevice(SwipeCardParams.getInstance()
								.getDeviceToConnect());// 连接上次交易的设备
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() ==  17) {
						outer.keyBluetoohTool.linkDevice(SwipeCardParams
								.getInstance().getDeviceToConnect());
					}
					break;
				case 800:
					LogUtils.print("连接蓝牙成功",
							Thread.currentThread().getName());
					// State 2003 only updates the cover for these tags, and the device info
					// request follows right after.
					outer.sendHandler(2003);// 连接成功
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
						outer.i21bTool.getDeviceInfo();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 17) {// 蓝牙虚拟键盘
						outer.keyBluetoohTool.getDeviceInfo();
					}
					break;
				case 801:
					LogUtils.print("连接蓝牙", "失败");
					outer.sendHandler(2005);// 连接失败
					break;
				case 802:
					LogUtils.print("获取设备信息成功", Thread.currentThread().getName());
					// Copies the bound SN for the sign-in request. If sign-in already happened
					// this login, the flow jumps straight to 803.
					outer.deviceSN = SwipeCardParams.getInstance()
							.getBundDeviceSN();
					if (!SwipeCardParams.getInstance().isSignForOneLogin()) {
						outer.reqSignIn();
					} else {
						outer.myHandler.sendEmptyMessage(803);
					}
					break;
				case 803:
					LogUtils.print("CreditRefund更新工作秘钥成功",
							Thread.currentThread().getName());
					// Shows the card prompt and marks sign-in as done, then starts the card read
					// on the 16/17 tool.
					outer.sendHandler(2008);// 更新工作秘钥成功
																// 进入刷卡流程
					SwipeCardParams.getInstance().setSignForOneLogin(true);
					if (SwipeCardParams.getInstance().getDeviceTypeTag() ==  16) {
						outer.i21bTool.getCardNo();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 17) {// 蓝牙虚拟键盘
						outer.keyBluetoohTool.getCardNo();

					}

					break;
				case 804:
					LogUtils.print("更新工作秘钥", "失败");
					outer.sendHandler(2006);// 更新工作秘钥失败
					break;
				case 805:
					LogUtils.print("刷卡成功", Thread.currentThread().getName());
					// Tag 16 shows the read number through state 2010; tag 17 closes the cover
					// through coverCancelBtn instead.
					if(SwipeCardParams.getInstance().getDeviceTypeTag() ==  16){
						outer.sendHandler(2010);
					}else if(SwipeCardParams.getInstance().getDeviceTypeTag() ==  17){
						outer.coverCancelBtn();
						
					}
					break;
				case 806:
					LogUtils.print("刷卡", "失败");
					outer.sendHandler(2009);// 刷卡失败
					break;
				case 808:
					LogUtils.print("加密失败", Thread.currentThread().getName());
					outer.showToast(outer._activity, "密码加密失败", 2000);
					break;
				case 999:
					LogUtils.print("命令超时", Thread.currentThread().getName());
					outer.sendHandler(2009);// 刷卡失败
					break;
				case 809:
					LogUtils.print("交易降级请刷ic卡", Thread.currentThread().getName());
					outer.sendHandler(2024);
					// Posts the IC-card prompt and then asks the I21 tool to read again.
					outer.i21bTool.getCardNo();
					break;
				case 998:
					LogUtils.print("IC卡以插入,请勿拔卡",
							Thread.currentThread().getName());
					outer.sendHandler(2026);
					break;
				case 997:
					LogUtils.print("该设备与您已绑定的设备不匹配",
							Thread.currentThread().getName());
					outer.changeCover(true, "该设备与您已绑定的设备不匹配", "确定");
					break;
				case 996:
					outer.sendHandler(2025);
					break;
				case 811:
					// Writes the formatted card number and hides the cover, without changing
					// state.
					outer.tvCard.setText(outer.cardNumDivider(SwipeCardResult.getInstance().getPayCardId()));
					outer.changeCover(false, "", "");
					break;
				case NetworkNumber.COMMON_FLAG:// 提示信息
					// Dismisses any dialog, and shows msg.obj as a toast only when it is present.
					outer.dialogDismiss();
					if (msg.obj != null) {
						outer.showToast((String) msg.obj);
					}
					break;
				case 1001:
					// This is the only path into updateDeviceStateUI, and arg1 carries the state
					// set by sendHandler.
					outer.state = msg.arg1;
					outer.updateDeviceStateUI();
					break;
				}
			}
		}
	}

	@Override
	public void onDeviceStateChanged(int state) {
		// Device callbacks may arrive on any thread; sendHandler moves the UI work onto the
		// handler's thread.
		sendHandler(state);
	}

	@Override
	public void sendHandler(int nowState) {
		// State is written immediately on the caller's thread, so coverCancelBtn sees it even
		// before message 1001 is handled, and the handler writes it again.
		this.state = nowState;
		myHandler.sendMessage(myHandler.obtainMessage(1001, nowState, 0));
	}

	@Override
	public boolean getIsCancel() {
		// Lets code holding this activity as DeviceStateChanged check whether the user cancelled.
		return isCancel;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes every tool that was created, using closeResource3 rather than the closeResource4
		// used on sign-in failure.
		ToolStatic.closeResource3(this, i21bTool, keyBluetoohTool,
				bluetoothTools, audioTools);
	}

	private class EditTextWatcher implements TextWatcher {
		private int id;

		public EditTextWatcher(int id) {
			this.id = id;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {
			switch (id) {
			case 0:
				if (TextUtils.isEmpty(s))
					ivDelete0.setVisibility(View.INVISIBLE);
				else
					ivDelete0.setVisibility(View.VISIBLE);
				break;
			case 1:
				if (TextUtils.isEmpty(s))
					ivDelete1.setVisibility(View.INVISIBLE);
				else
					ivDelete1.setVisibility(View.VISIBLE);
				break;
			case 2:
				if (TextUtils.isEmpty(s))
					ivDelete2.setVisibility(View.INVISIBLE);
				else
					ivDelete2.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			// Next is enabled only when the card text has spaces removed and is all digits, name
			// and amount are non-empty, and the ID is exactly 18 characters. For example, "6222
			// 0212 3456 7890" passes, while an empty card field fails. Only edits to the three
			// text fields rerun this check, so a new card read alone does not enable the button.
			boolean isNum = tvCard.getText().toString().replaceAll("\\s", "")
					.matches("[0-9]+");
			if (!TextUtils.isEmpty(edtName.getText())
					&& !TextUtils.isEmpty(edtAmt.getText()) && isNum
					&& !TextUtils.isEmpty(edtId.getText())&&edtId.getText().toString().length()==18)
				btnNext.setEnabled(true);
			else
				btnNext.setEnabled(false);
		}
	}
}
