/*
 * Shows the user's legal name and masked ID number, and on a button press fetches the verification
 * state to route to the next verification step. onCreate fills the fields from UserInfo, registers
 * a refresh receiver, and sends a USER_INFO query that only stores approveStat and preProc. The
 * button sends the same query as USER_INFO_2, whose reply also runs jude to open the activity for
 * that state. Replies arrive in onExchange tagged with the number passed in the request, and
 * failures reach myHandler as COMMON_FLAG. The receiver registered in onCreate is unregistered in
 * onDestroy.
 */
package com.selrelia.android.supay.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;

import java.util.HashMap;

/**
 * 功能：实名认证 我的信息页面
 */

public class IdentityVerResultActivity extends BaseActivity {
    private String proveStat;
    private String proveStep;
    private TextView tvUserName;
    private TextView tvCreditNum;
    private Button btnCommit;

    /**
     * Created and registered by setReceive and released in onDestroy. Each matching broadcast
     * sends the USER_INFO query again.
     */
    private ReceiveBroadCast receiveBroadCast;//接收广播

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity_verifi_result);
        initView();
        setReceive();
        userInfoRequest(NetworkNumber.USER_INFO);
    }


    @Override
    protected void onResume() {
        super.onResume();
        PostbeUtils.sendPostbe("9000012", null);
    }

    private void initView() {
        setupTopBaseView("实名认证", true);
        tvUserName = findViewById(R.id.tv_username);
        tvCreditNum = findViewById(R.id.tv_creditnum);

        tvUserName.setText(UserInfo.getInstance().getLegalName());
        tvCreditNum.setText(Utils.centerHideCreditCard(UserInfo.getInstance().getIdNo()));

        btnCommit = findViewById(R.id.btn_next);
        btnCommit.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Any view that has this activity as its listener starts the routing query; only btnCommit
        // is wired here.
        userInfoRequest(NetworkNumber.USER_INFO_2);
    }

    /**
     * 个人信息接口查询
     *
     * @param requestMark 个人信息接口查询规定 8 为接收信息 38查询实名认证状态
     */
    private void userInfoRequest(int requestMark) {
        // When offline, the method returns after the toast, with no dialog and no request.
        if (!NetworkHelper.isNetworkConnect(IdentityVerResultActivity.this)) {
            showToast(IdentityVerResultActivity.this, "网络无法连接", 2000);
        } else {
            dialogRemind("正在发送请求，请稍候。", false);
            HttpHelper.httptag = 1;

            MD5Hash md5 = new MD5Hash();

            // Four rows: member id, session, token, and a check value from the member id plus a
            // fixed suffix.
            String str[][] = new String[4][2];
            str[0][0] = "memberId";
            str[0][1] = UserInfo.getInstance().getMemberId();
            str[1][0] = "shareSessionId";
            str[1][1] = HttpHelper.getInstance().getSession();
            str[2][0] = "tokenId";
            str[2][1] = HttpHelper.getInstance().getTokenId();
            str[3][0] = "checkValue";
            str[3][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + "SELRELIA");

            String reqStr = getHttpString(str);

            // requestMark comes back as netNumber in onExchange, which is how the two query kinds
            // are told apart.
            sendAsyncHttpRequest(NetworkManager.USER_INFO, reqStr, "get", myHandler, requestMark, 20000);

        }
    }

    @Override
    public void onExchange(HashMap<String, String> jsondata, int netNumber) {
        // The code below reads _jsonData rather than the jsondata parameter, so it depends on this
        // superclass call having stored the reply.
        super.onExchange(jsondata);
        LogUtils.print("Test", _jsonData.toString());
        dialogDismiss();
        switch (netNumber) {
            case NetworkNumber.USER_INFO:
                // The initial query and the broadcast-triggered query only refresh the stored
                // state and never navigate.
                proveStat = getJsonValue(_jsonData, "approveStat");
                proveStep = getJsonValue(_jsonData, "preProc");

                break;
            case NetworkNumber.USER_INFO_2:
                proveStat = getJsonValue(_jsonData, "approveStat");
                proveStep = getJsonValue(_jsonData, "preProc");
                jude();
                break;
        }

    }

    //流转判断
    private void jude() {

        // approveStat 1, 2 or 3 goes to the result page whatever preProc is. 0 or 9 dispatches on
        // preProc. For example, stat "0" with step "1" opens ChoiceMachineActivity with turnflag
        // "0". Any other combination leaves the user on this screen.
        if ("1".equals(proveStat) || "2".equals(proveStat) || "3".equals(proveStat)) {
            accessNextPage(UserAduitResultActivity.class, true);
        } else if ("0".equals(proveStat) || "9".equals(proveStat)) {
            if ("0".equals(proveStep)) {//实名认证流程（跳验卡）
                accessNextPage(UserAduitActivity.class, true);
            } else if ("1".equals(proveStep)) {//实名认证流程（跳刷卡）
                accessNextPage(ChoiceMachineActivity.class, "turnflag", "0", true);
            } else if ("2".equals(proveStep)) {//实名认证流程（跳测试交易）
                accessNextPage(TestTransactionActivity.class, true);
            } else if ("9".equals(proveStep)) {//实名认证流程（未通过）
                accessNextPage(UserAduitResultActivity.class, true);
            }

        }

    }

    /**
     * A Handler made without a Looper binds to the thread that creates it. This field initializer
     * runs while the activity is constructed on the main thread.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //请求失败，提示信息
                case NetworkNumber.COMMON_FLAG:
                    dialogDismiss();
                    showToast(IdentityVerResultActivity.this._activity, (String) msg.obj, 2000);
                    break;
            }
        }
    };


    /**
     * 注册广播
     */
    public void setReceive() {
        receiveBroadCast = new ReceiveBroadCast();
        // 设置intentFilter
        IntentFilter filter = new IntentFilter();
        // The sender must use exactly this action string for the receiver to fire.
        filter.addAction("com.selrelia.android.supay.activity.receive.function.refresh");
        // 注册 接收器
        IdentityVerResultActivity.this.registerReceiver(receiveBroadCast, filter);
    }

    /**
     * 广播接收
     */
    public class ReceiveBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.print("rece", "接收到广播");
            // Runs on the main thread and sends USER_INFO, so a broadcast updates the stored state
            // without navigating.
            userInfoRequest(NetworkNumber.USER_INFO);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the single registration made in onCreate.
        unregisterReceiver(receiveBroadCast);
    }
}
