/*
 * Shows the signed-in user's name, shop, masked phone, and the status of identity verification,
 * merchant review and machine binding, all refreshed by one user-info request. Each request
 * carries a mark (USER_INFO, USER_INFO_2 or USER_INFO_3) that comes back as netNumber in
 * onExchange. Every reply is therefore stored and rendered the same way, and for the two later
 * marks it is then routed to the review or machine-binding page. The status fields are written
 * only by saveReturnValues and read by setViewValue, onClick, jude and jude2. A broadcast
 * receiver, registered in onCreate and removed in onDestroy, requests the data again whenever
 * another page signals a change.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.AuthUtils;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;

import java.util.HashMap;

/**
 * 用户信息页面  <br>
 * 详细信息及跳转
 */
public class UserInfomationActivity extends BaseActivity {

	private TextView tvUserName,tvShopName;
    private TextView tvUserPhone;
    private TextView tvIdentityVerStatus;
    private TextView tvUserAduitStatus;
    private TextView tvMachineStatus;
    private LinearLayout linGoIdentityVer;
    private LinearLayout linGoUserAduit;
    private LinearLayout linMachineInfo;
    private ImageView imgTurnJian;

    /**
     * Raw status strings from the latest reply. They stay null until the first reply arrives, so a
     * click before then fails every string comparison, and a null nameAuth counts as not verified.
     */
    private String loginId,userName,merchName,nameAuth,approveStat,approveStep,isBindMachine;
    private ReceiveBroadCast receiveBroadCast;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        initView();
        setReceive();
        // The first load uses the plain USER_INFO mark, so its reply only fills the views and
        // opens no other page.
        userInfoRequest(NetworkNumber.USER_INFO);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PostbeUtils.sendPostbe("9000011",null);
    }

    private void initView(){
        setupTopBaseView("用户信息", true);
        tvUserName = findViewById(R.id.tv_username);
        tvShopName = findViewById(R.id.tv_shopname);
        tvUserPhone = findViewById(R.id.tv_userphone);
        tvIdentityVerStatus = findViewById(R.id.tv_identityver_status);
        tvUserAduitStatus = findViewById(R.id.tv_useraduit_status);
        tvMachineStatus = findViewById(R.id.tv_machine_status);

        linGoIdentityVer = findViewById(R.id.lin_go_identifiver);
        linGoUserAduit = findViewById(R.id.lin_go_useraduit);
        linMachineInfo = findViewById(R.id.lin_machine_info);

        imgTurnJian = findViewById(R.id.img_turn_jian);
        linGoIdentityVer.setOnClickListener(this);
        linGoUserAduit.setOnClickListener(this);
        linMachineInfo.setOnClickListener(this);
    }

    /**
     * requestMark is handed to sendAsyncHttpRequest and returns as netNumber in onExchange, which
     * is how each caller chooses what happens once the data arrives. With no network, only a toast
     * is shown and neither a request nor a dialog starts.
     */
    private void userInfoRequest(int requestMark) {
        if (!NetworkHelper.isNetworkConnect(this))
            // 网络不可用，提示信息
            showToast(this, "网络无法连接", 2000);
        else {
            dialogRemind("正在发送请求，请稍候。", false);
            HttpHelper.httptag = 1;
            MD5Hash md5 = new MD5Hash();
            String[][] params = new String[4][2];
            params[0][0] = "memberId";
            params[0][1] = UserInfo.getInstance().getMemberId();
            params[1][0] = "shareSessionId";
            params[1][1] = HttpHelper.getInstance().getSession();
            params[2][0] = "tokenId";
            params[2][1] = HttpHelper.getInstance().getTokenId();
            params[3][0] = "checkValue";
            // checkValue is the MD5 of the member id followed by a fixed suffix, so it must be
            // built from the same id that is sent in params[0].
            params[3][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + "SELRELIA");
            String jsonparam = this.getHttpString(params);
            LogUtils.print("json",jsonparam);
            // A failure comes back through myHandler as COMMON_FLAG, while a successful reply
            // arrives in onExchange.
            sendAsyncHttpRequest(NetworkManager.USER_INFO, jsonparam, "get", myHandler, requestMark, 20000);
        }
    }

    @Override
    public void onExchange(HashMap<String, String> obj, int netNumber) {
        super.onExchange(obj);
        dialogDismiss();
        // All three marks store and render the reply first, so jude and jude2 always route on the
        // fresh approveStat, approveStep and isBindMachine values.
        switch (netNumber) {
            case NetworkNumber.USER_INFO://用户基本信息
                saveReturnValues();
                setViewValue();
                break;
            case NetworkNumber.USER_INFO_2://用户信息，点击审核
                saveReturnValues();
                setViewValue();
                jude();
                break;
            case NetworkNumber.USER_INFO_3://用户信息，点击设备信息
                saveReturnValues();
                setViewValue();
                jude2();
                break;
            default:
                break;
        }

    }

    /**
     * Name, shop and phone come from the UserInfo singleton rather than from the reply, while the
     * auth list and status flags are read from _jsonData. The authList value is split on commas
     * before it is stored, so "a,b" becomes two entries.
     */
    private void saveReturnValues(){
        loginId = UserInfo.getInstance().getMobileNo();
        userName = UserInfo.getInstance().getLegalName();
        merchName = UserInfo.getInstance().getMerchName();
        UserInfo.getInstance().setAuthList(getJsonValue(_jsonData, "authList").split(","));
        nameAuth = getJsonValue(_jsonData, "isVerifyId");
        approveStat = getJsonValue(_jsonData,"approveStat");
        approveStep = getJsonValue(_jsonData,"preProc");
        isBindMachine = getJsonValue(_jsonData,"isBind");
    }

    private void setViewValue(){
        tvUserName.setText(userName);
        tvShopName.setText(merchName);
        tvUserPhone.setText(Utils.centerHidePhone(loginId));
        // Only the exact strings "false" and "true" change the identity label and store auth state
        // "0" or "1". Any other value leaves both the label and the stored state as they were.
        if("false".equals(nameAuth)){
            tvIdentityVerStatus.setText("未认证");
            UserInfo.getInstance().setAuthStat("0");
        }else if("true".equals(nameAuth)){
            tvIdentityVerStatus.setText("已认证");
            UserInfo.getInstance().setAuthStat("1");
        }
        // approveStat "0" and "9" both read as not reviewed. A value outside 0, 1, 2, 3 and 9
        // leaves the label unchanged.
        if("0".equals(approveStat) || "9".equals(approveStat)){
            tvUserAduitStatus.setText("未审核");
        }else if("1".equals(approveStat)) {
            tvUserAduitStatus.setText("审核通过");
        }else if("2".equals(approveStat)){
            tvUserAduitStatus.setText("审核失败");
        }else if("3".equals(approveStat)){
            tvUserAduitStatus.setText("审核中");
        }
        // Any isBind value other than "0", including null, is shown as bound and disables the
        // machine row, so only an unbound user can tap it.
        if("0".equals(isBindMachine)){
            imgTurnJian.setVisibility(View.VISIBLE);
            tvMachineStatus.setText("未绑定");
            linMachineInfo.setEnabled(true);
        }else {
            imgTurnJian.setVisibility(View.INVISIBLE);
            tvMachineStatus.setText("已绑定");
            linMachineInfo.setEnabled(false);
        }
    }
    @Override
    public void onClick(View v) {
        Intent intent = null;
        // The identity row opens a page directly. The review and machine rows instead send a fresh
        // request with their own mark and navigate later in onExchange, so intent stays null for
        // them.
        switch (v.getId()){
            case R.id.lin_go_identifiver:
                if("true".equals(nameAuth)){
                    intent = new Intent(this,IdentityVerResultActivity.class);
                }else {
                    intent = new Intent(this,IdentityVerificationFillInfoActivity.class);
                }
                break;
            case R.id.lin_go_useraduit:
                if("true".equals(nameAuth)) {
                    userInfoRequest(NetworkNumber.USER_INFO_2);
                }else {
                    // Without identity verification, the review row sends no request and hands off
                    // to AuthUtils.hasIdenverfi.
                    AuthUtils.hasIdenverfi(_activity);
                }
                break;
            case R.id.lin_machine_info:
                userInfoRequest(NetworkNumber.USER_INFO_3);
                break;
        }

        if(intent != null) {
            // REORDER_TO_FRONT brings an existing instance of the target page forward instead of
            // stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Routes by review state after a USER_INFO_2 reply. A finished or pending review (1, 2 or 3)
     * always opens the result page, while not reviewed (0 or 9) continues at the step given in
     * preProc. For example, approveStat "0" with approveStep "1" opens ChoiceMachineActivity with
     * turnflag "0", and any other combination opens nothing.
     */
    private void jude(){
         if( "1".equals(approveStat) ||
                "2".equals(approveStat) ||
                "3".equals(approveStat)){
            accessNextPage(UserAduitResultActivity.class,false);
        }else if("0".equals(approveStat) ||
                "9".equals(approveStat)){
             if("0".equals(approveStep))
                 accessNextPage(UserAduitActivity.class,false);
             else if("1".equals(approveStep))
                 accessNextPage(ChoiceMachineActivity.class,"turnflag","0",false);
             else if("2".equals(approveStep))
                 accessNextPage(TestTransactionActivity.class,false);
             else if("9".equals(approveStep))
                 accessNextPage(UserAduitResultActivity.class,false);
         }
    }

    /**
     * After a USER_INFO_3 reply, opens machine selection with turnflag "1" only when the user is
     * unbound and AuthUtils.hasAuth allows REBIND_MACHINE; otherwise nothing happens.
     */
    private void jude2(){
        if("0".equals(isBindMachine) && AuthUtils.hasAuth(_activity, NetworkManager.REBIND_MACHINE)){
            accessNextPage(ChoiceMachineActivity.class,"turnflag","1", false);
        }
    }

    /**
     * Either action triggers a full reload. Register only once, because onDestroy unregisters this
     * single receiver instance.
     */
    public void setReceive(){
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selrelia.android.supay.activity.receive.UserInfomationActivity");
        intentFilter.addAction("com.selrelia.android.supay.activity.receive.function.refresh");
        registerReceiver(receiveBroadCast,intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiveBroadCast);
    }

    public class ReceiveBroadCast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.print("rece","接收到广播");
            // The reload uses the USER_INFO mark, so a broadcast only refreshes the views and
            // never navigates.
            userInfoRequest(NetworkNumber.USER_INFO);
        }
    }

    /**
     * Handles only the error path: COMMON_FLAG closes the progress dialog and shows the text
     * carried in msg.obj, and all other message codes are ignored.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetworkNumber.COMMON_FLAG:
                    dialogDismiss();
                    showToast(_activity, (String) msg.obj, 2000);
                    break;
                default:
                    break;
            }
        }
    };
}
