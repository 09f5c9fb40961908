/*
 * Runs one bank-card payment: it connects a bound card reader, signs the device in to load working
 * keys, reads the card, collects the PIN and then opens ESignatrueActivity with the trade details.
 * onResume fetches a factor from the server, and a successful reply calls findDevice, which starts
 * a reader-specific connect path chosen by SwipeCardParams.getDeviceTypeTag() (10, 11, 16, 17 or
 * 18). Reader callbacks and worker threads report numeric states through sendHandler, and
 * myHandler turns each state into a cover message or the next step in updateDeviceStateUI. Tags 16
 * and 17 instead use the updateUI handler, driven by message codes in the 700–999 range. All of
 * this shares the mutable fields state, isCancel and haveM11Success, plus the SwipeCardParams and
 * SwipeCardResult singletons.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类说明 ：银行卡卡交易界面
 */
public class TradeSwipeCardActivity extends BaseActivity implements DeviceStateChanged{
    /**
     * Becomes true for tag 10 when dealWhenSwipeSuccess runs, and is forced true for tag 18 in
     * dealWithNextBt. It gates the PIN encryption step for those two tags.
     */
    private boolean haveM11Success ;
    /**
     * While true, updateDeviceStateUI ignores every state change. It is set when the user cancels
     * or the flow leaves for the signature page, and findDevice resets it to false for each new
     * attempt.
     */
    private boolean isCancel;
    /**
     * Holds the bill JSON from the "sdmJson" intent extra. It stays null when that extra is absent
     * or does not parse, and every later branch checks it against null.
     */
    private JSONObject jsonSdmObj;
    public static Activity instance;
    private TextView tv_title, cardNum, amountTitle, amountContent, swipeAction;
    private SafeEditView cardPassEd;
    private TextView trade_swipecard_clientNameContent,trade_swipecard_typeContent,trade_swipecard_descContent;
    private String type;
    private RelativeLayout tradeSwipecardCoverRel;
    private TextView tradeSwipecardCoverContent, tradeSwipecardCoverButton;
    private ImageView ivback, cardPasswordDelete;
    private Button ensureBt;
    private Context mContext;
    private BluetoothImpl bluetoothTools;
    private AudioImpl audioTools;
    private I21BluetoohTool i21bTool;
    private KeyBoardBlueTool keyBluetoohTool;
    private String deviceSN;
    /**
     * Holds the last state code sent through sendHandler. tradeSwipecardCoverButtonOnclick reads
     * it to decide which device step to cancel, and getBule15Password treats 2005 as disconnected.
     */
    private int state;
    /**
     * Each entry equals its own index, so dialogNums[n] is simply the id n passed to the dialogs.
     * dialogOK and dialogCancel switch on these ids.
     */
    private int[] dialogNums = { 0, 1, 2,3,4};

    /**
     * 设备回调消息处理
     */
    @SuppressLint("HandlerLeak")
    public Handler updateUI = new Handler() {
        // Serves tags 16 (I21BluetoohTool) and 17 (KeyBoardBlueTool). Those tools post codes here,
        // and each code either moves the flow forward or forwards a UI state through sendHandler.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case -2001:
                LogUtils.print("读卡失败", Thread.currentThread().getName());
                changeCover(true, "重新刷卡或插IC卡", "取消");
                break;
            // Code 700 only turns into state 2002, which shows the "connecting" cover.
            case 700:
                sendHandler(2002);
                break;
            // Reached after a successful sign-in reply, when onExchange calls this handler
            // directly. It asks the active tool to load the new working keys.
            case 701:
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                    i21bTool.updateWorkKey();
                } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                    keyBluetoohTool.updateWorkKey();
                }
                break;
            // Connects to the remembered device address. findDevice posts this code when the
            // device is not connected but an address is stored.
            case 702:
                LogUtils.print("link蓝牙", "isconnected" + SwipeCardParams.getInstance().isDeviceConnect + "---");
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                    i21bTool.linkDevice(SwipeCardParams.getInstance().getDeviceToConnect());
                } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                    keyBluetoohTool.linkDevice(SwipeCardParams.getInstance().getDeviceToConnect());
                }
                break;
            // On connect, the cover is updated first and then the device is asked for its info,
            // whose success comes back as 802.
            case 800:
                LogUtils.print("连接蓝牙成功", Thread.currentThread().getName());
                sendHandler(2003);
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                    i21bTool.getDeviceInfo();
                } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                    keyBluetoohTool.getDeviceInfo();
                }
                break;
            case 801:
                LogUtils.print("连接蓝牙", "失败");
                sendHandler(2005);
                break;
            // Signs in only once per login. When isSignForOneLogin is already true, the keys are
            // assumed loaded and the flow skips straight to 803.
            case 802:
                LogUtils.print("获取设备信息成功", Thread.currentThread().getName());
                deviceSN = SwipeCardParams.getInstance().getBundDeviceSN();
                if (!SwipeCardParams.getInstance().isSignForOneLogin()) {
                    reqSignIn();
                } else {
                    updateUI.sendEmptyMessage(803);
                }
                break;
            // Code 803 marks the login as signed and starts a transaction of type "00" for the
            // stored amount on whichever tool matches the tag.
            case 803:
                LogUtils.print("TradeSwipeCardActivity更新工作秘钥成功", Thread.currentThread().getName());
                sendHandler(2008);
                SwipeCardParams.getInstance().setSignForOneLogin(true);
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                    i21bTool.startTransaction("00", SwipeCardParams.getInstance().getTradeAmount());
                } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                    keyBluetoohTool.startTransaction("00", SwipeCardParams.getInstance().getTradeAmount());
                }
                break;
            case 804:
                LogUtils.print("更新工作秘钥", "失败");
                sendHandler(2006);
                break;
            // Tag 16 reads the card and then shows it, so the user types the PIN in the app (2010
            // ends up in dealWhenSwipeSuccess). Tag 17 takes the PIN on the device, so the cover
            // is dismissed and the flow goes on to dealWithNextBt at once.
            case 805:
                LogUtils.print("刷卡成功", Thread.currentThread().getName());
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                    sendHandler(2010);
                } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                    tradeSwipecardCoverButtonOnclick();
                    dealWithNextBt();
                }
                break;
            case 806:
                LogUtils.print("刷卡", "失败");
                sendHandler(2009);
                break;
            // Reached after i21bTool.getHidePass, which the next button calls for tag 16.
            case 807:
                LogUtils.print("加密成功", Thread.currentThread().getName());
                dealWithNextBt();
                break;
            case 808:
                LogUtils.print("加密失败", Thread.currentThread().getName());
                // Re-enables the next button when the card number and password fields are both
                // still filled, so the user can try again.
                checkEmpty();
                showToast((Activity) mContext, "密码加密失败", 2000);
                break;
            // Fallback to the chip: only the I21 tool is restarted here, for the same amount.
            case 809:
                LogUtils.print("交易降级请刷ic卡", Thread.currentThread().getName());
                sendHandler(2024);
                i21bTool.startTransaction("00", SwipeCardParams.getInstance().getTradeAmount());
                break;
            case 810:
                dealWhenSwipeSuccess();
                break;
            case 996:
                sendHandler(2025);
                break;
            case 997:
                LogUtils.print("该设备与您已绑定的设备不匹配", Thread.currentThread().getName());
                changeCover(true, "该设备与您已绑定的设备不匹配", "确定");
                break;
            case 998:
                LogUtils.print("IC卡以插入,请勿拔卡", Thread.currentThread().getName());
                sendHandler(2026);
                break;
            case 999:
                LogUtils.print("命令超时", Thread.currentThread().getName());
                sendHandler(2009);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Runs on the main thread and handles two things: server messages with
     * NetworkNumber.COMMON_FLAG, whose text goes on the cover, and state code 1001. For 1001, arg1
     * carries the device state, which is stored in state and then rendered.
     */
    @SuppressLint("HandlerLeak")
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case NetworkNumber.COMMON_FLAG:
                changeCover(true, "" + msg.obj, "确定");
                break;
            case 1001:
                state = msg.arg1;
                updateDeviceStateUI();
                break;
            default:
                break;
            }
        }
    };

    /**
     * The order matters here. sdmJsonParser must run before initView, because initView reads
     * jsonSdmObj and the amount it sets. Clearing the factor afterwards makes onResume always
     * request a new one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	AppApplication.getInstance().addActivity(this);
	setContentView(R.layout.activity_trade_swipecard);
	SwipeCardParams.getInstance().setSwipeMode(2);
	instance = this;
	sdmJsonParser();
	initView();
	UserInfo.getInstance().setFatore("");
    }
    
    @Override
    protected void onResume() {
        // The factor is empty on the first resume, so it is requested then. A successful reply
        // triggers findDevice, so the swipe flow starts without a tap.
        super.onResume();
        if(TextUtils.isEmpty(UserInfo.getInstance().getFatore())){
            reqGetFator(0);
        }
    }
    
    /**
     * On success, the order amount from "ordAmt" becomes the trade amount and the swipe trade type
     * is set to 4. A parse error leaves jsonSdmObj null and the earlier amount in place.
     */
    private void sdmJsonParser() {
        String json = getIntent().getStringExtra("sdmJson");
        if(!TextUtils.isEmpty(json)){
            try {
                jsonSdmObj = new JSONObject(json);
                SwipeCardParams.getInstance().setTradeAmount(jsonSdmObj.getString("ordAmt"));
                SwipeCardParams.getInstance().setSwipecardTradeType(4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * type:water:水费 gas:燃气费 electricity:电费
     */
    private String getType(String type) {
        // Any value other than the three listed types, including an empty string, yields "". That
        // blank then shows as the type and is put into the "desc" extras.
        String result = "";
        if ("water".equals(type)) {
            result = "缴水费";
        } else if ("gas".equals(type)) {
            result = "缴燃气费";
        } else if ("electricity".equals(type)) {
            result = "缴电费";
        }
        return result;
    }
    
    /**
     * Service type code: water 10, gas 30, electricity 20
     */
    private String getServiceType(String type) {
        // As an example, "gas" maps to "30". Any unknown type maps to "", which is passed on as
        // the "serviceType" extra.
        String result = "";
        if ("water".equals(type)) {
            result = "10";
        } else if ("gas".equals(type)) {
            result = "30";
        } else if ("electricity".equals(type)) {
            result = "20";
        }
        return result;
    }

    private void initView() {
	mContext = this;
	tv_title = findViewById(R.id.tv_title);
	ivback = findViewById(R.id.iv_back);
	cardPassEd = findViewById(R.id.trade_swipecard_cardpasswordEdittext);
	amountTitle = findViewById(R.id.trade_swipecard_amountTitle);
	amountContent = findViewById(R.id.trade_swipecard_amount);
	trade_swipecard_clientNameContent = findViewById(R.id.trade_swipecard_clientNameContent);
	trade_swipecard_typeContent = findViewById(R.id.trade_swipecard_typeContent);
	trade_swipecard_descContent = findViewById(R.id.trade_swipecard_descContent);
	cardNum = findViewById(R.id.trade_swipecard_card);
	cardNum.setHintTextColor(getResources().getColor(R.color.text_hint));
	swipeAction = findViewById(R.id.trade_swipecard_swipeAction);
	cardPasswordDelete = findViewById(R.id.trade_swipecard_cardpassworddelete);
	ensureBt = findViewById(R.id.trade_swipecard_nextbt);
	tradeSwipecardCoverRel = findViewById(R.id.trade_swipecard_coverRel);
	tradeSwipecardCoverContent = findViewById(R.id.trade_swipecard_cover_content);
	tradeSwipecardCoverButton = findViewById(R.id.trade_swipecard_cover_button);
	tv_title.setText(getResources().getString(R.string.trade_swipecard_title));
	if(jsonSdmObj!=null){
	    trade_swipecard_clientNameContent.setText(jsonSdmObj.optString("billProjectName"));
	} else {
	    trade_swipecard_clientNameContent.setText(UserInfo.getInstance().getMerchName());
	}
	// Double.valueOf throws on a null or non-numeric amount, so a trade amount must already be set
	// before this screen opens.
	amountContent.setText(Utils.formatNum(Double.valueOf(SwipeCardParams.getInstance().getTradeAmount())));
	// Bill payments describe themselves from the JSON. Other trades rely on the "tradeType" and
	// "tradeDesc" extras given by the caller.
	if(jsonSdmObj!=null){
	    type = getType(jsonSdmObj.optString("type").trim());
	    trade_swipecard_typeContent.setText(type);
	    trade_swipecard_descContent.setText("业务类别 " +type+ "\n缴纳编号  "+jsonSdmObj.optString("billKey"));
	} else {
	    String tradeType = getIntent().getStringExtra("tradeType");
	    trade_swipecard_typeContent.setText(tradeType);
	    trade_swipecard_descContent.setText(getIntent().getStringExtra("tradeDesc"));
	}

	swipeAction.setOnClickListener(this);
	ivback.setOnClickListener(this);
	cardPasswordDelete.setOnClickListener(this);
	ensureBt.setOnClickListener(this);
	tradeSwipecardCoverButton.setOnClickListener(this);
	cardPassEd.addTextChangedListener(new TextWatcher() {
	    // The next button is enabled only when the password is non-empty and the card number, with
	    // whitespace removed, is all digits. For example, "6222 0211" becomes "62220211" and
	    // passes. An empty card number fails, because the pattern needs at least one digit.
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		String cardNo = cardNum.getText().toString().replaceAll("\\s", "");
		if (TextUtils.isEmpty(s)) {
		    cardPasswordDelete.setVisibility(View.INVISIBLE);
		    ensureBt.setEnabled(false);
		} else if (!Pattern.compile("^\\d+$").matcher(cardNo).matches()) {
		    cardPasswordDelete.setVisibility(View.VISIBLE);
		    ensureBt.setEnabled(false);
		} else {
		    cardPasswordDelete.setVisibility(View.VISIBLE);
		    ensureBt.setEnabled(true);
		}
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    public void afterTextChanged(Editable s) {
	    }
	});
	// Reports the merchant, amount, type and description exactly as displayed, under code
	// "9000035".
	HashMap<String, String> map = new HashMap<String, String>();
	map.put("mer_name", trade_swipecard_clientNameContent.getText().toString());
	map.put("trans_amt", amountContent.getText().toString());
	map.put("trans_type", trade_swipecard_typeContent.getText().toString());
	map.put("trans_dis", trade_swipecard_descContent.getText().toString());
	PostbeUtils.sendPostbe("9000035", map);
    }

    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.trade_swipecard_cover_button:
	    tradeSwipecardCoverButtonOnclick();
	    break;
	case R.id.trade_swipecard_swipeAction:
	    findDevice();
	    break;
	case R.id.trade_swipecard_cardpassworddelete:
	    cardPassEd.clear();
	    break;
	case R.id.trade_swipecard_nextbt:
	    // The button is disabled at once to stop double taps. It is enabled again only on a bad
	    // tag-16 password here; otherwise the text watcher, checkEmpty or dialog 0 changes it
	    // later.
	    ensureBt.setEnabled(false);
	    if(SwipeCardParams.getInstance().getDeviceTypeTag()== 16){
		String pwd = cardPassEd.getText1();
		// Tag 16 encrypts the PIN on the reader first, and its success comes back as updateUI code
		// 807, which calls dealWithNextBt.
		if(!Utils.checkPassFormatation(pwd)){
		    showToast(this, "请输入6位银行卡密码", 3000);
		    ensureBt.setEnabled(true);
		} else {
		    i21bTool.getHidePass(pwd);
		}
	    } else {
	        dealWithNextBt();
	    }
	    break;
	case R.id.iv_back:
	    this.finish();
	    break;
	default:
	    break;
	}

    }

    /**
     * Checks the PIN first and then opens ESignatrueActivity, in a way that depends on the tag.
     * Tags 10, 16 and 18 check the typed password. Tags 11 and 17 check the device PIN stored in
     * SwipeCardResult, and on failure they cancel the cover and show dialog 1. Any tag not listed
     * falls through to the final "connect a bluetooth device" toast.
     */
    private void dealWithNextBt() {
        if ((SwipeCardParams.getInstance().getDeviceTypeTag() == 10)
                ||SwipeCardParams.getInstance().getDeviceTypeTag() == 16
                ||SwipeCardParams.getInstance().getDeviceTypeTag() == 18
                ) {
            if (!Utils.checkPassFormatation(cardPassEd.getText1())) {
                showToast(this, "请输入6位银行卡密码", 3000);
                return;
            }
        } else if ((SwipeCardParams.getInstance().getDeviceTypeTag() == 11)||
                (SwipeCardParams.getInstance().getDeviceTypeTag() == 17)) {
            if (!Utils.checkPassFormatation2(
                    SwipeCardResult.getInstance().getCarPwd(),
                    SwipeCardParams.getInstance().getDeviceTypeTag())) {
                tradeSwipecardCoverButtonOnclick();
                showDialogOK(_activity,
                        getString(R.string.warning_cardnopass), "提示",
                        dialogNums[1], "确定");
                return;
            }
        }

        // Tag 11 already holds its PIN block from the device, so it goes straight to the signature
        // page, adding the bill bundle when the bill JSON is present.
        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {
            isCancel = true;
            changeCover(false, "", "");
            Intent intent = new Intent();
            intent.setClass(TradeSwipeCardActivity.this,
                    ESignatrueActivity.class);
            intent.putExtra("payType", type);
            if (jsonSdmObj != null) {
                Bundle b = new Bundle();
                b.putString("billKey", jsonSdmObj.optString("billKey"));
                b.putString("serviceType",
                        getServiceType(jsonSdmObj.optString("type")));
                b.putString("serviceCom", jsonSdmObj.optString("billCityId")
                        + jsonSdmObj.optString("billProjectId"));
                b.putString("billDate", jsonSdmObj.optString("billDate"));
                b.putString("contractNo", jsonSdmObj.optString("contractNo"));
                b.putString("customerName", jsonSdmObj.optString("customerName"));
                b.putString("desc", "业务类别 " + type + "\n缴纳编号  "+jsonSdmObj.optString("billKey"));
                b.putString("merName", jsonSdmObj.optString("billProjectName"));
                intent.putExtra("sdmBundle", b);
            }
            startActivity(intent);
        } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16
                || SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
            // sdmJsonParser runs again so that the bundle reflects the intent extra.
            // REORDER_TO_FRONT brings an existing signature page forward instead of stacking a new
            // one. The password is cleared after the page is launched.
            isCancel = true;
            sdmJsonParser();
            if (jsonSdmObj != null) {
                Intent intent = new Intent();
                intent.setClass(TradeSwipeCardActivity.this,
                        ESignatrueActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("payType", type);
                Bundle b = new Bundle();
                b.putString("billKey", jsonSdmObj.optString("billKey"));
                b.putString("serviceType",
                        getServiceType(jsonSdmObj.optString("type")));
                b.putString("serviceCom", jsonSdmObj.optString("billCityId")
                        + jsonSdmObj.optString("billProjectId"));
                b.putString("billDate", jsonSdmObj.optString("billDate"));
                b.putString("contractNo", jsonSdmObj.optString("contractNo"));
                b.putString("customerName", jsonSdmObj.optString("customerName"));
                b.putString("desc", "业务类别 " + type + "\n缴纳编号   "+jsonSdmObj.optString("billKey"));
                b.putString("merName", jsonSdmObj.optString("billProjectName"));
                intent.putExtra("sdmBundle", b);
                startActivity(intent);
            } else {
                accessNextPage(ESignatrueActivity.class, false);
            }
            cardPassEd.clear();
        } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10||
                   SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
            // Tag 18 has no earlier success flag, so it is treated as swiped. Tag 10 must have
            // reached dealWhenSwipeSuccess, or the audio toast is shown.
            if ( SwipeCardParams.getInstance().getDeviceTypeTag() == 18 ) {
                haveM11Success = true;
            }
            if (haveM11Success) {
                String encodePwd = null;
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
                    encodePwd = getAudioPassword(cardPassEd.getText1());
                } else {
                    encodePwd = getBule15Password(cardPassEd.getText1());
                }
                // A null result means the reader was missing or unusable, and the user stays here.
                // Otherwise the hex PIN block replaces the stored card PIN before the next page
                // opens.
                if (null != encodePwd) {
                    SwipeCardResult.getInstance().setCarPwd(encodePwd);
                    isCancel = true;
                    Intent intent = new Intent();
                    intent.setClass(TradeSwipeCardActivity.this,
                            ESignatrueActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("payType", type);
                    if (jsonSdmObj != null) {
                        Bundle b = new Bundle();
                        b.putString("billKey", jsonSdmObj.optString("billKey"));
                        b.putString("serviceType", getServiceType(jsonSdmObj.optString("type")));
                        b.putString("serviceCom", jsonSdmObj.optString("billCityId")
                                + jsonSdmObj.optString("billProjectId"));
                        b.putString("billDate", jsonSdmObj.optString("billDate"));
                        b.putString("contractNo", jsonSdmObj.optString("contractNo"));
                        b.putString("customerName", jsonSdmObj.optString("customerName"));
                        b.putString("desc", "业务类别 " + type + "\n缴纳编号   "+jsonSdmObj.optString("billKey"));
                        b.putString("merName", jsonSdmObj.optString("billProjectName"));
                        intent.putExtra("sdmBundle", b);
                    }
                    startActivity(intent);
                }
            } else {
                showToast(this, "请连接音频设备并完成刷卡操作", 3000);
            }
        } else {
            showToast(this, "请连接蓝牙设备并完成刷卡流程", 3000);
        }
    }

    /**
     * 音频刷卡器密码输入
     * @param pasword
     */
    private String getAudioPassword(String pasword){
	// Builds the PIN block on the audio reader from the swiped account number and the typed
	// digits. It is returned as a hex dump, or null when no audio reader was created.
	if(audioTools==null){
	    showToast(this, "请重新连接设备", 3000);
	    return null;
	} else {
	    PinInputResult event = audioTools.getController().startPinInputWithoutKeyboard(SimpleTransferListener.mSwipResult.getAccount().getAcctNo(), pasword.getBytes());
	    return Dump.getHexDump(event.getPinblock());
	}
    }

    /**
     * 蓝牙刷卡器密码输入
     * @param pasword
     */
    private String getBule15Password(String pasword) {
        // Same as getAudioPassword, but it uses the 15 variant of PIN input. A null result or a
        // last state of 2005 shows dialog 0 and returns null.
        if (bluetoothTools == null) {
            showToast(this, "请重新连接设备", 3000);
            return null;
        } else {
            PinInputResult event = bluetoothTools.getController().startPinInputWithoutKeyboard15(SimpleTransferListener.mSwipResult.getAccount().getAcctNo(), pasword.getBytes());
            if (null != event && state != 2005) {
                return Dump.getHexDump(event.getPinblock());
            } else {
                showDialogOK(mContext, "当前设备未连接，请重新刷卡再试", "提示", dialogNums[0], "确定");
            }

            return null;
        }
    }

    /**
     * Dialog 0 resets the card and password fields and disables next. Dialog 3 comes from a failed
     * factor request and retries it, with the progress dialog shown.
     */
    public void dialogOK(int dialogIndex) {
        super.dialogOK(dialogIndex);
        switch (dialogIndex) {
        case 0:
            cardPassEd.clear();
            cardNum.setText("");
            ensureBt.setEnabled(false);
            break;
        case 3:
            reqGetFator(0);
            break;
        default:
            break;
        }
    }

    @Override
    public void dialogCancel(int dialogIndex) {
        switch (dialogIndex) {
        case 3:
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * @param hideDialog
     *            0:默认正常 1:隐藏
     */
    private void reqGetFator(int hideDialog) {
        // The request is a 4×2 array of name/value pairs. The checkValue is the SHA-256 of
        // memberId followed by a fixed suffix, and the reply is handled in onExchange as
        // NetworkNumber.FACTO with a 20-second timeout.
        if (!NetworkHelper.isNetworkConnect(_activity)) {
            showToast(_activity, getString(R.string.err_unconnect), 2000);
        } else {
            // Pass any value other than 0 to send the request without showing the "please wait"
            // dialog.
            if (hideDialog == 0) {
                dialogRemind("正在发送请求，请稍候", false);
            }
            HttpHelper.httptag = 1;
            String[][] array = new String[4][2];
            array[0][0] = "memberId";
            array[0][1] = UserInfo.getInstance().getMemberId();
            array[1][0] = "shareSessionId";
            array[1][1] = HttpHelper.getInstance().getSession();
            array[2][0] = "tokenId";
            array[2][1] = HttpHelper.getInstance().getTokenId();
            array[3][0] = "checkValue";
            array[3][1] = SHA256.SHA256Encrypt(array[0][1] + "SALT_PLACEHOLDER");
            String reqStr = getHttpString(array);
            sendAsyncHttpRequest(NetworkManager.FACTOR, reqStr, "post", myHandler, NetworkNumber.FACTO, 20 * 1000);
        }
    }

    private void reqSignIn() {
        // Device sign-in sends memberId, the device SN, the session, the token and an MD5
        // checkValue over memberId, SN and a fixed suffix. Without a network connection, the cover
        // shows state 2022 instead.
        if (NetworkHelper.isNetworkConnect(this)) {
            HttpHelper.httptag = 1;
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
            // If MD5 is not available, the checkValue entry is left null and the request is still
            // sent.
            try {
                array[4][1] = md5(UserInfo.getInstance().getMemberId() + deviceSN + "SALT_PLACEHOLDER");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            String reqStr = getHttpString(array);
            sendAsyncHttpRequest(NetworkManager.SIGNIN, reqStr, "post", myHandler, NetworkNumber.SIGNIN, 20 * 1000);
        } else {
            sendHandler(2022);
        }
    }

    @Override
    void requestOtherResult(int tag) {
        switch (tag) {
        case NetworkNumber.SIGNIN:
            ToolStatic.closeResource4(_activity, i21bTool, keyBluetoohTool, bluetoothTools, audioTools);
            changeCover(true, _jsonData.get("respDesc") == null ? "网络或系统异常，请重试" : _jsonData.get("respDesc"), "确定");
            break;
        default:
            break;
        }
    }

    private void findDevice() {
        // A bound device SN is required, and dialog 2 is shown without one. Otherwise the previous
        // card data, password and card number are cleared, and isCancel is reset so that state
        // updates show again.
        if (TextUtils.isEmpty(SwipeCardParams.getInstance().getBundDeviceSN())) {
            showDialogOK(this, "您还没有绑定刷卡器", "提示", dialogNums[2], "确定");
        } else {
            SwipeCardResult.getInstance().clearData();
            cardPassEd.clear();
            cardNum.setText("");
            isCancel = false;
            // 10: audio reader, 11/18: bluetooth reader, 16: I21 bluetooth, 17: keyboard bluetooth
            if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
                // When no audio device is detected, dialog 4 is shown. The audio tool is created
                // once and reused, and its controller is initialised on each attempt.
                if (!getAudioMachine()) {
                    showDialogOK(_activity, getString(R.string.warning_audio_unload), "提示", dialogNums[4], "确定");
                } else {
                    if (audioTools == null) {
                        audioTools = new AudioImpl(this, this);
                    }
                    audioTools.initController();
                }
            } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11||
                    (SwipeCardParams.getInstance().getDeviceTypeTag() == 18)) {
                if (bluetoothTools == null) {
                    bluetoothTools = new BluetoothImpl(this, R.id.trade_swipecard, this);
                }
                // With a remembered address, the bluetooth controller connects directly. Without
                // one, it scans for devices first.
                if (!TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())) {
                    bluetoothTools.initMyController();
                } else {
                    bluetoothTools.startDiscovery();
                }
            } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                i21bTool = I21BluetoohTool.getInstance(this, updateUI, R.id.trade_swipecard,this);
                // For tags 16 and 17 there are three cases. An existing connection jumps straight
                // to 800, the device-info step. With no remembered address, the tool restarts its
                // search. Otherwise it links with code 702. Only tag 16 also shows the "detecting
                // devices" cover through state 2001.
                if (SwipeCardParams.getInstance().isDeviceConnect) {
                    updateUI.sendEmptyMessage(800);
                } else if (TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())) {
                    i21bTool.stopSearchDevices();
                    i21bTool.searchDevices();
                    state = 2001;
                    updateDeviceStateUI();
                } else {
                    updateUI.sendEmptyMessage(702);
                }
            } else if (SwipeCardParams.getInstance()
                    .getDeviceTypeTag() == 17) {
                keyBluetoohTool = KeyBoardBlueTool.getInstance(this,
                        updateUI, R.id.trade_swipecard, this);
                if (SwipeCardParams.getInstance().isDeviceConnect) {
                    updateUI.sendEmptyMessage(800);
                } else if (TextUtils.isEmpty(
                        SwipeCardParams.getInstance().getDeviceToConnect())) {
                    keyBluetoohTool.stopSearchDevices();
                    keyBluetoohTool.searchDevices();
                } else {
                    updateUI.sendEmptyMessage(702);
                }
            }
        }
    }

    /**
     * Showing the cover disables back, swipe, delete and password input, and always disables next.
     * Hiding it re-enables the others but leaves next unchanged, so the text watcher or checkEmpty
     * must turn it back on.
     */
    private void changeCover(boolean cover, String content, String buttonText) {
	tradeSwipecardCoverRel.setVisibility(cover ? View.VISIBLE : View.GONE);
	tradeSwipecardCoverContent.setText(content);
	ivback.setEnabled(!cover);
	swipeAction.setEnabled(!cover);
	cardPasswordDelete.setEnabled(!cover);
	if(cover){
	    ensureBt.setEnabled(false);
	}
	cardPassEd.setEnabled(!cover);
	tradeSwipecardCoverButton.setText(buttonText);
    }

    /**
     * Readers report their state here, possibly from background threads. Going through sendHandler
     * makes all UI work happen on the main thread.
     */
    public void onDeviceStateChanged(int state) {
	sendHandler(state);
    }

    private void updateDeviceStateUI() {
	LogUtils.print("", "state updateDeviceStateUI>>>>>:" + state);
	// Does nothing once the flow has been cancelled or handed off. A late callback from a reader
	// therefore cannot bring the cover back.
	if (!isCancel) {
	    switch (state) {
	    // State 2000 covers the screen only when no device address is remembered. With an address
	    // stored, a connect attempt is still expected.
	    case 2000:
		if (TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect()))
		    changeCover(true, "未检测到设备", "确定");
		break;
	    case 2001:
		changeCover(true, "正在检测周围设备", "取消");
		break;
	    case 2002:
		changeCover(true, "正在连接设备", "取消");
		break;
	    case 2003:
            // For tags 16 and 17, device info was already requested through updateUI code 800. The
            // other readers fetch their SN here in getDeviceInfo.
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
        // State 2007 means the working keys are loaded (sent by insertWorkkey). The login is then
        // marked as signed, so later swipes skip sign-in.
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
        case 2010:
            dealWhenSwipeSuccess();
            break;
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
            LogUtils.print("", deviceSN);
            deviceSN = SwipeCardParams.getInstance().getBundDeviceSN();
            // The read device must match the one bound to the account
            if (deviceSN != null && deviceSN.equals(UserInfo.getInstance().getDevsId())) {
                SwipeCardParams.getInstance().isDeviceConnect = true;
                changeCover(true, "正在请求刷卡", "取消");
                if (!SwipeCardParams.getInstance().isSignForOneLogin()) {
                    reqSignIn();
                } else {
                    startSwipeCard();
                }
            } else {
                changeCover(true, "该设备与您已绑定的设备不匹配", "确定");
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
                    audioTools.disconnect();
                } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11||
                        (SwipeCardParams.getInstance().getDeviceTypeTag() == 18)) {
                    bluetoothTools.disconnect();
                    SwipeCardParams.getInstance().setDeviceToConnect("");
                    if (bluetoothTools.discoveryReciever != null)
                        unregisterReceiver(bluetoothTools.discoveryReciever);
                   bluetoothTools = null;
                }
            }
            break;
        case 2019:// 连接失败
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
        case 2025:
            changeCover(true, "用户取消交易", "确定");
            break;
        case 2026:
            changeCover(true, "IC卡已插入,请勿拔卡", "取消");
            break;
        default:
            break;
		}
	}
    }

    /**
     * 重置设备
     */
    private void resetDevice() {
	// Resets the reader on a background thread. Any exception, including one from a tool that was
	// never created, is ignored.
	new Thread(new Runnable() {
	    public void run() {
		try {
		    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
			audioTools.getController().reset();
		    } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {
			bluetoothTools.getController().reset();
            } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
                bluetoothTools.getController().reset();
		    }
		} catch (Exception e) {
		}
	    }
	}).start();
    }

    /**
     * Cancel operation
     */
    private void cancelOperation() {
        // Stops the current reader command on a worker thread. Audio and bluetooth readers cancel
        // their controller. The I21 and keyboard tools are flagged with setOnceOut(true) before
        // their wait is stopped. Exceptions are ignored.
        new Thread(new Runnable() {
        	public void run() {
		try {
	            if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
	        		audioTools.getController().cancelCurrentExecute();
	            } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {
	        		bluetoothTools.getController().cancelCurrentExecute();
                } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
                    bluetoothTools.getController().cancelCurrentExecute();
	            } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
	                i21bTool.setOnceOut(true);
	                i21bTool.stopWaitOper();
	            } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
	                keyBluetoohTool.setOnceOut(true);
	                keyBluetoohTool.stopWaitOper();
	            }
		} catch (Exception e) {
		}
	        }
        }).start();
    }

    /**
     * 关闭遮罩并取消当前设备操作
     */
    private void tradeSwipecardCoverButtonOnclick() {
	// isCancel is set first so that states arriving from the cancelled operation no longer redraw
	// the cover. The switch then undoes device work according to the last state.
	isCancel = true;
	changeCover(false, "", "");
	cancelOperation();
	switch (state) {
	// State 2001 means a tag 16 or 17 search is still running, so it is stopped.
	case 2001:
	    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
	        keyBluetoohTool.stopSearchDevices();
	    } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
	        i21bTool.stopSearchDevices();
	    }
	    break;
	case 2006:
	    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10 || SwipeCardParams.getInstance().getDeviceTypeTag() == 11
                || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
		resetDevice();
	    }
	    break;
	case 2007:
	    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10 || SwipeCardParams.getInstance().getDeviceTypeTag() == 11
                || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
		resetDevice();
	    }
	    break;
	case 2008:
	    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10 || SwipeCardParams.getInstance().getDeviceTypeTag() == 11
                || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
		resetDevice();
	    }
	    break;
	case 2009:
	    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10 || SwipeCardParams.getInstance().getDeviceTypeTag() == 11
                || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
		resetDevice();
	    }
	    break;
	// After a successful swipe (2010), only tag 11 is reset. The other readers are still needed to
	// encrypt the PIN.
	case 2010:
	    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11){
		resetDevice();
	    }
	    break;
	case 2013:
	    resetDevice();
	    break;
	case 2026:
	    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10 || SwipeCardParams.getInstance().getDeviceTypeTag() == 11
                || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
		resetDevice();
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * 刷卡成功处理方式
     */
    private void dealWhenSwipeSuccess() {
	// Tags 11 and 17 take the PIN on the reader, so the cover stays with a prompt. The other tags
	// show the card number, hide the cover and focus the password field.
	if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11 
	        || SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
	    changeCover(true, "刷卡成功，请在机具上输入密码", "取消");
	} else {
	    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
	        haveM11Success = true;
	        cardNum.setText(SwipeCardResult.getInstance().getPayCardId());
	    } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
	        // Tag 18 resets its reader before the PIN is typed, while tag 10 sets haveM11Success,
	        // which dealWithNextBt checks later.
	        bluetoothTools.getController().reset();
	        cardNum.setText(SwipeCardResult.getInstance().getPayCardId());
	    } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
	        cardNum.setText(SwipeCardResult.getInstance().getPayCardId());
	    }
	    changeCover(false, "", "");
	    getFocusable(cardPassEd);
	}
    }

    /**
     * 开启刷卡器刷卡
     */
    private void startSwipeCard() {
	// The "swipe or insert" cover is shown first. The reader then opens on a worker thread,
	// accepting a magnetic swipe or an IC card for 60 seconds. Results go to a
	// SimpleTransferListener, and a failure to open reports 2009.
	sendHandler(2008);
	new Thread(new Runnable() {
	    public void run() {
		try {
		    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
			    LogUtils.print("", "startSwipeCard>>>>>>:");
    			audioTools.getController().OpenCardReader(TradeSwipeCardActivity.this, new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.ICCARD }, CardRule.UN_ALLOW_LOWER, "请刷卡或者插入IC卡", 60L, TimeUnit.SECONDS, new SimpleTransferListener(audioTools,TradeSwipeCardActivity.this));
    		} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11||
                (SwipeCardParams.getInstance().getDeviceTypeTag() == 18)) {
			bluetoothTools.getController().OpenCardReader(TradeSwipeCardActivity.this, new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.ICCARD }, CardRule.UN_ALLOW_LOWER, "请刷卡或者插入IC卡", 60L, TimeUnit.SECONDS, new SimpleTransferListener(bluetoothTools,TradeSwipeCardActivity.this));
		    }
		    LogUtils.print("", ">>>>>>>开启读卡器成功:");

		} catch (Exception e) {
		    LogUtils.print("", ">>>>>>>00000000开启读卡器异常e:" + e);
		    e.printStackTrace();
		    sendHandler(2009);
		}
	    }
	}).start();
    }

    /**
     * Load working keys into the reader
     */
    private void insertWorkkey() {
	// Loads the PIN key and the data key, each with its check value, from the hex strings saved at
	// sign-in. The reader is connected first when it is not active. Success reports 2007 and any
	// failure reports 2006.
	try {
	    new Thread(new Runnable() {
		public void run() {
		    try {
			LogUtils.print("", "正在装载工作密钥");
			if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
			    if (!audioTools.getController().isactive()) {
				audioTools.connectDevice();
			    }
			    audioTools.getController().updateWorkingKey(WorkingKeyType.PININPUT, ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataPin()), ISOUtils.hex2byte(SwipeCardParams.getInstance().getPinkvc()));
			    audioTools.getController().updateWorkingKey(WorkingKeyType.DATAENCRYPT, ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataTrack()), ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkkvc()));
			} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11||
                (SwipeCardParams.getInstance().getDeviceTypeTag() == 18)) {
			    if (!bluetoothTools.getController().isactive()) {
				bluetoothTools.connectDevice();
			    }
			    bluetoothTools.getController().updateWorkingKey(WorkingKeyType.PININPUT, ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataPin()), ISOUtils.hex2byte(SwipeCardParams.getInstance().getPinkvc()));
			    bluetoothTools.getController().updateWorkingKey(WorkingKeyType.DATAENCRYPT, ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataTrack()), ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkkvc()));
            }
			LogUtils.print("", "工作密钥装载成功:");
			sendHandler(2007);
		    } catch (Exception e) {
			sendHandler(2006);
			LogUtils.print("", "工作密钥装载失败 e:" + e);
		    }
		}
	    }).start();
	} catch (Exception ex) {
	    // This outer catch only covers a failure to create or start the thread. Errors inside run
	    // are handled by the inner catch.
	    sendHandler(2006);
	    LogUtils.print("", "工作密钥装载失败 e:" + ex);
	}
    }

    /**
     * Obtain the device SN
     */
    private void getDeviceInfo() {
	// The SN is taken from the KSN by decoding each pair of hex digits into one byte, so a
	// 20-digit KSN gives a 10-character SN. It is saved as the bound SN and checked in state 2018.
	// A missing KSN reports 2023, and a NullPointerException is dropped without any state.
	new Thread(new Runnable() {
	    DeviceInfo deviceInfo;
	    public void run() {
		try {
		    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
			     if (!audioTools.getController().isactive()) {
			        audioTools.connectDevice();
			     }
			    deviceInfo = audioTools.getController().getDeviceInfo();
			} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11||
                (SwipeCardParams.getInstance().getDeviceTypeTag() == 18)) {
			     if (!bluetoothTools.getController().isactive()) {
			         bluetoothTools.connectDevice();
			     }
			   deviceInfo = bluetoothTools.getController().getDeviceInfo();
		    }
		    if (deviceInfo != null && deviceInfo.getKSN()!= null) {
			deviceSN = new String(ISOUtils.hex2byte(deviceInfo.getKSN())); 
			LogUtils.print("", "sn:"+ deviceInfo.getCSN()+";deviceSN"+deviceSN);
			SwipeCardParams.getInstance().setBundDeviceSN(deviceSN);
			sendHandler(2018);
		    } else {
			sendHandler(2023);
		    }
		} catch (Exception e) {
		    if (!(e instanceof NullPointerException)) {
			sendHandler(2019);
		    }
		}
	    }
	}).start();
    }

    // State listener callback
    public void sendHandler(int state) {
	// The field is written at once on the caller's thread, so a cancel reads the newest state even
	// before the message is handled. The handler then writes the same value again on the main
	// thread.
	this.state = state;
	myHandler.sendMessage(myHandler.obtainMessage(1001, state, 0));
    }

    public void onExchange(HashMap<String, String> jsonData, int netNumber) {
	// Closes the progress dialog first, so both success and failure replies leave no dialog open.
	super.onExchange(jsonData, netNumber);
	dialogDismiss();
	switch (netNumber) {
	case NetworkNumber.SIGNIN:
	    // A respCode of "000" means success. The PIN and pack keys with their check values are
	    // stored. Tags 16 and 17 load them through updateUI code 701, and the other readers load
	    // them in insertWorkkey.
	    if ("000".equals(_jsonData.get("respCode"))) {
          SwipeCardParams.getInstance().setSwipeMode(2);
		SwipeCardParams.getInstance().setWorkingkeyDataPin(_jsonData.get("pinKey"));
		SwipeCardParams.getInstance().setWorkingkeyDataTrack(_jsonData.get("packKey"));
		SwipeCardParams.getInstance().setPinkvc(_jsonData.get("pinKeyVerifyCode"));
		SwipeCardParams.getInstance().setWorkkvc(_jsonData.get("packKeyVerifyCode"));
		if (SwipeCardParams.getInstance().getDeviceTypeTag() ==  16
		         || SwipeCardParams.getInstance().getDeviceTypeTag() ==  17) {
		    // Calling handleMessage directly runs case 701 right away on this thread. The message
		    // is never queued.
		    updateUI.handleMessage(updateUI.obtainMessage(701));
		} else {
		    insertWorkkey();
		}
	    } else {
		// A sign-in that fails releases every reader tool and shows the server's description, or a
		// generic message when none is given.
		ToolStatic.closeResource4(_activity, i21bTool, keyBluetoohTool, bluetoothTools, audioTools);
		changeCover(true, _jsonData.get("respDesc") == null ? "网络或系统异常，请重试" : _jsonData.get("respDesc"), "确定");
	    }
	    break;
	case NetworkNumber.FACTO:
	    // Once the factor is stored, findDevice runs immediately. If the factor request fails,
	    // dialog 3 offers a retry (dialogOK) or leaving the screen (dialogCancel).
	    if ("000".equals(jsonData.get("respCode"))) {
    		UserInfo.getInstance().setFatore(jsonData.get("factor"));
	    	    findDevice();
	    } else {
		showDialogOKCancel(_activity, getString(R.string.factor_request_content), "提示", dialogNums[3], getString(R.string.factor_request_posbtn), getString(R.string.factor_request_navbtn), false);
	    }
	    break;
	default:
	    break;
	}
    }

    public boolean getIsCancel() {
	return isCancel;
    }

    /**
     * Returns the MD5 hash as 32 lowercase hex digits. BigInteger with signum 1 keeps the value
     * non-negative, and toString(16) drops leading zeros, so zeros are added back. For example, a
     * digest whose first byte is 0x0a gives 31 digits and gets one "0" prepended. A null input is
     * returned unchanged.
     */
    private String md5(String plainText) throws NoSuchAlgorithmException {
	String hashText = plainText;
	if (plainText != null) {
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    md.update(plainText.getBytes());
	    BigInteger hash = new BigInteger(1, md.digest());
	    hashText = hash.toString(16);
	    while (hashText.length() < 32) {
	        hashText = "0" + hashText;
	    }
	}
	return hashText;
    }
    
    private void checkEmpty(){
	if(!TextUtils.isEmpty(cardNum.getText())&&!TextUtils.isEmpty(cardPassEd.getText1())){
	    ensureBt.setEnabled(true);
	}
    }

	@Override
	protected void onDestroy() {
		// The reader tools are released before the base class is destroyed, while mContext still
		// refers to this activity.
		ToolStatic.closeResource3(mContext,i21bTool,keyBluetoohTool,bluetoothTools, audioTools);
		super.onDestroy();
	}
}
