/*
 * Runs a bank-card balance enquiry screen. It connects to the user's bound card reader, signs in
 * once per login to get working keys, reads a card, takes or encrypts the PIN, then posts the card
 * data and opens the result screen. Device tools, worker threads and UI code all report progress
 * as integer states through sendHandler, which posts message 1001 to UpdateUiHandle; on the main
 * thread that message becomes a call to updateDeviceStateUI, which redraws a cover overlay. Reader
 * callbacks arrive as other message codes in the same handler switch. The steps must run in this
 * order: fetch the factor (onResume, onExchange FACTO), findDevice, connect, read the serial, sign
 * in if needed, load keys, swipe, PIN, then reqCardBalance. The shared isCancel flag, set by
 * cancel, back and Next, makes later state redraws do nothing.
 */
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrelia.android.supay.R;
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
import com.selrelia.android.supay.utils.MD5Hash;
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

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class BalanceEnquiryActivity extends BaseActivity implements DeviceStateChanged {
    private SafeEditView edtPwd;// 密码输入
    private Button btnNext;// 下一步按钮
    private TextView tvCard;// 卡号视图
    private TextView tvSwipe;// 刷卡
    private TextView tvDialog;//弹出的文字提示
    private RelativeLayout rlCover;//蒙版布局
    private TextView tvCancelBtn;//取消按钮
    private ImageView ivDelete;//密码删除
    /**
     * Dialog ids passed to showDialogOK and showDialogOKCancel; each entry equals its index.
     * dialogOK acts on 1 (clear fields) and 4 (refetch factor), and dialogCancel finishes the
     * screen on 4.
     */
    private int[] dialogNums = new int[]{0, 1, 2, 3, 4, 5};
    /**
     * Last state given to sendHandler. It is written at once on the caller's thread and again on
     * the main thread from message 1001, so tradeSwipecardCoverButtonOnclick and getBule15Password
     * can branch on the latest step.
     */
    private int state;//设备状态
    /**
     * Reader serial used in the sign-in request and its MD5 check value. It is filled from the
     * device info KSN or from SwipeCardParams.
     */
    private String deviceSN;//设备序列号
    /**
     * Set false only by findDevice; set true by the cover button, back and Next. While it is true,
     * updateDeviceStateUI ignores every state, and message 803 closes the reader tools instead of
     * starting a transaction.
     */
    private boolean isCancel;//是否取消，true为用户点击了取消按钮
    /**
     * Gates phone-side PIN encryption in dealWithNextBt. It is set after a successful swipe on tag
     * 10, and unconditionally for tag 18 when Next is handled.
     */
    private boolean haveM11Success;
    /**
     * Created in onCreate before initViews, so every path that posts or handles messages finds it
     * non-null.
     */
    private UpdateUiHandle updateUI;         //更新界面的Handler
    /**
     * The four device tools are created lazily in findDevice and may still be null. onDestroy and
     * ToolStatic close them together.
     */
    private BluetoothImpl bluetoothTools;//蓝牙工具
    private AudioImpl audioTools;//音频工具
    private I21BluetoohTool i21bTool;//i21蓝牙工具
    private KeyBoardBlueTool keyBluetoohTool;//keyBoard蓝牙工具

    /**
     * Turns device and network callbacks into UI updates on the thread that built it, which is the
     * main thread in onCreate. It holds the activity only weakly, so queued messages do not keep a
     * finished screen alive; messages that arrive after the activity is collected are dropped.
     */
    static class UpdateUiHandle extends Handler {
        private WeakReference<BalanceEnquiryActivity> mOuter;

        public UpdateUiHandle(BalanceEnquiryActivity activity) {
            mOuter = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null referent means the activity is gone and the message is ignored.
            BalanceEnquiryActivity outer = mOuter.get();
            if (outer != null) {
                switch (msg.what) {
                    case -2001:
                        LogUtils.print("读卡失败", Thread.currentThread().getName());
                        outer.changeCover(true, "重新刷卡或插IC卡", "取消");
                        break;
                    // A connecting event from a reader tool becomes state 2002, the "connecting"
                    // cover.
                    case 700:
                        outer.sendHandler(2002);
                        break;
                    // Only the I21 (16) and keyboard (17) tools load working keys themselves.
                    // Other tags take no action on this message.
                    case 701://更新工作秘钥 的 Handler
                        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                            outer.i21bTool.updateWorkKey();
                        } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                            outer.keyBluetoohTool.updateWorkKey();
                        }
                        break;
                    // Connects to the device address kept in SwipeCardParams from an earlier
                    // search; findDevice posts this when that address is non-empty.
                    case 702:
                        LogUtils.print("link蓝牙", "isconnected" + SwipeCardParams.getInstance().isDeviceConnect + "---");
                        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                            outer.i21bTool.linkDevice(SwipeCardParams.getInstance().getDeviceToConnect());
                        } else if (SwipeCardParams.
                                getInstance().getDeviceTypeTag() == 17) {
                            outer.keyBluetoohTool.linkDevice(SwipeCardParams.getInstance().getDeviceToConnect());
                        }
                        break;
                    // State 2003 only redraws the cover for tags 16 and 17, because
                    // updateDeviceStateUI calls getDeviceInfo only for other tags. That is why the
                    // tool's own getDeviceInfo is called here.
                    case 800://连接蓝牙成功success
                        LogUtils.print("连接蓝牙成功", Thread.currentThread().getName());
                        outer.sendHandler(2003);
                        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                            outer.i21bTool.getDeviceInfo();
                        } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                            outer.keyBluetoohTool.getDeviceInfo();
                        }
                        break;
                    case 801://连接蓝牙失败
                        LogUtils.print("连接蓝牙", "失败");
                        outer.sendHandler(2005);
                        break;
                    // With the serial known, a first swipe this login goes through reqSignIn.
                    // Otherwise the code jumps straight to 803, as if the keys had just been
                    // loaded.
                    case 802://获取设备序列号
                        LogUtils.print("获取设备信息成功", Thread.currentThread().getName());
                        //获取sn
                        outer.deviceSN = SwipeCardParams.getInstance().getBundDeviceSN();
                        if (!SwipeCardParams.getInstance().isSignForOneLogin()) {//如果未签到,则签到
                            outer.reqSignIn();
                        } else {
                            outer.updateUI.sendEmptyMessage(803);//已签到，且以下载过秘钥，直接刷卡
                        }
                        break;
                    // Marks the login as signed in so later swipes skip key download. The 2008
                    // cover sent first is ignored by updateDeviceStateUI when isCancel is set, so
                    // a cancelled flow only releases the reader tools.
                    case 803:
                        LogUtils.print("更新工作秘钥成功", Thread.currentThread().getName());
                        outer.sendHandler(2008);
                        SwipeCardParams.getInstance().setSignForOneLogin(true);
                        //隐藏遮罩并取消查询请求的结果
                        if (outer.isCancel) {
                            outer.changeCover(false, "", "");
                            ToolStatic.closeResource4(outer._activity,outer.i21bTool,outer.keyBluetoohTool,outer.bluetoothTools,outer.audioTools);
                        } else {

                            if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                                outer.i21bTool.startTransaction("31", "0.00");
                            } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                                outer.keyBluetoohTool.startTransaction("31", "0.00");

                            }
                        }
                        break;
                    case 804://更新工作秘钥失败
                        LogUtils.print("更新工作秘钥", "失败");
                        outer.sendHandler(2006);
                        break;
                    // For I21, state 2010 leads to dealWhenSwipeSuccess and the phone PIN field.
                    // The keyboard takes the PIN on the reader, so the cover is dismissed, the
                    // reader cancelled, and dealWithNextBt posts the request at once.
                    case 805://刷卡成功
                        LogUtils.print("刷卡成功", Thread.currentThread().getName());
                        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                            outer.sendHandler(2010);//刷卡成功
                        } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                            outer.tradeSwipecardCoverButtonOnclick();
                            outer.dealWithNextBt();
                        }
                        break;
                    // Swipe errors and command timeouts (999) share state 2009, the retry cover.
                    case 806://刷卡异常
                        LogUtils.print("刷卡", "失败");
                        outer.sendHandler(2009);
                        break;
                    // This is the path that posts the enquiry for tag 16; dealWithNextBt only
                    // hands the PIN to i21bTool.
                    case 807://加密成功，发送请求
                        LogUtils.print("加密成功", Thread.currentThread().getName());
                        outer.reqCardBalance();
                        break;
                    case 808://加密失败
                        LogUtils.print("加密失败", Thread.currentThread().getName());
                        outer.showToast(outer._activity, "密码加密失败", 2000);
                        break;
                    // Fallback prompt to insert an IC card. It always restarts the transaction on
                    // i21bTool, with the same code and amount as 803.
                    case 809:
                        LogUtils.print("交易降级请刷ic卡", Thread.currentThread().getName());
                        outer.sendHandler(2024);
                        outer.i21bTool.startTransaction("31", "0.00");
                        break;
                    case 810://i21刷卡成功
                        outer.dealWhenSwipeSuccess();
                        break;
                    // Generic network message: the progress dialog is closed and the message
                    // object, if any, is shown as a toast.
                    case NetworkNumber.COMMON_FLAG:
                        outer.dialogDismiss();
                        if (msg.obj != null) {
                            outer.showToast(msg.obj.toString());
                        }
                        break;
                    case 996://取消操作
                        outer.sendHandler(2025);
                        break;
                    case 997://该设备与您已绑定的设备不匹配
                        LogUtils.print("该设备与您已绑定的设备不匹配", Thread.currentThread().getName());
                        outer.changeCover(true, "该设备与您已绑定的设备不匹配", "确定");
                        break;
                    case 998://IC卡以插入,请勿拔卡
                        LogUtils.print("IC卡以插入,请勿拔卡", Thread.currentThread().getName());
                        outer.sendHandler(2026);
                        break;
                    case 999://命令超时
                        LogUtils.print("命令超时", Thread.currentThread().getName());
                        outer.sendHandler(2009);
                        break;
                    // The only path from sendHandler into the UI. arg1 carries the state, which is
                    // copied back into state before the redraw.
                    case 1001://处理设备状态改变的响应
                        outer.state = msg.arg1;
                        outer.updateDeviceStateUI();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_enquiry);
        SwipeCardParams.getInstance().setSwipeMode(0);
        updateUI = new UpdateUiHandle(this);
        initViews();
        UserInfo.getInstance().setFatore("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        //打开界面响应
        PostbeUtils.sendPostbe("3000004", null);
        //请求因子
        if (TextUtils.isEmpty(UserInfo.getInstance().getFatore())) {//如果没有因子,则请求因子
            this.reqGetFator(0);
        }
    }

    /**
     * 请求因子
     *
     * @param dialogTag 为0时显示等待框
     */
    private void reqGetFator(int dialogTag) {
        if (!NetworkHelper.isNetworkConnect(_activity)) {
            showToast(_activity, getString(R.string.err_unconnect), 2000);
            return;
        }
        if (dialogTag == 0) {
            dialogRemind("正在发送请求，请稍候", false);
        }
        HttpHelper.httptag = 1;
        String[][] ydata = new String[4][2];
        ydata[0][0] = "memberId";
        ydata[0][1] = UserInfo.getInstance().getMemberId();
        ydata[1][0] = "shareSessionId";
        ydata[1][1] = HttpHelper.getInstance().getSession();
        ydata[2][0] = "tokenId";
        ydata[2][1] = HttpHelper.getInstance().getTokenId();
        ydata[3][0] = "checkValue";
        // The check value is SHA-256 of memberId followed by a fixed suffix. A null memberId adds
        // the text "null" through Java string concatenation.
        ydata[3][1] = SHA256.SHA256Encrypt(ydata[0][1] + "SELRELIA");
        String reqStr = getHttpString(ydata);
        // The reply reaches onExchange under NetworkNumber.FACTO.
        sendAsyncHttpRequest(NetworkManager.FACTOR, reqStr, "post", updateUI, NetworkNumber.FACTO, 20000);
    }

    /**
     * 更新设备状态
     */
    private void updateDeviceStateUI() {
        LogUtils.print("", "state updateDeviceStateUI>>>>>:" + state);
        if (isCancel) {//取消
            return;
        }
        switch (state) {
            // Shows "no device" only when no discovered device address is stored; otherwise the
            // state leaves the UI unchanged.
            case 2000:
                if (TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())) {
                    changeCover(true, "未检测到设备", "确定");
                }
                break;
            case 2001:
                changeCover(true, "正在检测周围设备", "取消");
                break;
            case 2002:
                changeCover(true, "正在连接设备", "取消");
                break;
            // Both branches show the same cover. Only tags other than 16 and 17 read the serial
            // here, on a worker thread; those two do it from message 800.
            case 2003://获取设备信息
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16
                        || SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                    changeCover(true, "正在连接设备", "取消");
                } else {
                    changeCover(true, "正在连接设备", "取消");
                    //获取设备序列号
                    getDeviceInfo();
                }
                break;
            case 2004:
                changeCover(true, "设备已断开连接", "确定");
                break;
            case 2005://未检测到设备
                changeCover(true, "未检测到设备", "确定");
                break;
            case 2006:
                changeCover(true, "请求刷卡失败，请重试", "确定");
                break;
            // Reached after insertWorkkey loads the keys. It marks the login as signed in and
            // starts reading the card.
            case 2007://工作秘钥装载成功，开始刷卡
                SwipeCardParams.getInstance().setSignForOneLogin(true);
                startSwipeCard();
                break;
            case 2008://等待刷卡
                changeCover(true, "请在设备上刷卡或插IC卡", "取消");
                break;
            case 2009://刷卡失败
                changeCover(true, "请求刷卡失败，请重试", "确定");
                break;
            case 2010://刷卡成功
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
            // The serial read from the reader must equal the devsId bound to the user. On a match
            // the device counts as connected and the flow signs in or swipes. On a mismatch the
            // reader is disconnected; for Bluetooth the stored address is cleared, the discovery
            // receiver unregistered and the tool dropped, so the next findDevice builds a new one
            // and searches again.
            case 2018:
                LogUtils.print("", deviceSN);
                deviceSN = SwipeCardParams.getInstance().getBundDeviceSN();
                if (deviceSN != null && deviceSN.equals(UserInfo.getInstance().getDevsId())) {
                    SwipeCardParams.getInstance().isDeviceConnect = true;//设备连接成功
                    changeCover(true, "正在请求刷卡", "取消");
                    if (!SwipeCardParams.getInstance().isSignForOneLogin()) {//如果未签到,则签到
                        reqSignIn();
                    } else {
                        startSwipeCard();//已签到，且以下载过秘钥，直接刷卡
                    }
                } else {//该设备与您已绑定的设备不匹配
                    changeCover(true, "该设备与您已绑定的设备不匹配", "确定");
                    if (SwipeCardParams.getInstance().
                            getDeviceTypeTag() == 10) {
                        audioTools.disconnect();
                    } else if (SwipeCardParams.getInstance().getDeviceTypeTag()
                            == 11
                            || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
                        bluetoothTools.disconnect();
                        SwipeCardParams.getInstance().setDeviceToConnect("");
                        if (null != bluetoothTools.discoveryReciever) {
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
            case 2021://取消交易
                changeCover(true, "刷卡流程已取消", "确定");
                break;
            case 2022://网络未连接
                changeCover(true, "网络未连连接，请连接网络", "确定");
                break;
            case 2023://获取KSN为空
                changeCover(true, "设备异常，KSN为空", "确定");
                break;
            case 2024://交易降级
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

    /**
     * 刷卡成功的处理
     */
    private void dealWhenSwipeSuccess() {
        if (SwipeCardParams.getInstance().getDeviceTypeTag()
                == 11
                || SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {//在机具上输入密码
            changeCover(true, "刷卡成功，请在机具上输入密码", "取消");
            return;
        }
        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
            // Lets dealWithNextBt encrypt the phone PIN with the audio reader; without it, Next
            // only shows a toast.
            haveM11Success = true;
            tvCard.setText(cardNumDivider(SwipeCardResult.getInstance().getPayCardId()));
        } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
            // After a tag 18 swipe, the controller is reset before the PIN is encrypted on it.
            bluetoothTools.getController().reset();
            tvCard.setText(cardNumDivider(SwipeCardResult.getInstance().getPayCardId()));
        } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
            tvCard.setText(cardNumDivider(SwipeCardResult.getInstance().getPayCardId()));
        }
        changeCover(false, "", "");
        getFocusable(edtPwd);
    }

    /**
     * 签到（秘钥下载）
     */
    private void reqSignIn() {
        if (NetworkHelper.isNetworkConnect(this)) {
            HttpHelper.httptag = 1;
            MD5Hash md5 = new MD5Hash();
            String ydata[][] = new String[5][2];
            ydata[0][0] = "memberId";
            ydata[0][1] = UserInfo.getInstance().getMemberId();
            ydata[1][0] = "devsId";
            ydata[1][1] = deviceSN;
            ydata[2][0] = "shareSessionId";
            ydata[2][1] = HttpHelper.getInstance().getSession();
            ydata[3][0] = "tokenId";
            ydata[3][1] = HttpHelper.getInstance().getTokenId();
            ydata[4][0] = "checkValue";
            ydata[4][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + deviceSN + "SELRELIA");
            String reqStr = getHttpString(ydata);
            LogUtils.print("Test reqSignIn", UserInfo.getInstance().getMemberId() + deviceSN);
            sendAsyncHttpRequest(NetworkManager.SIGNIN, reqStr, "post", updateUI, NetworkNumber.SIGNIN, 20000);
        } else {
            sendHandler(2022);
        }
    }

    @Override
    void requestOtherResult(int netNumber) {
        //网络出现错误的情况
        switch (netNumber) {
            case NetworkNumber.SIGNIN://签到（下载秘钥）
                ToolStatic.closeResource4(_activity, i21bTool, keyBluetoohTool, bluetoothTools, audioTools);
                changeCover(true, _jsonData.get("respDesc") == null ? "网络或系统异常，请重试" : _jsonData.get("respDesc"), "确定");
                break;
            default:
                break;
        }
    }

    @Override
    public void sendHandler(int state) {
        this.state = state;
        updateUI.sendMessage(updateUI.obtainMessage(1001, state, 0));
    }

    /**
     * 开始刷卡流程
     */
    private void startSwipeCard() {
        sendHandler(2008);
        //开启一个线程读取刷卡数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (SwipeCardParams.getInstance().getDeviceTypeTag()
                            == 10) {//如果是用音频
                        // Accepts magnetic stripe and IC card. SimpleTransferListener receives the
                        // read result and reports through this activity's DeviceStateChanged
                        // methods.
                        audioTools.getController().OpenCardReader(BalanceEnquiryActivity.this,
                                new OpenCardType[]{OpenCardType.SWIPER, OpenCardType.ICCARD},
                                CardRule.UN_ALLOW_LOWER, "请刷卡或者插入IC卡", 60L, TimeUnit.SECONDS, new SimpleTransferListener(audioTools, BalanceEnquiryActivity.this));
                    } else if (SwipeCardParams.getInstance().getDeviceTypeTag()
                            == 11
                            || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {//如果是用蓝牙，刷卡
                        bluetoothTools.getController().OpenCardReader(BalanceEnquiryActivity.this,
                                new OpenCardType[]{OpenCardType.SWIPER, OpenCardType.ICCARD},
                                CardRule.UN_ALLOW_LOWER, "请刷卡或者插入IC卡", 60L, TimeUnit.SECONDS, new SimpleTransferListener(bluetoothTools, BalanceEnquiryActivity.this));
                    }
                    // I21 and keyboard tools start their own transaction with code "31" and amount
                    // "0.00", the same values used by messages 803 and 809.
                    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                        i21bTool.startTransaction("31", "0.00");
                    } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                        keyBluetoohTool.startTransaction("31", "0.00");
                    }
                    LogUtils.print("BalanceEnquiryActivity", ">>>>>>>开启读卡器成功:");
                } catch (Exception e) {
                    LogUtils.print("BalanceEnquiryActivity", "开启读卡器异常e:" + e);
                    e.printStackTrace();
                    sendHandler(2009);//刷卡失败
                }
            }
        }).start();
    }

    /**
     * 获取设备信息
     */
    private void getDeviceInfo() {
        new Thread(new Runnable() {
            DeviceInfo deviceInfo;

            @Override
            public void run() {
                try {
                    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {//如果是用音频
                        if (!audioTools.getController().isactive()) {
                            audioTools.connectDevice();
                        }
                        deviceInfo = audioTools.getController().getDeviceInfo();
                    } else if (SwipeCardParams.getInstance().
                            getDeviceTypeTag() == 11
                            || SwipeCardParams.getInstance().
                            getDeviceTypeTag() == 18) {//如果是用蓝牙
                        if (!bluetoothTools.getController().isactive()) {//再次连接
                            bluetoothTools.connectDevice();
                        }
                        deviceInfo = bluetoothTools.getController().getDeviceInfo();
                    }
                    if (deviceInfo != null && deviceInfo.getKSN() != null) {
                        // The KSN is a hex string. Its decoded bytes, turned into a String, become
                        // the serial that state 2018 compares with the user's bound devsId.
                        deviceSN = new String(ISOUtils.hex2byte(deviceInfo.getKSN()));
                        LogUtils.print("BalanceEnquiryActivity", "sn:" + deviceInfo.getCSN());
                        SwipeCardParams.getInstance().setBundDeviceSN(deviceSN);
                        sendHandler(2018);
                    } else {
                        sendHandler(2023);
                    }
                } catch (Exception ex) {
                    // Any exception other than a NullPointerException reports the connection
                    // failure state 2019; a NullPointerException sends no state.
                    if (!(ex instanceof NullPointerException)) {
                        sendHandler(2019);
                    }
                }
            }
        }).start();
    }

    /**
     * 显示或隐藏遮罩并设置提示语
     *
     * @param isVisibility true visibility false gone
     * @param Content      提示语
     * @param buttonText   按钮文字
     */
    private void changeCover(boolean isVisibility, String Content, String buttonText) {
        rlCover.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        tvDialog.setText(Content);
        tvSwipe.setEnabled(!isVisibility);
        edtPwd.setEnabled(!isVisibility);
        tvCancelBtn.setText(buttonText);
    }

    /**
     * 取消刷卡流程
     */
    private void cancelOperation() {
        //开启一个线程取消刷卡所有操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {//如果是用音频
                        audioTools.getController().cancelCurrentExecute();
                    } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {//如果是用蓝牙
                        bluetoothTools.getController().cancelCurrentExecute();
                    } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {//如果是用蓝牙
                        bluetoothTools.getController().cancelCurrentExecute();
                    } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {//I21
                        i21bTool.setOnceOut(true);
                        i21bTool.stopWaitOper();
                    } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {//keyboard
                        keyBluetoohTool.setOnceOut(true);
                        keyBluetoohTool.stopWaitOper();
                    }
                } catch (Exception ex) {

                }
            }
        }).start();
    }

    /**
     * 蒙版上按钮的点击事件（取消，关闭等）
     */
    private void tradeSwipecardCoverButtonOnclick() {
        LogUtils.print("tradeSwipecardCoverButtonOnclick", "" + state);
        isCancel = true;
        changeCover(false, "", "");
        cancelOperation();//关闭所有读卡操作
        switch (state) {
            case 2001:
                // While searching, tags 11 and 18 need no extra step beyond cancelOperation.
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
                        || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
                } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
                    keyBluetoohTool.stopSearchDevices();
                } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                    i21bTool.stopSearchDevices();
                }
                break;
            case 2002:
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
                        || SwipeCardParams.getInstance().getDeviceTypeTag() == 11
                        || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
                    resetDevice();
                }
                break;
            case 2003:
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
                        || SwipeCardParams.getInstance().getDeviceTypeTag() == 11
                        || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
                    resetDevice();
                }
                break;
            case 2008:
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
            // After a successful swipe only tag 11 is reset, because that reader is still waiting
            // for its own PIN entry.
            case 2010:
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {
                    resetDevice();
                }
                break;
            case 2026:
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
                        || SwipeCardParams.getInstance().getDeviceTypeTag() == 11
                        || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
                    resetDevice();
                }
                break;
            case 2018:
                // This local deviceSN hides the field, so the field keeps its old value in this
                // branch.
                String deviceSN = SwipeCardParams.getInstance().getBundDeviceSN();
                if (deviceSN != null && deviceSN.equals(UserInfo.getInstance().getDevsId())) {
                    SwipeCardParams.getInstance().isDeviceConnect = true;//设备连接成功
                    // Shows the cover again directly; the isCancel check applies only to
                    // updateDeviceStateUI, not to this call.
                    changeCover(true, "正在请求刷卡", "取消");
                    if (!SwipeCardParams.getInstance().isSignForOneLogin()) {//如果未签到,则签到
                        reqSignIn();
                    } else {
                        startSwipeCard();//已签到，且以下载过秘钥，直接刷卡
                    }
                } else {//该设备与您已绑定的设备不匹配
                    showToast("非绑定设备");
                }
                break;
            case 2013:
                resetDevice();
                break;
            default:
                break;
        }
    }

    /**
     * The activity is the click listener for all four controls. The text watcher keeps the Next
     * button in step with the PIN and card fields.
     */
    private void initViews() {
        setupTopBaseView(getString(R.string.conve_inquire), true);
        TextView tvTip = findViewById(R.id.tv_inquire_tip);
        tvTip.setText(Html.fromHtml(getString(R.string.inquire_tip)));
        tvCard = findViewById(R.id.tv_inquire_card);
        tvCard.setHintTextColor(getResources().getColor(R.color.text_hint));
        tvSwipe = findViewById(R.id.tv_inquire_swipe);
        tvDialog = findViewById(R.id.tv_inquire_content);
        rlCover = findViewById(R.id.rl_inquire_cover);
        tvCancelBtn = findViewById(R.id.tv_inquire_btn);
        edtPwd = findViewById(R.id.edt_inquire_pwd);
        ivDelete = findViewById(R.id.iv_inquire_del);
        btnNext = findViewById(R.id.btn_inquire_next);

        tvCancelBtn.setOnClickListener(this);
        tvSwipe.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
        edtPwd.addTextChangedListener(new EditTextWatcher());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_inquire_swipe:
                findDevice();
                break;
            case R.id.iv_inquire_del:
                edtPwd.clear();
                break;
            case R.id.btn_inquire_next:
                // Next runs only when the inherited controlClick returns false.
                if (!controlClick())
                    dealWithNextBt();
                break;
            case R.id.tv_inquire_btn://取消按钮
                tradeSwipecardCoverButtonOnclick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        isCancel = true;
        changeCover(false, "", "");
        cancelOperation();
        super.onBackPressed();
    }

    @Override
    public void dialogOK(int num) {
        super.dialogOK(num);
        switch (num) {
            case 1: //清空密码和卡号
                edtPwd.clear();
                tvCard.setText("");
                break;

            case 4:
                reqGetFator(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void dialogCancel(int dialogIndex) {
        switch (dialogIndex) {
            case 4:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 处理下一步按钮
     */
    private void dealWithNextBt() {
        edtPwd.hideKeyboard();
        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
                || SwipeCardParams.getInstance().getDeviceTypeTag() == 18
                || SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
            if (!Utils.checkPassFormatation(edtPwd.getText1())) { //密码格式检查
                showToast(this, "请输入6位银行卡密码", 3000);
                return;
            }
        } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
                || SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
            if (!Utils.checkPassFormatation2(SwipeCardResult.getInstance().getCarPwd(), SwipeCardParams.getInstance().getDeviceTypeTag())) {
                tradeSwipecardCoverButtonOnclick();
                showDialogOK(_activity, getString(R.string.warning_cardnopass), "提示", dialogNums[3], "确定");
                return;
            }
        }
        //音频和蓝牙设备用手机上输入的密码在设备上加密
        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
                || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {//音频
            if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
                haveM11Success = true;
            }
            if (haveM11Success) {
                String carPwd = edtPwd.getText1();
                String resultPwd = null;
                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {
                    resultPwd = getAudioPassword(carPwd);
                } else {
                    resultPwd = getBule15Password(carPwd);
                }
                if (resultPwd != null) {
                    SwipeCardResult.getInstance().setCarPwd(resultPwd);
                    isCancel = true;
                    this.reqCardBalance();
                }
            } else {
                showToast(this, "请连接音频设备并完成刷卡操作", 3000);
            }
        } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {
            isCancel = true;
            changeCover(false, "", "");
            this.reqCardBalance();
        } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
            isCancel = true;
            i21bTool.getHidePass(edtPwd.getText1());
        } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
            isCancel = true;
            this.reqCardBalance();
        } else {
            showToast(this, "请连接蓝牙设备并完成刷卡流程", 3000);
        }
    }

    /**
     * 查询设备
     */
    private void findDevice() {
        if (TextUtils.isEmpty(SwipeCardParams.getInstance().getBundDeviceSN())) {
            showDialogOK(_activity, "您还没有绑定刷卡器", "提示", dialogNums[2], "确定");
        } else {
            isCancel = false;
            edtPwd.clear();
            tvCard.setText("");
            SwipeCardResult.getInstance().clearData();
            if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10) {//如果是用音频
                // For tag 10, getAudioMachine must return true first; otherwise dialog id 5 warns,
                // and no audio tool is created.
                if (!getAudioMachine()) {
                    showDialogOK(_activity, getString(R.string.warning_audio_unload), "提示", dialogNums[5], "确定");
                    return;
                }
                if (audioTools == null) {
                    audioTools = new AudioImpl(this, this);
                }
                audioTools.initController();
            } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {//如果是用蓝牙
                if (bluetoothTools == null) {
                    bluetoothTools = new BluetoothImpl(this, R.id.fl_inquire, this);
                }

                // A device address left from an earlier discovery is reused for a direct connect;
                // otherwise a new Bluetooth discovery starts.
                if (!TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())) {//已有已检索到的设备可连接
                    bluetoothTools.initMyController();
                } else {
                    bluetoothTools.startDiscovery();
                }
            } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {//如果是用蓝牙
                if (bluetoothTools == null) {
                    bluetoothTools = new BluetoothImpl(this, R.id.fl_inquire, this);
                }
                if (!TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())) {//已有已检索到的设备可连接
                    bluetoothTools.initMyController();
                } else {
                    bluetoothTools.startDiscovery();
                }
            } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {//I21
                // I21 and keyboard tools come from getInstance. An already connected device jumps
                // to message 800; with no stored address the search restarts (stop then search);
                // otherwise message 702 connects to the stored address.
                i21bTool = I21BluetoohTool.getInstance(this, updateUI, R.id.fl_inquire, this);
                if (SwipeCardParams.getInstance().isDeviceConnect) {
                    updateUI.sendEmptyMessage(800);
                } else if (TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())) {//没有可连接的设备则搜索
                    i21bTool.stopSearchDevices();
                    i21bTool.searchDevices();
                } else {
                    updateUI.sendEmptyMessage(702);
                }
            } else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {//keyboard
                keyBluetoohTool = KeyBoardBlueTool.getInstance(this, updateUI, R.id.fl_inquire, this);
                if (SwipeCardParams.getInstance().isDeviceConnect) {
                    updateUI.sendEmptyMessage(800);
                } else if (TextUtils.isEmpty(SwipeCardParams.getInstance().getDeviceToConnect())) {//没有可连接的设备则搜索
                    keyBluetoohTool.stopSearchDevices();
                    keyBluetoohTool.searchDevices();
                } else {
                    updateUI.sendEmptyMessage(702);
                }
            }
        }
    }


    /**
     * 请求查询余额接口
     */
    private void reqCardBalance() {
        if (!NetworkHelper.isNetworkConnect(BalanceEnquiryActivity.this)) {
            showToast(getString(R.string.err_unconnect));
        } else {
            dialogRemind("正在查询，请稍候", false);
            MD5Hash md5 = new MD5Hash();
            HttpHelper.httptag = 1;
            String ydata[][] = new String[16][2];
            ydata[0][0] = "memberId";
            ydata[0][1] = UserInfo.getInstance().getMemberId();
            ydata[1][0] = "devsId";
            ydata[1][1] = SwipeCardParams.getInstance().getBundDeviceSN();
            ydata[2][0] = "payCardId";
            ydata[2][1] = SwipeCardResult.getInstance().getPayCardId();
            ydata[3][0] = "cardExpiration";
            ydata[3][1] = SwipeCardResult.getInstance().getCardExpiration();
            ydata[4][0] = "cardSequenceNo";
            // For IC cards (card type 1), a sequence number is prefixed with "00", so "1" becomes
            // "001"; null or empty becomes "000". For other cards the raw value, possibly null, is
            // sent, and iccData is empty.
            if (SwipeCardParams.getInstance().getCardType() == 1) {
                ydata[4][1] = (SwipeCardResult.getInstance().getCardSequenceNo() == null || SwipeCardResult.getInstance()
                        .getCardSequenceNo().length() == 0) ? "000" : "00" + SwipeCardResult.getInstance().getCardSequenceNo();
            } else {
                ydata[4][1] = SwipeCardResult.getInstance().getCardSequenceNo();
            }
            ydata[5][0] = "track2Data";
            ydata[5][1] = SwipeCardResult.getInstance().getTrack2Data();
            ydata[6][0] = "track3Data";
            ydata[6][1] = SwipeCardResult.getInstance().getTrack3Data();
            ydata[7][0] = "iccData";
            if (SwipeCardParams.getInstance().getCardType() == 1) {
                ydata[7][1] = SwipeCardResult.getInstance().getIccData();
            } else {
                ydata[7][1] = "";
            }
            ydata[8][0] = "carPwd";
            ydata[8][1] = SwipeCardResult.getInstance().getCarPwd();
            ydata[9][0] = "longitude";
            ydata[9][1] = UserInfo.getInstance().getLongitude();
            ydata[10][0] = "latitude";
            ydata[10][1] = UserInfo.getInstance().getLatitude();
            ydata[11][0] = "infVersion";
            ydata[11][1] = NetworkManager.getWebApiVersionCode(NetworkManager.BALANCE_ENQUIRE);
            ydata[12][0] = "factor";
            ydata[12][1] = UserInfo.getInstance().getFatore();
            ydata[13][0] = "shareSessionId";
            ydata[13][1] = HttpHelper.getInstance().getSession();
            ydata[14][0] = "tokenId";
            ydata[14][1] = HttpHelper.getInstance().getTokenId();
            ydata[15][0] = "checkValue";
            // The SHA-256 check value covers fields 0 to 11 in order plus a fixed suffix. Factor,
            // session and token are not included. A null field adds the text "null" to the hashed
            // string.
            ydata[15][1] = SHA256.SHA256Encrypt(ydata[0][1] + ydata[1][1] + ydata[2][1] + ydata[3][1]
                    + ydata[4][1] + ydata[5][1] + ydata[6][1] + ydata[7][1] + ydata[8][1] +
                    ydata[9][1] + ydata[10][1] + ydata[11][1] + "SELRELIA");
            String reqStr = getHttpString(ydata);
            // The factor is cleared once the request is built, so each factor serves one enquiry
            // and the next onResume fetches a new one.
            UserInfo.getInstance().setFatore("");//因子用后置空
            // The result arrives in onExchange under BALANCE_ENQUIRE.
            sendAsyncHttpRequest(NetworkManager.BALANCE_ENQUIRE, reqStr, "post", updateUI, NetworkNumber.BALANCE_ENQUIRE, 70000);
        }
    }

    // 用音频设备给密码加密
    private String getAudioPassword(String pasword) {
        if (audioTools == null) {
            showToast(this, "请重新连接设备", 3000);
            return null;
        }
        PinInputResult event = audioTools.getController().startPinInputWithoutKeyboard(SimpleTransferListener.mSwipResult.getAccount()
                .getAcctNo(), pasword.getBytes());
        if (event == null) {
            showDialogOK(this, "当前设备未连接，请重新刷卡再试", "提示", dialogNums[1], "确定");
            return null;
        }
        LogUtils.print("BalanceEnquiryActivity", "event.getPinblock() received");
        return Dump.getHexDump(event.getPinblock());
    }

    /**
     * Same as getAudioPassword for tags 11 and 18, using the 15 variant of the PIN call. A last
     * state of 2005 (device not detected) also counts as not connected, and dialog id 0 is shown.
     */
    private String getBule15Password(String pasword) {
        if (bluetoothTools == null) {
            showToast(this, "请重新连接设备", 3000);
            return null;
        }
        PinInputResult event = bluetoothTools.getController().startPinInputWithoutKeyboard15(SimpleTransferListener.mSwipResult.getAccount()
                .getAcctNo(), pasword.getBytes());
        if (event == null || state == 2005) {
            showDialogOK(_activity, "当前设备未连接，请重新刷卡再试", "提示", dialogNums[0], "确定");
            return null;
        }
        LogUtils.print("device", "event.getPinblock() received");
        return Dump.getHexDump(event.getPinblock());
    }

    @Override
    public void onExchange(HashMap<String, String> map, int requestTage) {
        super.onExchange(map, requestTage);
        dialogDismiss();
        switch (requestTage) {
            // A fetched factor starts the device flow at once. A failure offers retry (OK) or
            // leaving (Cancel) through dialog id 4.
            case NetworkNumber.FACTO:
                if ("000".equals(map.get("respCode"))) {
                    UserInfo.getInstance().setFatore(map.get("factor"));
                    findDevice();
                } else {
                    showDialogOKCancel(_activity,
                            getString(R.string.factor_request_content), "提示",
                            dialogNums[4], getString(R.string.factor_request_posbtn),
                            getString(R.string.factor_request_navbtn), false);
                }
                break;
            // The result screen is opened in both outcomes. On success the card type code C/D and
            // status S/F are mapped to display text and this screen finishes. On failure the
            // server's desc is shown, and this screen stays so the user can swipe again.
            case NetworkNumber.BALANCE_ENQUIRE:
                Intent intent = new Intent(BalanceEnquiryActivity.this, BalanceEnquiryResultActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                if (map.get("respCode").equals("000")) {
                    intent.putExtra("sucess", true);//sucess:成功 true失败false
                    intent.putExtra("bankName", map.get("bankName"));
                    intent.putExtra("cardId", map.get("payCardId"));
                    intent.putExtra("curtBal", map.get("curtBal"));
                    intent.putExtra("avbBal", map.get("avbBal"));
                    if ("C".equals(map.get("cardType"))) {
                        intent.putExtra("cardType", "借记卡");
                    } else if ("D".equals(map.get("cardType"))) {
                        intent.putExtra("cardType", "贷记卡");
                    }
                    if ("S".equals(map.get("cardStat"))) {
                        intent.putExtra("cardStat", "正常");
                    } else if ("F".equals(map.get("cardStat"))) {
                        intent.putExtra("cardStat", "异常");
                    }
                    finish();
                } else {
                    intent.putExtra("sucess", false);
                    showToast(map.get("desc"));
                }
                startActivity(intent);
                break;
            // A successful sign-in stores the PIN and track working keys with their check values
            // in SwipeCardParams. Tags 16 and 17 load them through message 701, run immediately in
            // the current call rather than queued; other tags load them in insertWorkkey.
            case NetworkNumber.SIGNIN://签到
                if ("000".equals(_jsonData.get("respCode"))) {
                    SwipeCardParams.getInstance().setSwipeMode(0);
                    SwipeCardParams.getInstance().setWorkingkeyDataPin(_jsonData.get("pinKey"));
                    SwipeCardParams.getInstance().setWorkingkeyDataTrack(_jsonData.get("packKey"));
                    SwipeCardParams.getInstance().setPinkvc(_jsonData.get("pinKeyVerifyCode"));
                    SwipeCardParams.getInstance().setWorkkvc(_jsonData.get("packKeyVerifyCode"));
                    if (!(SwipeCardParams.getInstance().getDeviceTypeTag() == 16
                            || SwipeCardParams.getInstance().getDeviceTypeTag() == 17)) {
                        insertWorkkey();//执行工作秘钥更新
                    } else {//i21和keyboard由工具类更新工作秘钥
                        updateUI.handleMessage(updateUI.obtainMessage(701));
                    }
                } else {//网络或系统异常，请重试
                    // Failed sign-in releases all reader tools and shows the server's respDesc or
                    // a generic retry message.
                    ToolStatic.closeResource4(_activity, i21bTool, keyBluetoohTool, bluetoothTools, audioTools);
                    changeCover(true, _jsonData.get("respDesc") == null ? "网络或系统异常，请重试" : _jsonData.get("respDesc"), "确定");
                }
                break;
            default:
                break;
        }
    }


    /**
     * 执行工作秘钥更新
     */
    private void insertWorkkey() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LogUtils.print("BalanceEnquiryActivity", "正在装载工作密钥");
                        if (SwipeCardParams.getInstance().
                                getDeviceTypeTag() == 10) {//如果是用音频
                            if (!audioTools.getController().isactive()) {//再次连接
                                audioTools.connectDevice();
                            }
                            audioTools.getController().updateWorkingKey(WorkingKeyType.PININPUT, ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataPin()),
                                    ISOUtils.hex2byte(SwipeCardParams.getInstance().getPinkvc()));
                            audioTools.getController().updateWorkingKey(WorkingKeyType.DATAENCRYPT, ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataTrack()),
                                    ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkkvc()));
                        } else if (SwipeCardParams.getInstance().
                                getDeviceTypeTag() == 11
                                || SwipeCardParams.getInstance().
                                getDeviceTypeTag() == 18) {//如果是用蓝牙
                            if (!bluetoothTools.getController().isactive()) {//再次连接
                                bluetoothTools.connectDevice();
                            }
                            bluetoothTools.getController().updateWorkingKey(WorkingKeyType.PININPUT, ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataPin()),
                                    ISOUtils.hex2byte(SwipeCardParams.getInstance().getPinkvc()));
                            bluetoothTools.getController().updateWorkingKey(WorkingKeyType.DATAENCRYPT, ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkingkeyDataTrack()),
                                    ISOUtils.hex2byte(SwipeCardParams.getInstance().getWorkkvc()));
                        }
                        updateUI.handleMessage(updateUI.obtainMessage(701));
                        LogUtils.print("BalanceEnquiryActivity", "工作密钥装载成功:");
                        sendHandler(2007);
                    } catch (Exception ex) {
                        sendHandler(2006);
                        LogUtils.print("BalanceEnquiryActivity", "工作密钥装载失败 e:" + ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            sendHandler(2006);
            LogUtils.print("BalanceEnquiryActivity", "工作密钥装载失败 e:" + ex);
        }
    }

    @Override
    public void onDeviceStateChanged(int state) {
        sendHandler(state);
    }

    @Override
    public boolean getIsCancel() {
        return isCancel;
    }

    // 重置设备
    private void resetDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (SwipeCardParams.getInstance().
                            getDeviceTypeTag() == 10) {//如果是用音频
                        audioTools.getController().reset();
                    } else if (SwipeCardParams.getInstance().
                            getDeviceTypeTag() == 11) {//如果是用蓝牙
                        bluetoothTools.getController().reset();
                    } else if (SwipeCardParams.getInstance().
                            getDeviceTypeTag() == 18) {//如果是用蓝牙
                        bluetoothTools.getController().reset();
                    }
                } catch (Exception ex) {

                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        ToolStatic.closeResource3(this, i21bTool, keyBluetoohTool, bluetoothTools, audioTools);
        super.onDestroy();
    }

    /**
     * EditText自动检测正在输入改变类
     */
    private class EditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String card = tvCard.getText().toString();
            card = card.replaceAll("\\s", "");
            // An empty PIN hides the delete icon and disables Next, whatever the card text is.
            if (TextUtils.isEmpty(s)) {
                ivDelete.setVisibility(View.INVISIBLE);
                btnNext.setEnabled(false);
            } else {
                Pattern pattern = Pattern.compile("^\\d+$");
                if (pattern.matcher(card).matches()) {
                    ivDelete.setVisibility(View.VISIBLE);
                    btnNext.setEnabled(true);
                } else {
                    ivDelete.setVisibility(View.VISIBLE);
                    btnNext.setEnabled(false);
                }
            }
        }
    }
}
