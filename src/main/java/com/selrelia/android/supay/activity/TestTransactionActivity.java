/*
 * Runs a card-reader test transaction for a small random amount, driving one of several
 * card-reader types chosen by SwipeCardParams' device type tag through connect, identity check,
 * sign-in, working-key load, card read and PIN capture, then opening ESignatrueActivity. Tags 16
 * and 17 report progress as raw message codes on updateUI. The audio and Bluetooth tools for tags
 * 10, 11 and 18 report numbered states through onDeviceStateChanged or sendHandler, which
 * myHandler turns into cover updates in updateDeviceStateUI. The shared field state holds the last
 * state code and decides what a cancel must undo. isCancel mutes further state drawing once the
 * user cancels or leaves. The flow starts in onResume with a factor request, whose success calls
 * findDevice.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.AudioImpl;
import com.selrelia.android.supay.device.BluetoothImpl;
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
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.SHA256;
import com.selrelia.android.supay.utils.Utils;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.PinInputResult;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.calmeza.safeinputlib.SafeEditView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * 测试交易界面
 *
 */
public class TestTransactionActivity extends BaseActivity implements DeviceStateChanged{
	private String deviceSN;
	private I21BluetoohTool i21bTool; // 蓝牙e21b卡机引擎工具类
	private KeyBoardBlueTool keyBluetoohTool; // 蓝牙DU60卡机引擎工具类
	private BluetoothImpl bluetoothTools;//蓝牙m15/m30工具类
	private AudioImpl audioTools;//音频m11工具类
	private RelativeLayout tradeSwipecardCoverRel;//刷卡交易流程过程中的遮罩
	/**
	 * Both flags must be false before changeBtnState enables the next button; the card-number flag
	 * only clears when a swipe shows a card number for tags 10, 16 and 18.
	 */
	public boolean isBankCardNumEmpty = true;//输入框内是否有值的标志
	public boolean isBankPassEmpty = true;//输入框内是否有值的标志
	private TextView tvTradeVolume;// 交易金额
	private TextView tradeSwipecardCoverButton;//刷卡交易流程遮罩内容区域的中间返回按钮
	private TextView tvUserName;//用户名
	private TextView cardNum;//银行卡卡号
	private SafeEditView cardPassEdittext;//银行卡密码输入框
	private Button ensureBt;//下一步按钮
	private Button swipeAction;
	private TextView tradeSwipecardCoverContent;//刷卡交易流程遮罩内容区域的中间文字显示区域
	private ImageView ivPassShowFlag;//银行卡输入框内小眼睛
	private ImageView cardPasswordDelete;//银行卡密码输入框内的删除按钮
	private ImageView ivback;
	private boolean isPsdVisible=false;//true-明码，false-暗码
	/**
	 * Each entry equals its index, so dialogNums[3] is tag 3; dialogOK and dialogCancel act only
	 * on tags 0 and 3, and other tags reach only the base class.
	 */
	private int[] dialogNums = new int[]{0,1,2,3,4};//dialog的唯一标识码的集合
	/**
	 * Written by sendHandler on whatever thread calls it, and written again on the main thread
	 * when myHandler handles message 1001. Cancel handling and the PIN helpers read it.
	 */
	private int state;//用来记录刷卡状态
	/**
	 * While true, updateDeviceStateUI ignores every state. The cover button and each path into
	 * ESignatrueActivity set it, and only findDevice clears it.
	 */
	private boolean isCancel;//用来标识刷卡/插卡是否被取消
	/**
	 * Checked by dealWithNextBt for tag 10. It is set on a tag 10 swipe success, forced true for
	 * tag 18, and cleared on each findDevice.
	 */
	private boolean haveM11Success;//是否绑定m11并且刷卡成功
	/**
	 * Built once in initView, for example "4.00". It is shown, stored as the trade amount, and
	 * passed to the tag 17 reader.
	 */
	private String testPay;//测试交易的随机金额
	
	/**
	 * Receives raw result codes from I21BluetoohTool and KeyBoardBlueTool, which get this handler
	 * in findDevice. Most cases map a code onto a 20xx state through sendHandler, while others
	 * advance the next device step. For tag 16 the chain is 702 link, 800 connected, 802 info,
	 * sign-in, 701 key update, 803 keys loaded, then 805 or 810 card read.
	 */
	@SuppressLint("HandlerLeak")
	Handler updateUI = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 998:// IC卡以插入,请勿拔卡
				LogUtils.print("IC卡以插入,请勿拔卡", Thread.currentThread().getName());
				sendHandler(2026);
				break;
			case 997:// 当前机具非绑定机具
				LogUtils.print("当前机具非绑定机具", Thread.currentThread().getName());
				changeCover(true, "该设备与您已绑定的设备不匹配", "确定");
				break;
				
			case 996:			// 刷卡或者插卡取消
				sendHandler(2025);
				break;
				
			case 811:
				SwipeCardResult.getInstance()
						.getPayCardId();
				break;
				
			case 810://刷卡成功
				dealWhenSwipeSuccess();
				break;
				
			// Fallback case: it shows the insert-IC-card prompt and restarts the tag 16
			// transaction with the fixed amount "1.00", not testPay.
			case 809://交易降级请刷ic卡
				LogUtils.print("交易降级请刷ic卡", Thread.currentThread().getName());
				sendHandler(2024);
				i21bTool.startTransaction("00", "1.00");
				break;
				
			case 808://表示密码加密失败K21
				LogUtils.print("加密失败", Thread.currentThread().getName());
				showToast(_activity, "密码加密失败", 2000);
				break;
				
			case 807://表示密码加密成功K21
				LogUtils.print("加密成功", Thread.currentThread().getName());
				dealWithNextBt();
				break;
				
			case 806:// 刷卡失败
				LogUtils.print("刷卡", "失败");
				sendHandler(2009);
				break;
				
			case 805:// 刷卡成功
				LogUtils.print("刷卡成功", Thread.currentThread().getName());
				// For tag 16 a read goes through state 2010 to dealWhenSwipeSuccess. For tag 17
				// the device already took the PIN, so the cover is dropped, which also sets
				// isCancel and cancels the pending device wait, and the flow moves straight to the
				// next step.
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
					sendHandler(2010);
				} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {// 刷卡，自动跳转下一步
					tradeSwipecardCoverButtonOnclick();
					dealWithNextBt();
				}
				break;
				
			case 804:// 工作密钥装载失败
				LogUtils.print("更新工作秘钥", "失败");
				sendHandler(2006);
				break;
				
			case 803:// 工作密钥装载成功
				LogUtils.print("更新工作秘钥成功", Thread.currentThread().getName());
				sendHandler(2008);
				// Keys are loaded, so the card read starts: tag 16 uses the fixed "1.00" and tag
				// 17 the random testPay.
				SwipeCardParams.getInstance().setSignForOneLogin(true);
				// 调起刷卡操作
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
					i21bTool.startTransaction("00", "1.00");
				} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
					keyBluetoohTool.startTransaction("00", testPay);
				}
				break;
				
			// For tags 16 and 17 the bound serial number is taken as reported, with no comparison
			// against UserInfo's device id as in state 2018. Sign-in follows directly.
			case 802:
				LogUtils.print("获取设备信息成功",Thread.currentThread().getName());
				//设置deviceSN
				deviceSN = SwipeCardParams.getInstance().getBundDeviceSN();
				//获取签到信息
				reqSignIn();
				break;
				
			case 801:// 连接蓝牙失败
				LogUtils.print("连接蓝牙", "失败");
				sendHandler(2005);
				break;
				
			case 800:// 连接蓝牙成功
				LogUtils.print("连接蓝牙成功",Thread.currentThread().getName());
				sendHandler(2003);
				// Reached from a fresh link, or directly from findDevice when SwipeCardParams
				// already marks the device connected.
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
					i21bTool.getDeviceInfo();
				} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
					keyBluetoohTool.getDeviceInfo();
				}
				break;
				
			case 702:// 去链蓝牙
				LogUtils.print("link蓝牙", "isconnected"+ SwipeCardParams.getInstance().isDeviceConnect +"---");
				// Sent by findDevice when a remembered device address exists, so the tool links to
				// it without a new search.
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
					i21bTool.linkDevice(SwipeCardParams.getInstance().getDeviceToConnect());
				} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
					keyBluetoohTool.linkDevice(SwipeCardParams.getInstance()
							.getDeviceToConnect());
				}
				break;
			case 701:// 工作密钥下载
				// Sent synchronously from onExchange after a successful sign-in has stored the
				// working keys in SwipeCardParams.
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
					i21bTool.updateWorkKey();
				} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
					keyBluetoohTool.updateWorkKey();
				}
				break;
			case 700:// 蓝牙链接
				sendHandler(2002);
				break;
			case 699:// 未检测到设备
				sendHandler(2000);
				break;
			case 999:// 命令超时
				LogUtils.print("命令超时", Thread.currentThread().getName());
				sendHandler(2009);
				break;
			// Leaves the cover up with a cancel button, so the user can retry the card on the
			// device or cancel.
			case -2001:// 读卡失败
				LogUtils.print("读卡失败", Thread.currentThread().getName());
				changeCover(true, "重新刷卡或插IC卡", "取消");
				break;
			}
		};
	};

	/**
	 * Clearing the factor here makes the first onResume always request a new one. Later resumes,
	 * such as the return from the signature screen, keep the factor and skip the request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_test_trancation_supay);
		initView();
		UserInfo.getInstance().setFatore("");
	}
	
	/**
	 * changeBtnState re-enables or disables the next button from the two empty flags, which also
	 * undoes the disable done in onClick.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//文本框内容发生变化，刷新界面
		changeBtnState();
		//后台发送统计 9000022测试交易
		PostbeUtils.sendPostbe("9000022", null);
		//刚进入界面
		if(TextUtils.isEmpty(UserInfo.getInstance().getFatore())){
			//请求因子
			reqGetFator(0);
		}
	}
	
	/**
	 * Looks up views, registers this activity as the click listener, fills the warning and user
	 * name, and picks the test amount.
	 */
	@SuppressWarnings("deprecation")
	private void initView() {
		//设置标题
		setupTopBaseView("刷卡测试交易",true);
		//显示小贴士
		TextView warningTV = findViewById(R.id.tv_warn_info);
		String tradewarningTVStr = getString(R.string.testtraninfo);
		warningTV.setText(Html.fromHtml(tradewarningTVStr));
		tvTradeVolume = findViewById(R.id.tv_trading_volume);
		tvUserName = findViewById(R.id.tv_username);
		//银行卡卡号
		cardNum = findViewById(R.id.tv_bankcardnum);
		cardNum.setHintTextColor(getResources().getColor(R.color.text_hint));
		// 刷卡按钮
		swipeAction = findViewById(R.id.btn_readmachine);
		//银行卡密码输入框
		cardPassEdittext = findViewById(R.id.ed_bank_password);
		cardPasswordDelete = findViewById(R.id.iv_pass_clear);
		ivPassShowFlag = findViewById(R.id.iv_pass_flag);
		//下一步按钮
		ensureBt = findViewById(R.id.btn_surepay);
		cardNum.setHintTextColor(getResources().getColor(R.color.text_hint));
		cardPassEdittext.setHintTextColor(getResources().getColor(R.color.text_hint));
		cardPassEdittext.addTextChangedListener(new MyEditTextWatcher(R.id.ed_bank_password));
		//注册监听事件
		swipeAction.setOnClickListener(this);//刷卡按钮
		cardPasswordDelete.setOnClickListener(this);//密码删除按钮
		ivPassShowFlag.setOnClickListener(this);//明码暗码监听
		ensureBt.setOnClickListener(this);//下一步按钮
		//这是刷卡过程中用来隔绝其他操作的遮罩
		tradeSwipecardCoverRel = findViewById(R.id.trade_swipecard_coverRel);
		tradeSwipecardCoverContent = findViewById(R.id.trade_swipecard_cover_content);
		ivback = findViewById(R.id.iv_back);
		tradeSwipecardCoverButton = findViewById(R.id.trade_swipecard_cover_button);
		tradeSwipecardCoverButton.setOnClickListener(this);//取消刷卡
		tvUserName.setText(UserInfo.getInstance().getLegalName());
		// 测试交易，金额随机
		int[] payfee = new int[] {1,2,3,4,5,6,7,8,9,10};
		testPay = payfee[new Random().nextInt(payfee.length)] + ".00";
		tvTradeVolume.setText(testPay);
		SwipeCardParams.getInstance().setTradeAmount(testPay);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.trade_swipecard_cover_button:// 点击隐藏刷卡流程状态视图
			tradeSwipecardCoverButtonOnclick();
			break;
		case R.id.iv_pass_clear://银行卡密码清空
			cardPassEdittext.clear();
			break;
		case R.id.iv_pass_flag://明码暗码切换
			showOrHidePsd();
			break;
		case R.id.btn_readmachine://刷卡按钮
			findDevice();
			break;
		case R.id.btn_surepay://下一步按钮
			//按钮不可点击
			ensureBt.setEnabled(false);
			// The button is disabled first so a second tap cannot start the flow twice. For tag 16
			// the typed PIN is checked here, then encrypted by the device asynchronously, and the
			// result comes back as updateUI 807 or 808.
			if(SwipeCardParams.getInstance().getDeviceTypeTag() == 16){
				// 验证密码[银行卡密码]
				String pwd = cardPassEdittext.getText1();
				if (!Utils.checkPassFormatation(pwd)) {
					showToast(this, "请输入6位银行卡密码", 3000);
					//按钮可点击
					ensureBt.setEnabled(true);
					return;
				}
				// On success, message 807 calls dealWithNextBt, which checks the password format
				// again.
				i21bTool.getHidePass(pwd);
			}else{
				dealWithNextBt();
			}
			break;
		}
	}
	
	/**
	 * 不同的交易状态和不同的机具类型下点击下一步的相应处理
	 */
	private void dealWithNextBt(){
		// Validation depends on where the PIN comes from: tags 10, 16 and 18 check the typed
		// password, while tags 11 and 17 check the PIN captured on the device and stored in
		// SwipeCardResult. Any failure returns before navigation.
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
				|| SwipeCardParams.getInstance().getDeviceTypeTag() == 16
				|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
			if(!Utils.checkPassFormatation(cardPassEdittext.getText1())){
				showToast(this, "请输入6位银行卡密码", 3000);
				return;
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
				|| SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
			if(!Utils.checkPassFormatation2(SwipeCardResult.getInstance().getCarPwd(),SwipeCardParams.getInstance().getDeviceTypeTag())){
				tradeSwipecardCoverButtonOnclick();
				showDialogOK(_activity, getString(R.string.warning_cardnopass),
						"提示", dialogNums[1], "确定");
				return;
			}
		}
		// Tags 10 and 18 encrypt the typed PIN on the device controller here, on the calling
		// thread. The hex PIN block then replaces the card password in SwipeCardResult before the
		// signature screen opens.
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10||SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
			// Tag 18 skips the connect-and-swipe check that tag 10 needs.
			if(SwipeCardParams.getInstance().getDeviceTypeTag() == 18){
				haveM11Success = true;
			}
			if(haveM11Success){
				String pwd = cardPassEdittext.getText1();
				String encodePwd = null;
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
					encodePwd = getAudioPassword(pwd);
				}else{
					encodePwd = getBule15Password(pwd);
				}
				// A null result means the helper already showed a toast or dialog, so nothing else
				// happens.
				if(encodePwd != null){
					SwipeCardResult.getInstance().setCarPwd(encodePwd);
					// 界面跳转到电子签名界面
					isCancel  = true;
					SwipeCardParams.getInstance().setSwipecardTradeType(3);
					accessNextPage(ESignatrueActivity.class, false);
					cardPassEdittext.clear();
				} 
			}else{
				showToast(this, "请连接音频设备并完成刷卡操作", 3000);
			}
		} else if(SwipeCardParams.getInstance().getDeviceTypeTag() == 11){
			// 界面跳转到电子签名界面
			isCancel  = true;
			changeCover(false, "", "");
			SwipeCardParams.getInstance().setSwipecardTradeType(3);
			accessNextPage(ESignatrueActivity.class, false);
		}else if(SwipeCardParams.getInstance().getDeviceTypeTag() == 16||SwipeCardParams.getInstance().getDeviceTypeTag() == 17){
			// For tags 16 and 17 the PIN was already captured or encrypted on the device, so only
			// navigation remains. isCancel is set before leaving so late device states do not
			// redraw the cover.
			isCancel  = true;
			SwipeCardParams.getInstance().setSwipecardTradeType(3);
			accessNextPage(ESignatrueActivity.class, false);
			cardPassEdittext.clear();
		}else{
			// Reached when the tag matches no known reader type.
			showToast(this, "请连接蓝牙设备并完成刷卡流程", 3000);
		}
	}
	
	/**
	 * dialog提示对话框确定时的处理
	 */
	@Override
	public void dialogOK(int tag) {
		super.dialogOK(tag);
		// Tag 0 comes from the PIN helpers when the device dropped. Clearing the card number and
		// password leaves nothing usable, so the user must swipe again.
		switch (tag) {
		case 0://当前设备未连接，请重新刷卡再试
			cardNum.setText(null);
			cardPassEdittext.clear();
			ensureBt.setEnabled(false);
			break;
		case 3://请求因子失败，重新请求
			reqGetFator(0);
			break;
		}
	}
	
	@Override
	public void dialogCancel(int tag) {
		// Tag 3 is the factor-failure dialog, where cancel leaves the screen because the flow
		// cannot start without a factor.
		switch (tag) {
		case 3://请求因子失败，退出界面
			finish();
			break;
		}
	}

	/**
	 * 请求因子
	 */
	private void reqGetFator(int hide) {
		// Without a network only a toast appears, and nothing retries; the flow stays idle until
		// the next onResume with an empty factor. hide 0 shows a progress dialog, and
		// dialogDismiss in onExchange closes it.
		if (!NetworkHelper.isNetworkConnect(_activity)) {
			showToast(_activity,_activity.getString(R.string.err_unconnect), 2000);
		}
		else {
			if(hide == 0){
				dialogRemind("正在发送请求，请稍候", false);	
			}
			// 上传要传入http的数据
			HttpHelper.httptag = 1;
			// Rows are name and value pairs that getHttpString joins into the request body. The
			// reply arrives in onExchange under NetworkNumber.FACTO.
			String[][] infos = new String[4][2];
			// 渠道用户号
			infos[0][0] = "memberId";
			infos[0][1] = UserInfo.getInstance().getMemberId();
			// session
			infos[1][0] = "shareSessionId";
			infos[1][1] = HttpHelper.getInstance().getSession();
			// tokenid
			infos[2][0] = "tokenId";
			infos[2][1] = HttpHelper.getInstance().getTokenId();
			// checkvalue
			infos[3][0] = "checkValue";
			// The check value is the SHA-256 of the member id followed by a fixed suffix, so it is
			// tied to the memberId sent in row 0.
			infos[3][1] = SHA256.SHA256Encrypt(infos[0][1] + "SELRELIA");
			String reqStr = getHttpString(infos);
			sendAsyncHttpRequest(NetworkManager.FACTOR, reqStr, "post",myHandler, NetworkNumber.FACTO, 20000);
		}
	}
	/**
	 * 签到请求
	 */
	private void reqSignIn() {
		// 检查网络状态
		if (!NetworkHelper.isNetworkConnect(this)) {
			// Without a network the cover shows state 2022 and the device flow stops here.
			sendHandler(2022);
		} else {
			// 上传要传入http的数据
			HttpHelper.httptag = 1;
			String[][] infos = new String[5][2];
			//渠道用户号
			infos[0][0] = "memberId";
			infos[0][1] = UserInfo.getInstance().getMemberId();
			// 设备编号
			infos[1][0] = "devsId";
			infos[1][1] = deviceSN;
			// session
			infos[2][0] = "shareSessionId";
			infos[2][1] = HttpHelper.getInstance().getSession();
			// tokenid
			infos[3][0] = "tokenId";
			infos[3][1] = HttpHelper.getInstance().getTokenId();
			// checkvalue
			try {
				infos[4][0] = "checkValue";
				// The check value is the zero-padded MD5 hex of memberId, deviceSN and the same
				// fixed suffix, so deviceSN must already be set by message 802 or state 2018.
				infos[4][1] = md5(UserInfo.getInstance().getMemberId() + deviceSN + "SELRELIA");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			String reqStr = getHttpString(infos);
			sendAsyncHttpRequest(NetworkManager.SIGNIN, reqStr, "post",myHandler, NetworkNumber.SIGNIN, 20000);
		}
	}
	
	@Override
	void requestOtherResult(int tag) {
		// A failed sign-in call closes every device tool and shows the server's respDesc when
		// present, otherwise a generic message.
		switch (tag) {
		case NetworkNumber.SIGNIN:	//签到返回异常
			ToolStatic.closeResource4(_activity, i21bTool, keyBluetoohTool, bluetoothTools, audioTools);
			changeCover(true, _jsonData.get("respDesc") == null ? "网络或系统异常，请重试" : _jsonData.get("respDesc"), "确定");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 查找并连接机具
	 */
	private void findDevice() {
		LogUtils.print("findDevice", ""+SwipeCardParams.getInstance().getDeviceTypeTag());
		// A user with no bound reader gets a dialog and no device is touched.
		if (TextUtils.isEmpty(SwipeCardParams.getInstance().getBundDeviceSN())) {
			showDialogOK(_activity, "您还没有绑定刷卡器", "提示", dialogNums[2], "确定");
			return;
		}
		// 每次点击清空上次的刷卡数据
		SwipeCardResult.getInstance().clearData();
		// Clears the previous card, PIN, flags and cancel state so a retry starts clean. Clearing
		// isCancel lets state updates draw the cover again.
		cardNum.setText("");
		haveM11Success = false;
		isBankCardNumEmpty = true;
		cardPassEdittext.clear();
		isCancel = false;
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {// M11音频设备
			if (!getAudioMachine()) {
				showDialogOK(_activity, getString(R.string.warning_audio_unload), "提示", dialogNums[4], "确定");
				return;
			}
			if (audioTools == null) {
				audioTools = new AudioImpl(this,this);
			}
			//连接机具
			audioTools.initController();
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {// M30蓝牙设备
			LogUtils.print("device", "执行蓝牙m30");
			if (bluetoothTools == null) {
				bluetoothTools = new BluetoothImpl(this, R.id.test_trade, this);
			}

			//连接机具
			if (!TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())) {
				// With a remembered address the controller connects directly, otherwise a
				// Bluetooth discovery runs first. Tags 11 and 18 share this logic and the same
				// bluetoothTools instance.
				bluetoothTools.initMyController();
			}else{
				 bluetoothTools.startDiscovery();
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {// M15蓝牙设备
			LogUtils.print("device", "执行蓝牙m15");
			if (bluetoothTools == null) {
				bluetoothTools = new BluetoothImpl(this, R.id.test_trade, this);
			}

			//连接机具
			if (!TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())) {
				bluetoothTools.initMyController();
			}else{
				 bluetoothTools.startDiscovery();
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
			i21bTool = I21BluetoohTool.getInstance(_activity, updateUI, R.id.test_trade,this);
			// A device that is still connected skips linking and jumps to the connected step,
			// message 800.
			if(SwipeCardParams.getInstance().isDeviceConnect){
				updateUI.sendEmptyMessage(800);
			}else{
				// With no remembered address any running search is stopped before a new one
				// starts, so only one search runs at a time.
				if (TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())) {
					i21bTool.stopSearchDevices();
					i21bTool.searchDevices();
				} else {
					updateUI.sendEmptyMessage(702);
				}
			}
		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
			keyBluetoohTool = KeyBoardBlueTool.getInstance(_activity, updateUI,
					R.id.test_trade,this);
			if(SwipeCardParams.getInstance().isDeviceConnect){
				updateUI.sendEmptyMessage(800);
			}else{
				if (TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())) {
					keyBluetoohTool.stopSearchDevices();
					keyBluetoohTool.searchDevices();
				}else{
					updateUI.sendEmptyMessage(702);
				}
			}
		}
	}

	/**
	 * 显示流程交易过程中的遮罩
	 * @param if_show	如果显示 true，如果不显示 false
	 * @param content	中间内容描述
	 * @param button_text	button文本
	 */
	private void changeCover(boolean if_show, String content,String button_text) {
		// While the cover is up, back, swipe, delete and the password field are disabled and are
		// re-enabled when it hides. The next button is left to changeBtnState.
		tradeSwipecardCoverRel.setVisibility(if_show ? View.VISIBLE : View.GONE);
		tradeSwipecardCoverContent.setText(content);
		ivback.setEnabled(!if_show);
		swipeAction.setEnabled(!if_show);
		cardPasswordDelete.setEnabled(!if_show);
		cardPassEdittext.setEnabled(!if_show);
		tradeSwipecardCoverButton.setText(button_text);
		
	}
	/**
	 * 设备状态改变接口方法
	 */
	@Override
	public void onDeviceStateChanged(int state) {
		// Device tools report states here, possibly from worker threads, and sendHandler routes
		// them to the main thread.
		sendHandler(state);
	}

	/**
	 * 更新UI
	 */
	public void updateDeviceStateUI() {
		LogUtils.print("", "state updateDeviceStateUI>>>>>:"+state);
		// Once cancelled or navigated away, late state reports from the device are dropped.
		if (isCancel) {
			return;
		}
		switch (state) {
		case 2000:// 未检测到设备
			// With a remembered address a failed search stays silent and the cover is not changed.
			if(TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())){
				changeCover(true, "未检测到设备", "确定");
			}
			break;
			
		case 2001:// 正在检测周围设备
			changeCover(true, "正在检测周围设备", "取消");
			break;
			
		case 2002:// 蓝牙链接
			changeCover(true, "正在连接设备", "取消");
			break;
			
		case 2003:// 连接蓝牙成功
			// Only tags 10, 11 and 18 read device info here. Tags 16 and 17 get theirs through
			// updateUI 800 and 802.
			if (SwipeCardParams.getInstance().getDeviceTypeTag() != 16&& SwipeCardParams.getInstance().getDeviceTypeTag() != 17) {
				changeCover(true, "正在连接设备", "取消");
				getDeviceInfo();
			}else{
				changeCover(true, "正在连接设备", "取消");
			}
			break;
			
		case 2004:// 设备已断开连接
			changeCover(true, "设备已断开连接", "确定");
			break;
			
		case 2005:// 未检测到设备
			changeCover(true, "未检测到设备", "确定");
			break;
			
		case 2006:// 工作密钥装载失败
			changeCover(true, "请求刷卡失败，请重试", "确定");
			break;
			
		case 2007:// 工作密钥装载成功
			// Keys loaded for tags 10, 11 and 18 start the card reader, which posts state 2008.
			SwipeCardParams.getInstance().setSignForOneLogin(true);
			startSwipeCard();
			break;
			
		case 2008:// 请在设备上刷卡或插IC卡
			changeCover(true, "请在设备上刷卡或插IC卡", "取消");
			break;
			
		case 2009:// 请求刷卡失败，请重试
			changeCover(true, "请求刷卡失败，请重试", "确定");
			break;
			
		case 2010:// 刷卡成功
			dealWhenSwipeSuccess();
			break;
			
		case 2012: // 交易密码加密成功,进入下一个页面。
			dealWithNextBt();
			break;
			
		case 2013:// 刷卡时输密码失败
			changeCover(true, "输密码操作失败，请重试", "确定");
			break;
			
		case 2014:// 用户取消输密码操作
			changeCover(true, "用户取消输密码操作", "确定");
			break;
			
		case 2015:// 音频设备连接异常
			changeCover(true, "音频设备连接异常，请重试", "确定");
			break;
			
		case 2016:// 音频设备断开失败
			changeCover(true, "音频设备断开失败，请重试", "确定");
			break;
			
		case 2017:// 音频设备断开
			changeCover(true, "音频设备断开，请重试", "确定");
			break;
			
		case 2018:// 获取设备信息成功
			//绑定机具身份信息
			deviceSN = SwipeCardParams.getInstance().getBundDeviceSN();
			// The serial just stored from the device KSN must equal the user's bound device id
			// from UserInfo before sign-in is allowed.
			if (deviceSN != null && deviceSN.equals(UserInfo.getInstance().getDevsId())) {
				//状态更新
				SwipeCardParams.getInstance().isDeviceConnect = true;
				//界面更新
				changeCover(true, "正在请求刷卡", "取消");
				//确认机具，请求签到
				reqSignIn();
			} else {
				changeCover(true, "该设备与您已绑定的设备不匹配", "确定");
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
					audioTools.disconnect();
				} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11||SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
					bluetoothTools.disconnect();
					// The remembered address is cleared, the discovery receiver unregistered and
					// the tool dropped, so the next findDevice builds a new BluetoothImpl and
					// searches again.
					SwipeCardParams.getInstance().setDeviceToConnect("");
					if (bluetoothTools.discoveryReciever != null) {
						unregisterReceiver(bluetoothTools.discoveryReciever);
					}
					bluetoothTools = null;
				}
			}
			break;
			
		case 2019:// 连接失败
			changeCover(true, "连接失败，请重试", "确定");
			break;
			
		case 2020:// 正在连接设备
			changeCover(true, "正在连接设备", "确定");
			break;
			
		case 2021:// 刷卡流程已取消
			changeCover(true, "刷卡流程已取消", "确定");
			break;
			
		case 2022:// 网络未连接
			changeCover(true, "网络未连连接，请连接网络", "确定");
			break;
			
		case 2023:// 获取KSN为空
			changeCover(true, "设备异常，KSN为空", "确定");
			break;
			
		case 2024:// 请在设备上插IC卡
			changeCover(true, "请在设备上插IC卡", "取消");
			break;
			
		case 2025://用户取消交易
			changeCover(true, "用户取消交易", "确定");
			break;
			
		case 2026://IC卡已插入
			changeCover(true, "IC卡已插入,请勿拔卡", "取消");
			break;
		}
	}

	/**
	 * 取消机具提交的操作
	 */
	private void cancelOperation() {
		// Runs on a new thread since controller calls can block. Any exception, including a tool
		// that was never created, is swallowed. Tags 16 and 17 stop their waiting operation
		// instead of cancelling a controller call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag()==10) {
						//取消m11流程
						audioTools.getController().cancelCurrentExecute();
					}else if (SwipeCardParams.getInstance().getDeviceTypeTag()==11) {
						//取消m30流程
						bluetoothTools.getController().cancelCurrentExecute();
					}else if (SwipeCardParams.getInstance().getDeviceTypeTag()==18) {
						//取消m15流程
						bluetoothTools.getController().cancelCurrentExecute();
					}else if (SwipeCardParams.getInstance().getDeviceTypeTag()==16) {
						//取消e21b流程
						i21bTool.setOnceOut(true);
						i21bTool.stopWaitOper();
				    }else if(SwipeCardParams.getInstance().getDeviceTypeTag() == 17){
						//取消DU60流程
				    	keyBluetoohTool.setOnceOut(true);
				    	keyBluetoohTool.stopWaitOper();
				    }
				} catch (Exception e) {}
			}
		}).start();
	}

	/**
	 * 根据记录的状态更新界面
	 * 
	 */
	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		// Runs on the main thread, so all cover changes from device states happen there whatever
		// thread reported them.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1001:	// 更新UI
					// The state is written again here before redrawing, matching the value
					// sendHandler already set.
					state = msg.arg1;
					updateDeviceStateUI();
					break;
					
				case NetworkNumber.COMMON_FLAG:
					// The message object is shown as text via string concatenation, so a null
					// object shows as "null".
					changeCover(true, msg.obj+"", "确定");
					break;
			}
		};
	};
	
	/**
	 * 刷卡成功后的操作
	 */
	private void dealWhenSwipeSuccess() {
		// Tags 11 and 17 take the PIN on the device keypad, so the cover stays up. Other types
		// show the card number, hide the cover and focus the password field for typing.
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11 || SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
			//密码在机具上输入
			changeCover(true, "刷卡成功，请在机具上输入密码", "取消");
		}else{
			if(SwipeCardParams.getInstance().getDeviceTypeTag() == 10){
				haveM11Success = true;
				cardNum.setText(SwipeCardResult.getInstance().getPayCardId());
				isBankCardNumEmpty = false;
			}else if(SwipeCardParams.getInstance().getDeviceTypeTag() == 18){
				// Tag 18 resets its controller before the PIN is typed. Later, dealWithNextBt
				// encrypts that PIN through the same controller.
				bluetoothTools.getController().reset();
				cardNum.setText(SwipeCardResult.getInstance().getPayCardId());
				isBankCardNumEmpty = false;
			}else if(SwipeCardParams.getInstance().getDeviceTypeTag() == 16){
				cardNum.setText(SwipeCardResult.getInstance().getPayCardId());
				isBankCardNumEmpty = false;
			}
			changeCover(false, "", "");
			//自动获取焦点
			getFocusable(cardPassEdittext);
		}
	}
	
	/**
	 * 取消流程button点击处理函数
	 */
	private void tradeSwipecardCoverButtonOnclick() {
		LogUtils.print("tradeSwipecardCoverButtonOnclick", ""+state);
		// isCancel is set before the device cancel so state reports caused by the cancel are
		// ignored.
		isCancel  = true;
		changeCover(false, "", "");
		cancelOperation();
		// The state read here is the last one before cancelling. cancelOperation runs on its own
		// thread, so any reset below runs alongside it in no fixed order. For example, cancelling
		// at 2008 on tag 10 cancels the read and resets the controller.
		switch (state) {
			case 2013:
				resetDevice();
				break;
				
			case 2010:// 刷卡成功
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {
					resetDevice();
				}
				break;
				
			case 2008:// 等待刷卡
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
					resetDevice();
				}
				break;
				
			case 2007:// 工作密钥装载成功
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
					resetDevice();
				}
				break;
				
			case 2006:// 工作密钥装载失败，交易中断，请重新请求刷卡
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
					resetDevice();
				}
				break;
				
			case 2009:
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
					resetDevice();
				}
				break;
				
			case 2001:
				// Cancelling a search for tags 16 and 17 stops Bluetooth discovery.
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
					keyBluetoohTool.stopSearchDevices();
				}else if(SwipeCardParams.getInstance().getDeviceTypeTag() == 16){
					i21bTool.stopSearchDevices();
				}
				break;
			
			case 2026:// IC卡已插入
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
					resetDevice();
				}
				break;
		}
	}
	/* 
	 * 发送通知消息
	 */
	@Override
	public void sendHandler(int stateReceived) {
		// state is set at once on the calling thread so a cancel can see it before the main thread
		// handles message 1001.
		state = stateReceived;
		myHandler.sendMessage(myHandler.obtainMessage(1001, stateReceived, 0));
	}
	/* 
	 * 网络请求返回处理
	 */
	@Override
	public void onExchange(HashMap<String, String> jsonData, int tag) {
		// dialogDismiss closes the progress dialog from reqGetFator whatever the result. The
		// SIGNIN branch reads the inherited _jsonData, while FACTO reads the jsonData argument.
		super.onExchange(jsonData, tag);
		dialogDismiss();
		switch (tag) {
		case NetworkNumber.SIGNIN:
			// The four returned keys and check values are stored before the device update, because
			// insertWorkkey and the tag 16 and 17 tools read them from SwipeCardParams.
			if ("000".equals(_jsonData.get("respCode"))) {// 签到成功
				SwipeCardParams.getInstance().setWorkingkeyDataPin(_jsonData.get("pinKey"));
				SwipeCardParams.getInstance().setWorkingkeyDataTrack(_jsonData.get("packKey"));
				SwipeCardParams.getInstance().setPinkvc(_jsonData.get("pinKeyVerifyCode"));
				SwipeCardParams.getInstance().setWorkkvc(_jsonData.get("packKeyVerifyCode"));
				// 往设备更新工作密钥
				if(SwipeCardParams.getInstance().getDeviceTypeTag() == 16
						||SwipeCardParams.getInstance().getDeviceTypeTag() == 17){
					// handleMessage is called directly, so the key update runs now on this thread
					// instead of being queued.
					updateUI.handleMessage(updateUI.obtainMessage(701));
				}else{
					insertWorkkey();
				}
			} else {//签到失败处理
				ToolStatic.closeResource4(_activity, i21bTool, keyBluetoohTool, bluetoothTools, audioTools);
				changeCover(true, _jsonData.get("respDesc") == null ? "网络或系统异常，请重试" : _jsonData.get("respDesc"), "确定");
			}
			break;
			
		case NetworkNumber.FACTO://请求因子返回
			// A new factor starts device discovery immediately. A failure opens the retry-or-quit
			// dialog with tag 3.
			if ("000".equals(jsonData.get("respCode"))) {
				//因子赋值
				UserInfo.getInstance().setFatore(jsonData.get("factor"));
				//查找设备
				findDevice();
			}else{
				showDialogOKCancel(_activity,getString(R.string.factor_request_content), "提示", dialogNums[3], getString(R.string.factor_request_posbtn), getString(R.string.factor_request_navbtn),false);
			}
			break;
		}
	}
	/**
	 * 显示或者隐藏明文
	 */
	private void showOrHidePsd() {
		// The icon and key display follow the new visibility: from hidden, the show icon is set
		// and keys are displayed.
		if (isPsdVisible) {
			ivPassShowFlag.setImageResource(R.drawable.btn_hidepass);
			cardPassEdittext.setKeyShow(false);
		} else {
			ivPassShowFlag.setImageResource(R.drawable.btn_showpass);
			cardPassEdittext.setKeyShow(true);
		}
		isPsdVisible = !isPsdVisible;		
		Editable psdcontent = cardPassEdittext.getText();
		// Moving the selection to the end keeps the caret after the last digit once the display
		// changes.
		if (!TextUtils.isEmpty(psdcontent)) {
			int position = psdcontent.length();
			Selection.setSelection(psdcontent, position);
		}
	}
	
	/**
	 * 改变下一步按钮是否可点击的状态
	 */
	private void changeBtnState(){
		// Enabled only when both a card number and a password are present. After a tag 10 swipe,
		// typing one digit enables it and clearing the field disables it again.
		if(!(isBankCardNumEmpty||isBankPassEmpty)){
			ensureBt.setEnabled(true);
		}else{
			ensureBt.setEnabled(false);
		}
	}
	
	private class MyEditTextWatcher implements android.text.TextWatcher {
		
		private int id;
		
		public MyEditTextWatcher(int id) {
			super();
			this.id = id;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only the password field is watched. The card number is set in code, and its flag is
			// updated by the swipe handlers.
			switch (id) {
				case R.id.ed_bank_password://银行卡密码输入
					if(TextUtils.isEmpty(s)){
						cardPasswordDelete.setVisibility(View.INVISIBLE);
						isBankPassEmpty = true;
					}else{
						cardPasswordDelete.setVisibility(View.VISIBLE);
						isBankPassEmpty = false;
					}
					break;
			}
			//改变下一步按钮是否可以点击的状态
			changeBtnState();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	
	@Override
	public boolean getIsCancel() {
		// Lets device listeners check whether the user has cancelled before they report further.
		return isCancel;
	}

	/**
	 * M11、M30、M15工作密钥装载
	 */
	private void insertWorkkey() {
		// Loads the PIN key, then the data key, into the controller on a worker thread, first
		// reconnecting if it is inactive. Any exception posts 2006, and success posts 2007, which
		// starts the card reader. The outer catch only covers starting the thread.
		try {
			//装载密钥操作在子线程执行
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						LogUtils.print("device", "正在装载工作密钥");
						if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
							//连接M11
							if (!audioTools.getController().isactive()) {
								 //重新连接设备
								 audioTools.connectDevice();
							}
							
							//更新工作密钥
							audioTools.getController().updateWorkingKey(
									WorkingKeyType.PININPUT,
									ISOUtils.hex2byte(SwipeCardParams.getInstance()
											.getWorkingkeyDataPin()),
									ISOUtils.hex2byte(SwipeCardParams.getInstance()
											.getPinkvc()));

							// Each key and its check value are hex strings from the sign-in reply,
							// turned into bytes by ISOUtils.hex2byte.
							audioTools.getController().updateWorkingKey(
									WorkingKeyType.DATAENCRYPT,
									ISOUtils.hex2byte(SwipeCardParams.getInstance()
											.getWorkingkeyDataTrack()),
									ISOUtils.hex2byte(SwipeCardParams.getInstance()
											.getWorkkvc()));
						} else if (SwipeCardParams.getInstance()
								.getDeviceTypeTag() == 11||SwipeCardParams.getInstance()
								.getDeviceTypeTag() == 18) {
							//连接M30||M15
							if (!bluetoothTools.getController().isactive()) {
								 //重新连接设备
								bluetoothTools.connectDevice();
							}
							//更新工作密钥
							bluetoothTools.getController().updateWorkingKey(
									WorkingKeyType.PININPUT,
									ISOUtils.hex2byte(SwipeCardParams.getInstance()
											.getWorkingkeyDataPin()),
									ISOUtils.hex2byte(SwipeCardParams.getInstance()
											.getPinkvc()));

							bluetoothTools.getController().updateWorkingKey(
									WorkingKeyType.DATAENCRYPT,
									ISOUtils.hex2byte(SwipeCardParams.getInstance()
											.getWorkingkeyDataTrack()),
									ISOUtils.hex2byte(SwipeCardParams.getInstance()
											.getWorkkvc()));
						}
						LogUtils.print("device", "工作密钥装载成功:");
						// Sent after the calls above return without an exception. A tag outside
						// 10, 11 and 18 also reaches this line without loading keys.
						sendHandler(2007);
					} catch (Exception e) {
						sendHandler(2006);
						LogUtils.print("device", "工作密钥装载失败 e:" + e);
					}
				}
			}).start();
		} catch (Exception e) {
			// Reached only if creating or starting the thread throws; failures inside the thread
			// are reported by the inner catch.
			sendHandler(2006);
			LogUtils.print("device", "工作密钥装载失败 e:" + e);
		}
	}

	private void resetDevice() {
		// Resets the controller on a worker thread and ignores every exception. Tags 16 and 17
		// have no reset here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						audioTools.getController().reset();
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 11) {
	
						bluetoothTools.getController().reset();
					}else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 18) {
	
						bluetoothTools.getController().reset();
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * 获取设备信息，取出设备SN，比较是否匹配
	 */
	private void getDeviceInfo() {
		// Runs on a worker thread because reconnecting and reading device info block. The result
		// goes back as state 2018 with a serial, 2023 without one, or 2019 on failure.
		new Thread(new Runnable() {
			// Starts null, so a tag with no branch below ends in state 2023.
			DeviceInfo deviceInfo;

			@Override
			public void run() {
				try {
					// 读取mpos的KSN
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						if (!audioTools.getController().isactive()) {
							//重新连接设备
							audioTools.connectDevice();
						}
						deviceInfo = audioTools.getController().getDeviceInfo();
					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11||SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
						if (!bluetoothTools.getController().isactive()) {
							//重新连接设备
							bluetoothTools.connectDevice();
						}
						deviceInfo = bluetoothTools.getController().getDeviceInfo();
					}

					if (deviceInfo != null && deviceInfo.getKSN() != null) {
						//设置deviceSN
						deviceSN = new String(ISOUtils.hex2byte(deviceInfo.getKSN()));
						SwipeCardParams.getInstance().setBundDeviceSN(deviceSN);
						LogUtils.print("device", "sn:" + deviceInfo.getCSN()+";deviceSN" + deviceSN);
						//更新状态
						sendHandler(2018);
					} else {
						//获取设备信息失败	
						sendHandler(2023);
					}
				} catch (Exception e) {
					// 空指针异常不提示
					if(!(e instanceof NullPointerException)){
						// A NullPointerException, such as from a missing tool, posts no state, so
						// the cover keeps its last message.
						sendHandler(2019);
					}
				}
			}
		}).start();
	}

	/**
	* @Description: 获取m11密码加密信息
	* @param password 传入的密码
	 **/
	private String getAudioPassword(String password) {
		// Without a connected audio tool no PIN block is possible; returning null makes
		// dealWithNextBt stop.
		if(audioTools == null){
			showToast(this, "请重新连接设备", 3000);
			return null;
		}
		PinInputResult event = null;
		String result;
		//密码输入
		event = audioTools.getController().startPinInputWithoutKeyboard(SimpleTransferListener.mSwipResult.getAccount().getAcctNo(), (password).getBytes());
		// A null result, or a last state of 2005, shows the tag 0 dialog. Pressing OK clears the
		// card number and password.
		if (event == null||state == 2005) {
			showDialogOK(_activity, "当前设备未连接，请重新刷卡再试","提示",dialogNums[0],"确定");
			result =  null;
		} else {
			LogUtils.print("device", "event.getPinblock() obtained");
			// The PIN block is returned as a hex dump; the PIN is encrypted with the account
			// number from the last swipe held in SimpleTransferListener.
			result = Dump.getHexDump(event.getPinblock());
		}
		
		return result;
	}
	/**
	* @Description: 获取m15密码加密信息
	* @param password 传入的密码
	 **/
	private String getBule15Password(String password) {
		// Same contract as getAudioPassword but for the Bluetooth tool, and null again means stop.
		if(bluetoothTools == null){
			showToast(this, "请重新连接设备", 3000);
			return null;
		}
		PinInputResult event = null;
		String result;
		// Uses the controller's startPinInputWithoutKeyboard15 variant, with the account number
		// from the last swipe and the typed PIN bytes.
		event = bluetoothTools.getController().startPinInputWithoutKeyboard15(SimpleTransferListener.mSwipResult.getAccount().getAcctNo(), (password).getBytes());
		if (event == null||state == 2005) {
			showDialogOK(_activity, "当前设备未连接，请重新刷卡再试","提示",dialogNums[0],"确定");
			result = null;
		} else {
			LogUtils.print("device", "event.getPinblock() obtained");
			result = Dump.getHexDump(event.getPinblock());
		}
		return result;
	}
	
	/**
	* @Description: MD5加密算法
	* @param s
	* @return 32位十六进制摘要
	* @throws NoSuchAlgorithmException 
	 **/
	private String md5(String s) throws NoSuchAlgorithmException {
        // Null input returns null unchanged. Otherwise the digest is read as a positive BigInteger
        // and printed in base 16, which drops leading zeros.
        if(s!=null){
        	MessageDigest md = MessageDigest.getInstance("MD5");  
            md.update(s.getBytes());  
            BigInteger bigInt = new BigInteger(1, md.digest());  
            s = bigInt.toString(16);  
            // Padding restores the fixed 32-character length: a digest whose first byte is 0x0a
            // prints 31 characters and gets one "0" added.
            while (s.length() < 32) {  
                s = "0" + s;  
            }
        }
        return s;
    }
	/**
	* @Description: 开启刷卡器
	 **/
	private void startSwipeCard() {
		// The waiting prompt is posted before the reader opens, so the cover shows it and a cancel
		// at state 2008 resets the device.
		sendHandler(2008);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						//开启刷卡器读卡功能，使设备处于准备读卡状态
						LogUtils.print("device", "startSwipeCard>>>>>>:");
						// Opens magnetic swipe and IC card reading with CardRule.UN_ALLOW_LOWER
						// and a 60 second timeout. SimpleTransferListener then reports the card
						// result back to this activity through the device-state interface.
						audioTools.getController().OpenCardReader(
								TestTransactionActivity.this,
								new OpenCardType[] { OpenCardType.SWIPER,
										OpenCardType.ICCARD }, CardRule.UN_ALLOW_LOWER,
								"请刷卡或者插入IC卡",
								60L, 
								TimeUnit.SECONDS,
								new SimpleTransferListener(audioTools,
										TestTransactionActivity.this));
					} else if (SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 11||SwipeCardParams.getInstance()
							.getDeviceTypeTag() == 18) {
						//开启刷卡器读卡功能，使设备处于准备读卡状态
						bluetoothTools.getController().OpenCardReader(
								TestTransactionActivity.this,
								new OpenCardType[] { OpenCardType.SWIPER,
										OpenCardType.ICCARD }, CardRule.UN_ALLOW_LOWER,
								"请刷卡或者插入IC卡",
								60L, 
								TimeUnit.SECONDS,
								new SimpleTransferListener(bluetoothTools,
										TestTransactionActivity.this));
					}
					LogUtils.print("device", ">>>>>>>开启读卡器成功:");
				} catch (Exception e) {
					LogUtils.print("device", ">>>>>>>00000000开启读卡器异常e:" + e);
					sendHandler(2009);
				}
			}
		}).start();
	}
	
	
	/**
	 * Closes all device tools before the base teardown so readers are released when the screen
	 * goes away.
	 */
	@Override
	 protected void onDestroy() {
		//关闭机具
		ToolStatic.closeResource3(_activity, i21bTool, keyBluetoohTool, bluetoothTools, audioTools);
		super.onDestroy();
	 }
}
