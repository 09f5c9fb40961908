/*
 * Runs the card-reading step of a card-to-card transfer: it shows the amount, fee and recipient,
 * finds and connects the bound card reader, signs in once per login to get working keys, loads
 * those keys, reads the card, collects the PIN, and then opens ESignatrueActivity. Device tools
 * and worker threads report progress as state codes through sendHandler, which stores them in
 * state and posts them to myHandler, so updateDeviceStateUI always redraws the cover layer on the
 * main thread. The i21 tools (tags 16 and 17) post their own message codes to updateUI, which
 * converts them into the same state codes. Shared data sits in the SwipeCardParams,
 * SwipeCardResult and UserInfo singletons. The factor request runs first from onResume, and its
 * success is what calls findDevice.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.TransferCardtoCard;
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
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * 转账流程中刷卡页面，包括找设备、链接、刷卡、密码校验、电子签名等动作
 */
public class TransAccountSwipeCardActivity extends BaseActivity implements DeviceStateChanged {
	/**
	 * 当前页面实例
	 * */
	public static TransAccountSwipeCardActivity instance;

	/** 页面返回按钮 */
	private ImageView ivback;
	/** 标题 */
	private TextView tv_title;

    private SafeEditView cardPassEd;//银行卡密码输入框
    private TextView amountTitle;//转账金额标题
    private TextView amountContent;//转账金额内容
	private TextView trade_swipecard_clientNameTitle;//手续费标题
	private TextView trade_swipecard_typeTitle;//交易类型标题
	private TextView trade_swipecard_descTitle;//交易说明标题
	private TextView trade_swipecard_clientNameContent_right;//右箭头~~
	private TextView trade_swipecard_clientNameContent;//手续费
	private TextView trade_swipecard_typeContent;//交易类型
	private TextView trade_swipecard_descContent;//交易说明
	private TextView cardNum;//银行卡号
    private TextView swipeAction;//找设备
    private ImageView cardPasswordDelete;//清除密码
    private Button ensureBt;//确定
	private RelativeLayout tradeSwipecardCoverRel;//设备覆盖层
	private TextView tradeSwipecardCoverContent;//设备检测
	private TextView tradeSwipecardCoverButton;//设备取消按钮
	/** 音频设备连接工具  */
	private AudioImpl audioTools;
	/** 蓝牙设备连接工具 */
	private BluetoothImpl bluetoothTools;
	/** i21蓝牙设备连接工具 */
	private I21BluetoohTool i21bTool;
	/** I2星环产品连接工具类 */
	private KeyBoardBlueTool keyBluetoohTool;
	/** 设备信息 */
	private String deviceSN;
	/**标记是否读取过音频卡  */
	private boolean haveM11Success = false;
	/* 未输入卡号标志 */
	public boolean isBankCardNumEmpty = true;
	/* 未输入密码标志  */
	public boolean isBankPassEmpty = true;
	/** 关闭对话框数组下标0.。 */
	private int dialogNums[] = {0,1,2,3,4,5};
	private Context mContext;
	/**
	 * Set to true when the user leaves for the signature page or presses the cover button, so
	 * later device callbacks stop redrawing the cover; findDevice resets it to false, and
	 * getIsCancel exposes it.
	 */
	private boolean isCancel;
	/**
	 * 存储刷卡过程中状态值。。。
	 * */
	private int state;
	/**
	 * onCreate runs before onResume and clears the factor at its end, so the first onResume always
	 * finds the factor empty and requests a new one.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_trade_swipecard);
		SwipeCardParams.getInstance().setSwipeMode(2);
		initView();
		inint();
		//清除因子
		UserInfo.getInstance().setFatore("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The factor is fetched only while it is empty, so coming back to this page after a
		// successful request does not send another request or call findDevice again.
		if(TextUtils.isEmpty(UserInfo.getInstance().getFatore())){
			//联网获取因子
			reqGetFator(0);
		}
	}

	/** 初始化页面控件 */
	private void initView() {
        tv_title = findViewById(R.id.tv_title);
        ivback = findViewById(R.id.iv_back);

        cardPassEd = findViewById(R.id.trade_swipecard_cardpasswordEdittext);
        amountTitle = findViewById(R.id.trade_swipecard_amountTitle);
        amountContent = findViewById(R.id.trade_swipecard_amount);
		trade_swipecard_clientNameTitle = findViewById(R.id.trade_swipecard_clientNameTitle);
		trade_swipecard_typeTitle =findViewById(R.id.trade_swipecard_typeTitle);
		trade_swipecard_descTitle =findViewById(R.id.trade_swipecard_descTitle);
		trade_swipecard_clientNameContent_right = findViewById(R.id.trade_swipecard_clientNameContent_right);
		trade_swipecard_clientNameContent = findViewById(R.id.trade_swipecard_clientNameContent);
		trade_swipecard_typeContent = findViewById(R.id.trade_swipecard_typeContent);
		trade_swipecard_descContent = findViewById(R.id.trade_swipecard_descContent);
		cardNum = findViewById(R.id.trade_swipecard_card);
		cardNum.setHintTextColor(this.getResources().getColor(R.color.text_hint));
        swipeAction = findViewById(R.id.trade_swipecard_swipeAction);
        cardPasswordDelete = findViewById(R.id.trade_swipecard_cardpassworddelete);
        ensureBt = findViewById(R.id.trade_swipecard_nextbt);
		tradeSwipecardCoverRel = findViewById(R.id.trade_swipecard_coverRel);
		tradeSwipecardCoverContent = findViewById(R.id.trade_swipecard_cover_content);
		tradeSwipecardCoverButton = findViewById(R.id.trade_swipecard_cover_button);
	}

	/** 初始化使用控件 */
	private void inint(){
		// The static instance points at the newest page so other classes can reach it, and
		// mContext is the context handed to the i21 tool singletons.
		instance = this;
		mContext = this;
		tv_title.setText(getResources().getString(R.string.trade_swipecard_title));
		amountTitle.setText(getResources().getString(R.string.transfer_amount));
		// The trade amount string in SwipeCardParams is parsed as a double, so it must be numeric
		// before this page opens; getRate parses the same value.
		amountContent.setText(Utils.formatNum(Double.valueOf(SwipeCardParams.getInstance().getTradeAmount())));
		trade_swipecard_clientNameTitle.setText(getResources().getString(R.string.transfer_charge));
		trade_swipecard_typeTitle.setText(getResources().getString(R.string.transfer_type));
		trade_swipecard_descTitle.setText(getResources().getString(R.string.transfer_describe));
		// getRate works out the fee from the same trade amount, so the fee and amount rows always
		// agree.
		trade_swipecard_clientNameContent.setText(getRate());//手续费
	    trade_swipecard_clientNameContent_right.setVisibility(View.VISIBLE);
		trade_swipecard_typeContent.setText(getResources().getString(R.string.transfer_type_value));


		// The recipient card number, split into groups by cardNumDivider, and the recipient name
		// form two lines of the description.
		String contentString = getResources().getString(R.string.transfer_describe_card)+cardNumDivider(TransferCardtoCard.getInstance().getRecCardId())
								+"\n"+getResources().getString(R.string.transfer_describe_name)+TransferCardtoCard.getInstance().getRecName();
		trade_swipecard_descContent.setText(contentString);

        //设置点击事件监听
        swipeAction.setOnClickListener(this);
        ivback.setOnClickListener(this);
        cardPasswordDelete.setOnClickListener(this);
        ensureBt.setOnClickListener(this);
		tradeSwipecardCoverButton.setOnClickListener(this);

        //设置EditText输入监听
        cardPassEd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The delete icon follows whether the field is empty, and isBankPassEmpty feeds
                // changeBtnState, so the next button is enabled only when a card number has been
                // read and a password has been typed.
                if (!TextUtils.isEmpty(s)) {
                    cardPasswordDelete.setVisibility(View.VISIBLE);
                    isBankPassEmpty = false;
                } else {
                    cardPasswordDelete.setVisibility(View.INVISIBLE);
                    isBankPassEmpty = true;
                }
                changeBtnState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		//埋码
		HashMap<String, String> attrs = new HashMap<String, String>();
		// These values are read back from views filled in above, so this block must stay after the
		// setText calls; the "mer_name" key gets the fee text.
		attrs.put("mer_name", trade_swipecard_clientNameContent.getText().toString());
		attrs.put("trans_amt", amountContent.getText().toString());
		attrs.put("trans_type", trade_swipecard_typeContent.getText().toString());
		attrs.put("trans_dis", trade_swipecard_descContent.getText().toString());
		PostbeUtils.sendPostbe("9000035", attrs);

	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
		case R.id.trade_swipecard_cover_button://设备取消按钮
			tradeSwipecardCoverButtonOnclick();
			break;
		case R.id.trade_swipecard_swipeAction://点击找设备！
			findDevice();
			break;
		case R.id.trade_swipecard_cardpassworddelete://清空输入框
			cardPassEd.clear();
			break;
			case R.id.trade_swipecard_nextbt:
				// The button is disabled before any work so a second tap cannot start a second
				// flow. For tag 16 it is enabled again only when the password format check fails.
				ensureBt.setEnabled(false);
				if(SwipeCardParams.getInstance().getDeviceTypeTag()==16){//i21设备先加密密码
					String pwd = cardPassEd.getText1();
					if(!Utils.checkPassFormatation(pwd)) {
						showToast(this, "请输入6位银行卡密码", 3000);
						ensureBt.setEnabled(true);
						break;
					}
					// For tag 16 the typed password is encrypted by the i21 tool, and the flow
					// goes on only when updateUI receives 807, which calls dealWithNextBt, or 808
					// on failure.
					i21bTool.getHidePass(pwd);
					break;
				}
				dealWithNextBt();
				break;
        case R.id.iv_back:
            finish();
            break;
        default:
            break;
        }
	}

	/**
	 * Checks the password for the current device tag and then moves to the signature page. Tags
	 * 10, 16 and 18 check the typed password. Tags 11 and 17 check the password the device
	 * captured in SwipeCardResult. Both early returns skip dialogDismiss.
	 */
	private void dealWithNextBt() {
		//密码校验
		if(SwipeCardParams.getInstance().getDeviceTypeTag()==10
				||SwipeCardParams.getInstance().getDeviceTypeTag()==16
				||SwipeCardParams.getInstance().getDeviceTypeTag()==18){
			if(!Utils.checkPassFormatation(cardPassEd.getText1())){
				showToast(this,"请输入6位银行卡密码",3000);
				return;
			}
		}else if((SwipeCardParams.getInstance().getDeviceTypeTag()==11
				||SwipeCardParams.getInstance().getDeviceTypeTag()==17)
				&&!Utils.checkPassFormatation2(SwipeCardResult.getInstance().getCarPwd(),SwipeCardParams.getInstance().getDeviceTypeTag())){
			// A device-captured password that fails the check closes the cover, cancels the device
			// operation and shows a warning dialog with index 3, which dialogOK gives no extra
			// action.
			tradeSwipecardCoverButtonOnclick();
			showDialogOK(_activity, getString(R.string.warning_cardnopass), "提示", dialogNums[3], "确定");
			return;
		}

		if(SwipeCardParams.getInstance().getDeviceTypeTag()==10 //音频方式，重新获取pinblock
				||SwipeCardParams.getInstance().getDeviceTypeTag() == 18){

			// The tag 18 swipe-success path never sets haveM11Success, so it is forced to true
			// here; otherwise tag 18 would always get the audio-device toast.
			if(SwipeCardParams.getInstance().getDeviceTypeTag() == 18){
				haveM11Success=true;
			}
			if(haveM11Success){

				String encodePwd =null;
				String pwd = cardPassEd.getText1();
				if(SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
					encodePwd = getAudioPassword(pwd);
				}else{
					encodePwd = getBule15Password(pwd);
				}

				// A null PIN block means the tool was missing or the device had dropped; the
				// helper has already shown a message, so the page stays put.
				if(encodePwd==null) return;
				SwipeCardResult.getInstance().setCarPwd(encodePwd);
					isCancel = true;
					accessNextPage(ESignatrueActivity.class, false);
			}else{
				showToast(this,"请连接音频设备并完成刷卡操作",3000);
			}
		}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==11) { //蓝牙方式则直接跳转
			isCancel = true;
			changeCover(false, "", "");
			goIntent(ESignatrueActivity.class);
		}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==16
				 ||SwipeCardParams.getInstance().getDeviceTypeTag()==17){
			//已输入了密码，直接跳转。
			isCancel = true;
			// Tags 16 and 17 already hold an encrypted PIN; the password field is cleared after
			// the page switch so the plain value does not stay on screen.
			SwipeCardParams.getInstance().setSwipecardTradeType(2);
			accessNextPage(ESignatrueActivity.class, false);
			cardPassEd.clear();
		}else{
			showToast(this,"请连接蓝牙设备并完成刷卡流程",3000);
		}
		dialogDismiss();
	}


	/**
	 * Builds a PIN block on the audio reader from the account number of the last swipe, held in
	 * SimpleTransferListener.mSwipResult, and the typed password bytes, and returns it as a hex
	 * dump. It returns null if the tool was never created, if there is no result, or if the last
	 * state was 2005.
	 */
	private String getAudioPassword(String pasword) {
		String pin = null;

		if(audioTools ==null){
			showToast(this,"请重新连接设备",3000);
			return pin;
		}
		PinInputResult event = audioTools.getController().startPinInputWithoutKeyboard(
				SimpleTransferListener.mSwipResult.getAccount().getAcctNo(), pasword.getBytes());
		// State 2005 is the "device not detected" state, so a result from a reader that has
		// already dropped is rejected. Dialog index 1 has no follow-up in dialogOK.
		if(event==null||state==2005){
			showDialogOK(this, "当前设备未连接，请重新刷卡再试", "提示", dialogNums[1], "确定");
			return null;
		}
		pin = Dump.getHexDump(event.getPinblock());
		return pin;
	}

	/**
	 * Same as getAudioPassword but uses the 15 variant of PIN input on the bluetooth controller,
	 * which serves tags 11 and 18.
	 */
	private String getBule15Password(String pasword){
		String pin =null;
		if(bluetoothTools ==null){
			showToast(this,"请重新连接设备",3000);
			return pin;
		}
		PinInputResult event = bluetoothTools.getController().startPinInputWithoutKeyboard15(
				SimpleTransferListener.mSwipResult.getAccount().getAcctNo(), pasword.getBytes());
		// Dialog index 0 makes dialogOK clear the password and card number and disable the next
		// button, so the user has to swipe again.
		if(event==null||state==2005){
			showDialogOK(mContext,"当前设备未连接，请重新刷卡再试", "提示", dialogNums[0], "确定");
			return pin;
		}
		pin = Dump.getHexDump(event.getPinblock());
		return pin;
	}

	/**
	 * 联网获取因子
	 * **/
	private void reqGetFator(int hideD) {
		// Without a network only a toast is shown: no request is sent, so findDevice is never
		// reached until the page resumes with an empty factor.
		if(!NetworkHelper.isNetworkConnect(_activity)){
			showToast(_activity, getString(R.string.err_unconnect), 2000);
		}else{
			// The progress dialog appears only when hideD is 0; every caller here passes 0, and
			// onExchange dismisses it.
			if(hideD==0) dialogRemind("正在发送请求，请稍候", false);
			HttpHelper.httptag = 1;
			String[][] tempStrings = new String[4][2];
			tempStrings[0][0] = "memberId";
			tempStrings[0][1] = UserInfo.getInstance().getMemberId();
			tempStrings[1][0] = "shareSessionId";
			tempStrings[1][1] = HttpHelper.getInstance().getSession();
			tempStrings[2][0] = "tokenId";
			tempStrings[2][1] = HttpHelper.getInstance().getTokenId();
			tempStrings[3][0] = "checkValue";
			// The check value is the SHA-256 of the member id plus a fixed suffix; the reply is
			// handled in onExchange under NetworkNumber.FACTO.
			tempStrings[3][1] = SHA256.SHA256Encrypt(tempStrings[0][1]+"SALT_PLACEHOLDER");

			String resultString = getHttpString(tempStrings);
			sendAsyncHttpRequest(NetworkManager.FACTOR, resultString, "post",
					myHandler,NetworkNumber.FACTO,20000);
		}

	}

	/** 签到，联网获取工作密钥 */
	private void reqSignIn() {

		// With no network the failure goes through the state machine as 2022, so it shows in the
		// cover layer instead of a toast.
		if(!NetworkHelper.isNetworkConnect(this)){
			sendHandler(2022);
		}else{
			//联网
			HttpHelper.httptag = 1;
			String[][] mHttpData = new String[5][2];
			mHttpData[0][0] = "memberId";
			mHttpData[0][1] = UserInfo.getInstance().getMemberId();
			mHttpData[1][0] = "devsId";
			mHttpData[1][1] = deviceSN;
			mHttpData[2][0] = "shareSessionId";
			mHttpData[2][1] = HttpHelper.getInstance().getSession();
			mHttpData[3][0] = "tokenId";
			mHttpData[3][1] = HttpHelper.getInstance().getTokenId();
			mHttpData[4][0] = "checkValue";
			// deviceSN must already be set, either by the 2018 branch or by message 802, because
			// it is sent as devsId and is part of the MD5 check value. If MD5 is unavailable, the
			// checkValue entry stays null and the request is still sent.
			try {
				mHttpData[4][1] = md5(UserInfo.getInstance().getMemberId()+deviceSN+"SALT_PLACEHOLDER");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			String resultString = getHttpString(mHttpData);
			sendAsyncHttpRequest(NetworkManager.SIGNIN, resultString, "post", myHandler,NetworkNumber.SIGNIN,20000);

		}
	}

	/**
	 * For the sign-in request, this releases every device tool through closeResource4 and shows
	 * the server's respDesc, or a generic network message, in the cover layer.
	 */
	@Override
	void requestOtherResult(int netNumber) {
		switch (netNumber) {
		case NetworkNumber.SIGNIN://签到
            ToolStatic.closeResource4(_activity, i21bTool, keyBluetoohTool, bluetoothTools, audioTools);
			changeCover(true, (_jsonData.get("respDesc") == null) ? "网络或系统异常，请重试":_jsonData.get("respDesc"), "确定");
			break;
		default:
			break;
		}
	}
	/** 初始化找设备操作 */
	private  void findDevice() {
		// Without a bound reader serial number, nothing is reset and no device work starts; only
		// dialog index 2 is shown.
		if(TextUtils.isEmpty(SwipeCardParams.getInstance().getBundDeviceSN())){
			showDialogOK(this, "您还没有绑定刷卡器", "提示", dialogNums[2], "确定");
			return;
		}
		// Clears the previous password, card result, card number and flags, so a new attempt never
		// reuses an old card, and sets isCancel to false so state updates redraw the cover again.
		cardPassEd.clear();
		SwipeCardResult.getInstance().clearData();
		cardNum.setText("");
		haveM11Success = false;
		isBankCardNumEmpty = true;
		isCancel = false;
		// Tag 10: if getAudioMachine returns false, dialog index 5 is shown and no controller is
		// created.
		if(SwipeCardParams.getInstance().getDeviceTypeTag()==10){//根据设备类型，绑定不同音频控制器
			if (!getAudioMachine()) {
				showDialogOK(_activity, getString(R.string.warning_audio_unload), "提示", dialogNums[5], "确定");
			} else {
					if (audioTools == null) {
						audioTools = new AudioImpl(TransAccountSwipeCardActivity.this, this);
						audioTools.initController();
					} else {
						// A controller that is still alive skips setup and jumps to state 2003,
						// which calls getDeviceInfo directly.
						if (audioTools.isControllerAlive()) {
							sendHandler(2003);
						} else {
							audioTools.initController();
						}
					}
			}
		}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==11){
			// Tags 11 and 18 share the same logic: a new BluetoothImpl only when none exists,
			// discovery when no device has been chosen, and otherwise a direct controller setup
			// for the chosen device.
			if (bluetoothTools == null) {
				bluetoothTools=new BluetoothImpl(TransAccountSwipeCardActivity.this,R.id.trade_swipecard,this);
			}

			if(TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())){
				bluetoothTools.startDiscovery();
			}else{
				bluetoothTools.initMyController();
			}
		}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==18){
			//1.5版本
			if (bluetoothTools == null) {
				bluetoothTools=new BluetoothImpl(TransAccountSwipeCardActivity.this,R.id.trade_swipecard,this);
			}

			if(TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())){
				bluetoothTools.startDiscovery();
			}else{
				bluetoothTools.initMyController();
			}
		}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==16){
			/*i21b绑定的设置*/
			i21bTool = I21BluetoohTool.getInstance(mContext,updateUI,R.id.trade_swipecard,this);
			//这个是没有点击连接设备按钮之前的，是否已经连接的情况
			if(SwipeCardParams.getInstance().isDeviceConnect){
				// If the i21 device is already connected, message 800 skips searching and linking
				// and goes straight to reading device info. Otherwise the tool searches, or links
				// to the chosen device through 702.
				updateUI.sendEmptyMessage(800);
			}else{
				if(TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())){
					/*没有选择设备，去搜索*/
					i21bTool.stopSearchDevices();
					i21bTool.searchDevices();//去搜索//搜索结束后，判断如果没有选择过设备，直接提示未检测到设备，如果选择了，根据SN去链接
					// State is set and the UI redrawn directly here, without sendHandler, so the
					// "detecting nearby devices" cover appears at once. The tag 17 branch below
					// does not do this.
					state = 2001;
					updateDeviceStateUI();
				}else{
					updateUI.sendEmptyMessage(702);//链接i21b设备
				}
			}
		}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==17){
			/*i21键盘绑定的设置*/
			keyBluetoohTool = KeyBoardBlueTool.getInstance(mContext,updateUI,R.id.trade_swipecard,this);
			//这个是没有点击连接设备按钮之前的，是否已经连接的情况
			if(SwipeCardParams.getInstance().isDeviceConnect){
				// Tag 17 follows the same connect, search or link decisions as tag 16, but through
				// KeyBoardBlueTool.
				updateUI.sendEmptyMessage(800);
			}else{
				if(TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())){
					/*没有选择设备，去搜索*/
					keyBluetoohTool.stopSearchDevices();
					keyBluetoohTool.searchDevices();//去搜索//搜索结束后，判断如果没有选择过设备，直接提示未检测到设备，如果选择了，根据SN去链接
				}else{
					updateUI.sendEmptyMessage(702);
				}
			}
		}
	}

	/**
	 * 修改覆盖层状态
	 * @param visble:true--可见，false--不可见
	 * @param Content:覆盖层提示信息
	 * @param buttonText：按钮文本提示
	 */
	private void changeCover(boolean visble, String Content, String buttonText) {
		// While the cover is visible, back, find, delete, password and next are all disabled.
		// Hiding the cover enables all of them except next, whose state is left to changeBtnState.
		tradeSwipecardCoverRel.setVisibility(visble?View.VISIBLE:View.GONE);
		tradeSwipecardCoverContent.setText(Content);
		ivback.setEnabled(!visble);
		swipeAction.setEnabled(!visble);
        cardPasswordDelete.setEnabled(!visble);
        if(visble){
            ensureBt.setEnabled(false);
        }
		cardPassEd.setEnabled(!visble);
		tradeSwipecardCoverButton.setText(buttonText);
	}

	/**
	 * 更新设备状态handler
	 * @param state刷卡过程状态码
	 * */
	@Override
	public void onDeviceStateChanged(int state) {
		// Device callbacks can come from worker threads, so they are only recorded and posted,
		// never drawn here.
		sendHandler(state);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When the page is destroyed, every tool that may have been created is passed to
		// closeResource3, whether or not it was used.
		ToolStatic.closeResource3(this,i21bTool,keyBluetoohTool,bluetoothTools,audioTools);
	}

	/**
	 * 更新控件状态
	 * */
	private void updateDeviceStateUI() {
		LogUtils.print("","state updateDeviceStateUI>>>>>:"+state);
		// Maps the latest state code to a cover message and, for some codes, to the next step of
		// the flow. After a cancel or a move to the signature page, all states are ignored until
		// findDevice resets isCancel.
		if(isCancel){//点击了 去签名页，或设备覆盖层取消按钮
			return;
		}
		switch (state) {
		// State 2000 shows "not detected" only when no device was chosen; with a chosen device it
		// changes nothing.
		case 2000:
			if(TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect()))
				changeCover(true, "未检测到设备", "确定");
			break;
		case 2001://正在检测周围设备
			changeCover(true, "正在检测周围设备", "取消");
			break;
		case 2002:
			changeCover(true, "正在连接设备", "取消");
			break;
		// Audio and bluetooth readers read their info here. The i21 tools read theirs from
		// updateUI message 800, which also posted 2003.
		case 2003://I21B，I21Key不在此处获取设备信息
			if(SwipeCardParams.getInstance().getDeviceTypeTag()==16
					||SwipeCardParams.getInstance().getDeviceTypeTag()==17) {
				changeCover(true, "正在连接设备","取消");
			}else {
					changeCover(true, "正在连接设备","取消");
					getDeviceInfo();
			}
			break;
		case 2005:
			changeCover(true, "未检测到设备","确定");
			break;
		case 2006:
			changeCover(true, "请求刷卡失败，请重试", "确定");
			break;
		// State 2007 comes from insertWorkkey after the keys are loaded. It marks sign-in as done
		// for this login, so later attempts skip reqSignIn, and then opens the reader.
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
		// State 2010 means the card was read; dealWhenSwipeSuccess decides whether the PIN is
		// typed on the phone or entered on the device.
		case 2010:
			dealWhenSwipeSuccess();

			break;
			// State 2012 goes to the same path as the next button, so dealWithNextBt handles a PIN
			// captured on the device.
			case 2012:
				dealWithNextBt();
				break;
		case 2013:
			changeCover(true, "输密码操作失败，请重试", "确定");
			break;
		case 2014:
			changeCover(true, "用户取消输密码操作", "确定");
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
			// The log shows the old deviceSN; it is then replaced by the serial number
			// getDeviceInfo just stored, which is compared with the user's devsId.
			LogUtils.print("", deviceSN);
			deviceSN = SwipeCardParams.getInstance().getBundDeviceSN();
			// A match marks the device as connected and either signs in, the first time in this
			// login, or starts reading the card right away with the keys already loaded.
			if (deviceSN != null
					&& deviceSN.equals(UserInfo.getInstance().getDevsId())) {
				SwipeCardParams.getInstance().isDeviceConnect = true;
				changeCover(true, "正在请求刷卡", "取消");
				//签到，保证不重复签到
				if (!SwipeCardParams.getInstance().isSignForOneLogin()) {
					reqSignIn();//联网获取工作密钥
				} else {
					startSwipeCard();
				}
			} else {
				// On a mismatch, the audio reader is disconnected. A bluetooth reader also loses
				// its chosen device, discovery receiver and tool object, so the next findDevice
				// builds a new BluetoothImpl and searches again.
				changeCover(true, "该设备与您已绑定的设备不匹配","确定");
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
					audioTools.disconnect();
				} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
						||SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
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
			changeCover(true, "网络未连连接，请连接网络","确定");
			break;
		case 2023:
			changeCover(true, "设备异常，KSN为空", "确定");
			break;
		case 2024:
			changeCover(true, "请在设备上插IC卡", "取消");
			break;
			case 2025:
				changeCover(true, "用户取消交易", "确定");
				break;
			case 2026:
				changeCover(true, "IC卡已插入,请勿拔卡","取消");
				break;
		default:
			break;
		}
	}

	/**
	 * 重置音频设备的方法
	 * */
	private void resetDevice() {
		// The reset runs on a new thread because controller calls can block. Any exception,
		// including one from a tool that was never created, is ignored.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
							audioTools.getController().reset();
					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
							|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
							bluetoothTools.getController().reset();

					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/** 取消当前操作 */
	private void cancelOperation() {
		// Cancels whatever the current controller is doing on a new thread. Tag 17 instead marks
		// one exit and stops its waiting operation; tag 16 does nothing here.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						audioTools.getController().cancelCurrentExecute();
					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
							|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
						bluetoothTools.getController().cancelCurrentExecute();
					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
						/*i21关闭当前可操作界面*/
						keyBluetoohTool.setOnceOut(true);
						keyBluetoohTool.stopWaitOper();
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * 响应设备异常确定取消按钮
	 */
	private void tradeSwipecardCoverButtonOnclick() {
		// isCancel is set before anything else, so state codes that arrive from cancelled work no
		// longer redraw the cover. The switch then reads the last state to pick the cleanup step.
		isCancel = true;
		changeCover(false, "", "");
		cancelOperation();//取消当前正在执行的操作
		//根据当前状态停止搜索或重置设备
		switch (state) {
			// While searching, only the i21 tools stop their search; for tags 11 and 18 discovery
			// is not stopped here.
			case 2001:
				if(SwipeCardParams.getInstance().getDeviceTypeTag()!=11
						&&SwipeCardParams.getInstance().getDeviceTypeTag()!=18){
					if(SwipeCardParams.getInstance().getDeviceTypeTag() == 17){
						keyBluetoohTool.stopSearchDevices();
					}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==16){
						i21bTool.stopSearchDevices();
					}
				}
				break;
			case 2006:
				if(SwipeCardParams.getInstance().getDeviceTypeTag()==10
						||SwipeCardParams.getInstance().getDeviceTypeTag()==11
						||SwipeCardParams.getInstance().getDeviceTypeTag() == 18)
					resetDevice();
				break;
			case 2007:
				if(SwipeCardParams.getInstance().getDeviceTypeTag()==10
						||SwipeCardParams.getInstance().getDeviceTypeTag()==11
						||SwipeCardParams.getInstance().getDeviceTypeTag() == 18)
					resetDevice();
				break;
			case 2008:
				if(SwipeCardParams.getInstance().getDeviceTypeTag()==10
						||SwipeCardParams.getInstance().getDeviceTypeTag()==11
						||SwipeCardParams.getInstance().getDeviceTypeTag() == 18)
				resetDevice();
				break;
			case 2009:
				if(SwipeCardParams.getInstance().getDeviceTypeTag()==10
						||SwipeCardParams.getInstance().getDeviceTypeTag()==11
						||SwipeCardParams.getInstance().getDeviceTypeTag() == 18)
				resetDevice();
				break;
			// In state 2010, tag 11 is waiting for the PIN on the reader, so only that tag resets;
			// the other tags have already left the device step.
			case 2010:
				if (SwipeCardParams.getInstance().getDeviceTypeTag()==11)
					resetDevice();
				break;
			// After a PIN-entry failure, state 2013, the reset runs for every tag, and resetDevice
			// acts only for tags 10, 11 and 18.
			case 2013:
				resetDevice();
				break;
			case 2026:
				if(SwipeCardParams.getInstance().getDeviceTypeTag()==10
						||SwipeCardParams.getInstance().getDeviceTypeTag()==11
						||SwipeCardParams.getInstance().getDeviceTypeTag() == 18)
					resetDevice();
				break;
			default:
				break;
		}

	}

	/**
	* 验密符和电子签名的不同处理
	*/
	private void dealWhenSwipeSuccess() {
		// Tags 11 and 17 wait for the PIN on the device, so the cover stays up and the flow goes
		// on through a later device callback.
		if(SwipeCardParams.getInstance().getDeviceTypeTag()==11
				||SwipeCardParams.getInstance().getDeviceTypeTag() ==17){
			//蓝牙刷卡器与I21键盘在机具上输入密码
			changeCover(true, "刷卡成功，请在机具上输入密码", "取消");
		}else{
			// For tags 10, 16 and 18 the card number is shown and marked as present, the cover is
			// hidden and the password field gets focus. The next button turns on only when the
			// password text changes and calls changeBtnState.
			if(SwipeCardParams.getInstance().getDeviceTypeTag()==10){
				haveM11Success = true;
				cardNum.setText(SwipeCardResult.getInstance().getPayCardId());
				isBankCardNumEmpty = false;
			}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==18){
				 // Tag 18 resets the controller here on the main thread, then waits for the typed
				 // password, which getBule15Password later turns into a PIN block.
				 bluetoothTools.getController().reset();
				cardNum.setText(SwipeCardResult.getInstance().getPayCardId());//更新界面内容
				isBankCardNumEmpty = false;
			}else if(SwipeCardParams.getInstance().getDeviceTypeTag()== 16){
				cardNum.setText(SwipeCardResult.getInstance().getPayCardId());//更新界面内容
				isBankCardNumEmpty = false;
			}
            changeCover(false, "", "");
			getFocusable(cardPassEd);//获取输入焦点
		}
		
	}

	/** 开始刷卡工作 */
	private void startSwipeCard() {
		// State 2008 is posted first, so the "swipe or insert IC card" cover shows before the
		// reader starts on the worker thread.
		sendHandler(2008);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The reader opens for magnetic swipe or IC card with a 60 second limit, and
				// results return through a SimpleTransferListener bound to this activity. Tags 16
				// and 17 never come here; they start through message 803.
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						LogUtils.print("","startSwipeCard>>>>>>:");
				              audioTools.getController().OpenCardReader(TransAccountSwipeCardActivity.this,
				            		  new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.ICCARD },
				            		  CardRule.UN_ALLOW_LOWER, "请刷卡或者插入IC卡", 60, TimeUnit.SECONDS,
				            		  new SimpleTransferListener(audioTools,TransAccountSwipeCardActivity.this));
						
						
					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
							|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
						bluetoothTools.getController().OpenCardReader(TransAccountSwipeCardActivity.this,
				            		  new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.ICCARD },
				            		  CardRule.UN_ALLOW_LOWER, "请刷卡或者插入IC卡", 60, TimeUnit.SECONDS,
				            		  new SimpleTransferListener(bluetoothTools,TransAccountSwipeCardActivity.this));

					}
					LogUtils.print("",">>>>>>>开启读卡器成功:");
				} catch (Exception e) {
					LogUtils.print("",">>>>>>>00000000开启读卡器异常e:"+e);
					e.printStackTrace();
					sendHandler(2009);
				}
			}
		}).start();
	}
	
	/** 下载工作密钥 */
	private void insertWorkkey() {
		// The outer catch only covers starting the thread; failures inside the thread are reported
		// from the inner catch.
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						LogUtils.print("","正在装载工作密钥");
						if (SwipeCardParams.getInstance().getDeviceTypeTag()  == 10) {
							// The device is reconnected if its controller is inactive. The PIN key
							// and the data key from sign-in are then loaded with their check
							// values, all hex-decoded from SwipeCardParams.
							if(!audioTools.getController().isactive())
								audioTools.connectDevice();
							audioTools.getController().updateWorkingKey(WorkingKeyType.PININPUT,
									ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataPin()),
											  ISOUtils.hex2byte(SwipeCardParams.getInstance().getPinkvc()));
							audioTools.getController().updateWorkingKey(WorkingKeyType.DATAENCRYPT,
									ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataTrack()),
									ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkkvc()));
						} else if (SwipeCardParams.getInstance().getDeviceTypeTag()  == 11
								|| SwipeCardParams.getInstance().getDeviceTypeTag()  == 18) {
							if(!bluetoothTools.getController().isactive())
								bluetoothTools.connectDevice();
							bluetoothTools.getController().updateWorkingKey(WorkingKeyType.PININPUT,
									ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataPin()),
											  ISOUtils.hex2byte(SwipeCardParams.getInstance().getPinkvc()));
							bluetoothTools.getController().updateWorkingKey(WorkingKeyType.DATAENCRYPT,
									ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataTrack()),
									ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkkvc()));
						}
						LogUtils.print("","工作密钥装载成功:");
						// Success moves to 2007, which opens the reader; any exception moves to
						// 2006, "request swipe failed".
						sendHandler(2007);//提示请求刷卡值，延迟启动
					} catch (Exception e) {
						sendHandler(2006);
						LogUtils.print("","工作密钥装载失败 e:"+e);
					}
				}
			}).start();
		} catch (Exception e1) {
			sendHandler(2006);
			LogUtils.print("","工作密钥装载失败 e:"+e1);
		}
	}
	
	
	private void getDeviceInfo() {
		// Reads the reader's info on a worker thread and turns its KSN into the serial number used
		// to check that this is the bound device.
		new Thread(new Runnable() {
			DeviceInfo deviceInfo;
			@Override
			public void run() {
				try {
					if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
						if(!audioTools.getController().isactive())
							audioTools.connectDevice();
						deviceInfo = audioTools.getController().getDeviceInfo();
					} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
							|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
						if(!bluetoothTools.getController().isactive())
							bluetoothTools.connectDevice();
						deviceInfo = bluetoothTools.getController().getDeviceInfo();
					}
					// A missing info object or KSN gives 2023, "KSN is empty", and the flow stops
					// there.
					if(null!=deviceInfo&&null!=deviceInfo.getKSN()){
						// The KSN hex string is decoded to bytes and read as text, so the serial
						// number is the text the hex encodes. It is stored as the bound serial
						// number, and 2018 then compares it with the user's devsId.
						deviceSN = new String(ISOUtils.hex2byte(deviceInfo.getKSN()));
						SwipeCardParams.getInstance().setBundDeviceSN(deviceSN);
						LogUtils.print("","sn:"+deviceInfo.getCSN()+";deviceSN"+deviceSN);
						sendHandler(2018);//校验设备是否为已绑定设备
					}else{
                        sendHandler(2023);
					}
				} catch (Exception e) {
					// A NullPointerException, for example from a tool that is gone, ends the
					// thread without any state; other exceptions report 2019, "connection failed".
					if(e instanceof NullPointerException){
						return;
					}
                    sendHandler(2019);
				}
			}
		}).start();
		
	}

	@Override
	public void sendHandler(int nowState) {
		// state is written at once on the caller's thread and again from arg1 when myHandler runs,
		// so a cover-button tap in between still sees the newest code.
		state=nowState;
		myHandler.sendMessage(myHandler.obtainMessage(1001, nowState, 0));
	}

	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
		// The base class parses the response first; the sign-in branch then reads its _jsonData
		// field, and the factor branch reads the jsonData parameter.
		super.onExchange(jsonData, netNumber);
		dialogDismiss();
		switch (netNumber) {
		case NetworkNumber.SIGNIN:
			// A "000" sign-in stores both working keys and their check values. Tags 16 and 17
			// handle 701 synchronously through handleMessage; the other tags load the keys on a
			// worker thread.
			if("000".equals(_jsonData.get("respCode"))){
				SwipeCardParams.getInstance().setSwipeMode(2);
				SwipeCardParams.getInstance().setWorkingkeyDataPin(_jsonData.get("pinKey"));
				SwipeCardParams.getInstance().setWorkingkeyDataTrack(_jsonData.get("packKey"));
				SwipeCardParams.getInstance().setPinkvc(_jsonData.get("pinKeyVerifyCode"));
				SwipeCardParams.getInstance().setWorkkvc(_jsonData.get("packKeyVerifyCode"));
				if(SwipeCardParams.getInstance().getDeviceTypeTag()==16
						||SwipeCardParams.getInstance().getDeviceTypeTag()==17) {
					updateUI.handleMessage(updateUI.obtainMessage(701));//网络返回，更新工作密钥
				}else
					insertWorkkey();
			}else{
				// A failed sign-in releases all device tools, so the user has to press find again
				// to reconnect.
				ToolStatic.closeResource4(_activity, i21bTool, keyBluetoohTool, bluetoothTools, audioTools);
				changeCover(true, (_jsonData.get("respDesc") == null) ? "网络或系统异常，请重试":_jsonData.get("respDesc"), "确定");
			}
			break;
		case NetworkNumber.FACTO:
			// A successful factor starts device discovery on its own; on failure, dialog index 4
			// either retries the request or, on cancel, closes the page.
			if("000".equals(jsonData.get("respCode"))){
				UserInfo.getInstance().setFatore(jsonData.get("factor"));
				findDevice();
			}else {
				showDialogOKCancel(_activity, getString(R.string.factor_request_content), "提示", dialogNums[4], getString(R.string.factor_request_posbtn), getString(R.string.factor_request_navbtn), false);
			}
			break;
		default:
			break;
		}
	}

	private String getRate() {
		// The fee is 0.3% of the amount, limited to between 3 and 15 yuan. For example 500 gives
		// 1.5, shown as "3元"; 2000 gives 6.0, shown as "6.00元"; 10000 gives 30, shown as "15元".
		double rate = 0.003;//手续费率
		double amount = Double.valueOf(SwipeCardParams.getInstance().getTradeAmount())*rate;
		String colsString = null;
		if(amount<=3){
			colsString ="3元";
		}else if(amount>=15){
			colsString="15元";
		}else{
			// The "#.00" pattern always prints two decimals; 1234.5 × 0.003 = 3.7035 is shown as
			// "3.70元".
			DecimalFormat df = new DecimalFormat("#.00");
			colsString = df.format(amount)+"元";
		}
		return colsString;
	}

    /**对话框点击处理事件
     * @param dialogIndex:正在使用的对话框序号
     * */
    @Override
    public void dialogOK(int dialogIndex) {
        // The base handling runs first. Index 0, from the bluetooth PIN failure, clears the inputs
        // and disables next; index 4 asks for the factor again; other indices get only the base
        // handling.
        super.dialogOK(dialogIndex);
        switch (dialogIndex) {
            case 0:
                cardPassEd.clear();
                cardNum.setText("");
                ensureBt.setEnabled(false);
                break;
            case 4:
                reqGetFator(0);
                break;
            default:
                break;
        }
    }

	/**对话框点击处理事件
	 * @param dialogIndex:正在使用的对话框序号
	 * */
	@Override
	public void dialogCancel(int dialogIndex) {
		// Only dialog index 4, the failed factor request, acts on cancel, by closing the page,
		// because without a factor the flow cannot go on.
		switch (dialogIndex) {
			case 4:
				finish();
				break;
			default:
                break;
		}
	}

	/**
	 * Returns isCancel so code outside this class can tell that the user has left or cancelled the
	 * device step.
	 */
	@Override
	public boolean getIsCancel(){
		return isCancel;
	}

	/**
	 * Receives message codes from I21BluetoohTool and KeyBoardBlueTool, which get this handler in
	 * getInstance, and turns them into state codes or direct steps of the i21 flow.
	 */
	@SuppressLint("HandlerLeak")
	public Handler updateUI = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// A failed read only changes the cover text; it does not change state, so the
				// cover button acts on the previous state.
				case -2001:
					LogUtils.print("读卡失败", Thread.currentThread().getName());
					changeCover(true, "重新刷卡或插IC卡", "取消");
					break;
				case 700:
					sendHandler(2002);
					break;
				// Message 701 follows a successful sign-in for tags 16 and 17; the tool loads the
				// keys and replies with 803 or 804.
				case 701:
					/*更新工作密钥*/
					if(SwipeCardParams.getInstance().getDeviceTypeTag()==16){
						i21bTool.updateWorkKey();
					}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==17){
						keyBluetoohTool.updateWorkKey();
					}
					break;
				case 702:
					LogUtils.print("link蓝牙", "isconnected"+SwipeCardParams.getInstance().isDeviceConnect+"---");
					/*链接已选择的设备*/
					if(SwipeCardParams.getInstance().getDeviceTypeTag()==16){
						i21bTool.linkDevice(SwipeCardParams.getInstance().getDeviceToConnect());
					}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==17){
						keyBluetoohTool.linkDevice(SwipeCardParams.getInstance().getDeviceToConnect());
					}
					break;
				case 801:
					LogUtils.print("连接蓝牙", "失败");
					sendHandler(2005);
					break;
				// Once connected, the cover shows "connecting" through 2003 and the tool is asked
				// for its info; success comes back as 802.
				case 800:
					LogUtils.print("连接蓝牙成功", Thread.currentThread().getName());
                    sendHandler(2003);
					if(SwipeCardParams.getInstance().getDeviceTypeTag()==16){
						i21bTool.getDeviceInfo();
					}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==17){
						keyBluetoohTool.getDeviceInfo();
                    }

                    break;
				// The serial number is read from the bound value in SwipeCardParams, and no
				// comparison with the user's devsId is made here, unlike state 2018. Sign-in
				// happens only once per login, and otherwise goes straight to 803.
				case 802:
					LogUtils.print("获取设备信息成功", Thread.currentThread().getName());
				/*去服务器下载工作密钥*/
					deviceSN =SwipeCardParams.getInstance().getBundDeviceSN();
					if(!SwipeCardParams.getInstance().isSignForOneLogin()){
						reqSignIn();//联网获取工作密钥
					}else{
						//下载工作密钥。
						updateUI.sendEmptyMessage(803);
					}
					break;
				// Keys are in place, so sign-in is marked done for this login and the transaction
				// starts with "00" and the trade amount.
				case 803:
					LogUtils.print("更新工作秘钥成功", Thread.currentThread().getName());
					sendHandler(2008);
				    /*工作密钥更新成功 标识*/
                    SwipeCardParams.getInstance().setSignForOneLogin(true);
					/*刷卡*/
					if(SwipeCardParams.getInstance().getDeviceTypeTag()==16){
						i21bTool.startTransaction("00",SwipeCardParams.getInstance().getTradeAmount());
					}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==17){
						keyBluetoohTool.startTransaction("00",SwipeCardParams.getInstance().getTradeAmount());
					}
					break;
				case 804:
					LogUtils.print("更新工作秘钥", "失败");
					sendHandler(2006);
					break;
				//交易降级
				case 809:
					LogUtils.print("交易降级请刷ic卡", Thread.currentThread().getName());
					sendHandler(2024);
                    i21bTool.startTransaction("00",SwipeCardParams.getInstance().getTradeAmount());
					break;
				// Tag 16 goes to 2010 and waits for a typed password. Tag 17 already has the PIN
				// from its keyboard, so the cover is closed and dealWithNextBt runs at once.
				case 805:
					LogUtils.print("刷卡成功", Thread.currentThread().getName());
                    if(SwipeCardParams.getInstance().getDeviceTypeTag()==16){
                        sendHandler(2010);
					}else if(SwipeCardParams.getInstance().getDeviceTypeTag()==17){
                        tradeSwipecardCoverButtonOnclick();
                        /**直接去加密，并跳到签名页面*/
                        dealWithNextBt();
                    }

					break;
				// 807 follows getHidePass from the next button, so dealWithNextBt now sees an
				// encrypted tag 16 PIN.
				case 807:
					LogUtils.print("加密成功", Thread.currentThread().getName());
					dealWithNextBt();
					break;
				// On an encryption failure only a toast is shown; the next button stays disabled
				// from the tap that started it.
				case 808:
					LogUtils.print("加密失败", Thread.currentThread().getName());
					showToast((Activity) mContext,"密码加密失败", 2000);
					break;
				case 810:
					dealWhenSwipeSuccess();
					break;
				case 806:
					LogUtils.print("刷卡", "失败");
					sendHandler(2009);
					break;
				case 996:
					sendHandler(2025);
					break;
				case 999:
					LogUtils.print("命令超时", Thread.currentThread().getName());
					sendHandler(2009);
					break;
				case 997:
					// A serial number mismatch reported by an i21 tool only shows the cover and
					// does not disconnect anything here.
					changeCover(true, "该设备与您已绑定的设备不匹配","确定");
					LogUtils.print("该设备与您已绑定的设备不匹配", Thread.currentThread().getName());
					break;
					case 998:
						LogUtils.print("IC卡以插入,请勿拔卡", Thread.currentThread().getName());
						sendHandler(2026);
						break;
				default:
					break;
			}
		}
	};

	/**
	 * 更新界面UI的
	 */
	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		// Created with the no-argument Handler constructor on the thread that builds the activity,
		// so its messages, and every updateDeviceStateUI call, run on that thread.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				// arg1 carries the state code; it is written to state again because another
				// sendHandler call may have changed it since this message was posted.
				case 1001:
					state = msg.arg1;
					updateDeviceStateUI();
					break;
				// COMMON_FLAG messages carry their text in obj and are shown in the cover with a
				// confirm button.
				case NetworkNumber.COMMON_FLAG:
					changeCover(true, msg.obj + "", "确定");
					break;
				default:
					break;
			}
		}
	};
	/**
	 * 字符串MD5
	 * */
	private String md5(String key) throws NoSuchAlgorithmException {
		// Returns null for a null key; otherwise returns the MD5 of the key's bytes in the default
		// charset, as lowercase hex.
		String keyMD5 = null;
		if (key!=null) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(key.getBytes());
			// BigInteger with sign 1 treats the digest as positive, but it drops leading zeros, so
			// a digest that begins with byte 0x0a gives only 31 characters.
			keyMD5 = new BigInteger(1, md.digest()).toString(16);
			// Zeros are added to the front until the length is 32, the fixed length of a 16-byte
			// MD5 in hex.
			while (keyMD5.length() < 32) {
				keyMD5 = "0"+keyMD5;
			}
		}
		return keyMD5;
	}
	/**
	 * 修改确定按钮状态
	 * */
	private void changeBtnState() {
		// Both flags must be false. isBankCardNumEmpty changes only in findDevice and
		// dealWhenSwipeSuccess, so this runs only when the password text changes.
		if (isBankCardNumEmpty||isBankPassEmpty) {
			ensureBt.setEnabled(false);
		}else {
			ensureBt.setEnabled(true);
		}
	}

}
