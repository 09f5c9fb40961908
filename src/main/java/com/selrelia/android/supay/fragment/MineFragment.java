/*
 * Shows the user's "Mine" tab and keeps its name, masked phone number, balance and bank-card count
 * in step with the server. On its first ever creation it opens a guide overlay. Each time a view
 * is built it wires the click listeners, registers a refresh broadcast receiver and sends a
 * channel request. A successful reply arrives through the two-argument onExchange callback, which
 * stores the values and then writes them to the views. Error texts arrive on mHandler as toasts.
 * The receiver registered in onCreateView is unregistered in onDestroyView, so the two calls stay
 * paired.
 */
package com.selrelia.android.supay.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelia.android.supay.activity.AccountWebActivity;
import com.selrelia.android.supay.activity.GuideMaskActivity;
import com.selrelia.android.supay.activity.MyBankCardActivity;
import com.selrelia.android.supay.activity.NoticeActivity;
import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.activity.SettingActivity;
import com.selrelia.android.supay.activity.UserInfomationActivity;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.AuthUtils;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.SharedPrefUtil;
import com.selrelia.android.supay.utils.Utils;

import java.util.HashMap;

/**
 * 首页“我”
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    private ImageView btnSettings;
    private ImageView btnRefresh;
    // 用户触点View
    private LinearLayout linUserInfo;
    private LinearLayout linMyAccount;
    private LinearLayout linBankCardManager;
    private LinearLayout linAskSuPay;
    // 消息
    private LinearLayout linGoMessage;
    // 消息未读红点
    private ImageView ivReadRed;
    /**
     * Preferences file named after the current mobile number, so each number keeps its own read
     * flag. It is created in onCreateView and read in onResume, which relies on the view having
     * been built first.
     */
    private SharedPrefUtil spu;

    // 头像
    private ImageView imgHead;
    // 用户名/号码显示
    private TextView tvUserName, tvUserPhone;
    private TextView tvAccount;
    private TextView tvBankCardsNum;

    // 页面显示数据
    private String loginId; // 登录号码
    private String userName; // 用户姓名
    /**
     * Kept as the raw server string and only parsed to a number in setViewValue.
     */
    private String avlAccount; // 账户余额
    private String totalMyCardsNum; // 银行卡数量

    /**
     * Replaced with a new instance every time setReceive runs, and onDestroyView unregisters
     * whichever instance is current.
     */
    private ReceiveBroadCast receiveBroadCast; // 广播

    // 上下文
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check also writes its flag, so the guide mask opens once per install and not on
        // later creations.
        if (isFristInstall()) {
            Intent intent = new Intent(getActivity(), GuideMaskActivity.class);
            intent.putExtra("page", 1);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mine, container, false);
        // 获取上下文
        mContext = getActivity().getApplicationContext();

        spu = new SharedPrefUtil(mContext, "notice_flag" + UserInfo.getInstance().getMobileNo());

        initViews(v);
        // 设置广播
        setReceive();
        // 请求-我的渠道
        myChannelRequest();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When "readAll" has never been written, the default false keeps the unread dot visible.
        if (spu.getSharedBoolean("readAll", false)) {
            ivReadRed.setVisibility(View.INVISIBLE);
        } else {
            ivReadRed.setVisibility(View.VISIBLE);
        }
        // 统计埋点
        PostbeUtils.sendPostbe("9000010", null);
    }

    /**
     * 初始化页面View
     *
     * @param v View
     */
    private void initViews(View v) {
        btnSettings = v.findViewById(R.id.btn_setting);
        btnRefresh = v.findViewById(R.id.btn_refresh);
        // 头像 | 用户名 | 用户登录号 | 账户总余额 | 银行卡数量
        imgHead = v.findViewById(R.id.iv_head);
        tvUserName = v.findViewById(R.id.tv_username);
        tvUserPhone = v.findViewById(R.id.tv_userphone);
        tvAccount = v.findViewById(R.id.tv_account);
        tvBankCardsNum = v.findViewById(R.id.tv_bankcards_num);
        // 用户触点View
        linUserInfo = v.findViewById(R.id.btn_next_userinfo);
        linMyAccount = v.findViewById(R.id.lin_myaccount);
        linBankCardManager = v.findViewById(R.id.lin_bankcard_manager);
        linAskSuPay = v.findViewById(R.id.btn_asksupay);

        linGoMessage = v.findViewById(R.id.btn_message);
        ivReadRed = v.findViewById(R.id.iv_notice_red);

        // 设置按钮事件
        btnSettings.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        // 用户触点onClickListener
        linUserInfo.setOnClickListener(this);
        linMyAccount.setOnClickListener(this);
        linBankCardManager.setOnClickListener(this);
        linAskSuPay.setOnClickListener(this);

        // 消息触点相关
        linGoMessage.setOnClickListener(this);
    }

    // 判断是否为第一次启动
    private boolean isFristInstall() {
        // The stored int starts absent, so the first call reads -1, returns true and writes 1.
        // Every later call reads 1 and returns false.
        boolean flag = false;
        SharedPrefUtil sPrefUtil = new SharedPrefUtil(getActivity(), "guide");
        int isFirst = sPrefUtil.getSharedInt("isMineFirst", -1);
        if (isFirst == -1) {
            flag = true;
            sPrefUtil.setSharedInt("isMineFirst", 1);
        }
        return flag;
    }

    /**
     * 我的渠道请求服务器 <br>
     * 调用转调方法
     */
    private void myChannelRequest() {
        if (!NetworkHelper.isNetworkConnect(mContext)) {
            showToast(getActivity(), getString(R.string.err_unconnect), 2000);
        } else {
            // Must be set before sending, because HttpClientFactory reads this static to build a
            // string response handler (1) rather than a binary one (0).
            HttpHelper.httptag = 1;
            dialogRemind("正在发送请求,请稍候", false);
            // 校验值
            MD5Hash md5 = new MD5Hash();
            // Each row is a key/value pair that getHttpString turns into the request string.
            String[][] array = new String[4][2];
            array[0][0] = "memberId";
            array[0][1] = UserInfo.getInstance().getMemberId();
            array[1][0] = "shareSessionId";
            array[1][1] = HttpHelper.getInstance().getSession();
            array[2][0] = "tokenId";
            array[2][1] = HttpHelper.getInstance().getTokenId();
            array[3][0] = "checkValue";
            // The check value is the MD5 of the member id joined to a fixed suffix, computed on
            // the client.
            array[3][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + "SELRELIA");
            String reqStr = getHttpString(array);
            LogUtils.print("Test", reqStr);
            // mHandler receives the error messages, and NetworkNumber.MyChannel tags the reply so
            // onExchange can pick its branch.
            sendAsyncHttpRequest(NetworkManager.MINE_TAB, reqStr, "get", mHandler, NetworkNumber.MyChannel, 20000);
        }
    }

    // 网络回调 返回数据
    @Override
    public void onExchange(HashMap<String, String> jsonData, int netNumber) {
        // The one-argument super call runs first, and the rest of this method reads the _jsonData
        // field, not the jsonData parameter.
        super.onExchange(jsonData);
        LogUtils.print("Test", _jsonData.toString());
        dialogDismiss();
        switch (netNumber) {
            case NetworkNumber.MyChannel:
                // Values must be saved before setViewValue runs, since it only reads the fields.
                saveReturnValue();
                setViewValue();
                break;
        }

    }

    /**
     * 得到_jsonData里面对应的值
     */
    private void saveReturnValue() {
        // 取得号码 姓名 账户余额 银行卡数量
        loginId = UserInfo.getInstance().getMobileNo();
        userName = UserInfo.getInstance().getLegalName();
        avlAccount = getJsonValue(_jsonData, "avlBal");
        // An empty card count is shown as "0" rather than as a blank.
        if ("".equals(getJsonValue(_jsonData, "totalMyCard"))) {
            totalMyCardsNum = "0";
        } else {
            totalMyCardsNum = getJsonValue(_jsonData, "totalMyCard");
        }
    }

    /**
     * 设置各个TextView上面的数据 号码中间隐藏
     */
    private void setViewValue() {
        tvUserName.setText(userName);
        tvUserPhone.setText(Utils.centerHidePhone(loginId));
        try {
            // A null or non-numeric balance, such as "abc", makes parseDouble throw, so the view
            // falls back to "0.00" with a toast.
            tvAccount.setText(Utils.formatNum(Double.parseDouble(avlAccount)));
        } catch (Exception e) {
            showToast("账户金额有误");
            tvAccount.setText("0.00");
        }
        tvBankCardsNum.setText(totalMyCardsNum);
    }

    @Override
    public void onClick(View v) {
        // The network check covers every button, including the ones that only open a local screen.
        if (!NetworkHelper.isNetworkConnect(mContext)) {
            showToast(getActivity(), getString(R.string.err_unconnect), 2000);
        } else {
            // Intent stays null for refresh, for the apply button and when an authority check
            // fails, so no activity is started in those cases.
            Intent intent = null;
            switch (v.getId()) {
                case R.id.btn_refresh:
                    // 获取网络数据
                    myChannelRequest();
                    break;
                case R.id.btn_setting:
                    intent = new Intent(mContext, SettingActivity.class);
                    break;
                case R.id.btn_next_userinfo:
                    intent = new Intent(mContext, UserInfomationActivity.class);
                    break;
                case R.id.lin_myaccount:
                    // The account page opens only if AuthUtils grants the GET_ACCOUNT right.
                    if (AuthUtils.hasAuth(getActivity(), NetworkManager.GET_ACCOUNT)) {
                        intent = new Intent(mContext, AccountWebActivity.class);
                    }
                    break;
                case R.id.lin_bankcard_manager:
                    if (AuthUtils.hasAuth(getActivity(), NetworkManager.BIND_CARDLIST)) {
                        intent = new Intent(mContext, MyBankCardActivity.class);
                    }
                    break;
                case R.id.btn_asksupay:
                    Toast.makeText(mContext, "进入速刷申请页面", 3000).show();
                    break;
                case R.id.btn_message:
                    intent = new Intent(mContext, NoticeActivity.class);
                    break;
            }

            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    // 设置广播
    public void setReceive() {
        IntentFilter filter;
        receiveBroadCast = new ReceiveBroadCast();
        filter = new IntentFilter();
        filter.addAction("com.selrelia.android.supay.activity.receive.function.refresh");
        // Registered on the hosting activity, so it must be unregistered on the same activity in
        // onDestroyView.
        getActivity().registerReceiver(receiveBroadCast, filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiveBroadCast); // 与 onCreateView 中的注册成对
    }

    // 处理Handler返回的消息
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // COMMON_FLAG messages carry a text that HttpResponse.responseString looked up for the
            // response code. The wait dialog opened by myChannelRequest is closed here too.
            switch (msg.what) {
                case NetworkNumber.COMMON_FLAG:
                    dialogDismiss();
                    showToast(getActivity(), (String) msg.obj, 2000);
                    break;
            }
        }
    };

    // 广播内部类
    public class ReceiveBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.print("rece", "接收到广播");
            // Any broadcast with the refresh action re-runs the full channel request, including
            // the network check and the wait dialog.
            myChannelRequest();
        }
    }
}
