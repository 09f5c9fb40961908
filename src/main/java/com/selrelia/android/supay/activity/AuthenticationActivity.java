/*
 * Real-name check used by two flows, chosen by the "string_param" extra: "login" sets operType "1"
 * and "resetPayPass" sets "2". A text watcher enables submit once the ID field holds at least 18
 * characters and a name is entered. On submit the input is validated and one of two POST requests
 * is sent to AUTHENTICATION, each signed with an MD5 checkValue over its fields. onExchange
 * handles the reply: the login flow marks the session logged in, broadcasts a refresh, closes
 * LoginActivity and opens MainActivity, while the reset flow opens ResetPayPassActivity. myHandler
 * shows COMMON_FLAG messages as toasts.
 */
package com.selrelia.android.supay.activity;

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
import android.widget.EditText;
import android.widget.ImageView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.EditTextInputUtils;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;

import java.util.HashMap;

/**
 * 实名验证页面
 */
public class AuthenticationActivity extends BaseActivity implements View.OnClickListener {

    private EditText edUserName;
    private EditText edCreditNum;
    private Button btnCommit;
    private ImageView ivUserNameClear;
    private ImageView ivCreditClear;
    /**
     * The activity itself, used by the handler and the listeners.
     */
    private Context mContext;
    /**
     * Stays null if string_param matches neither flow; then submit sends nothing and onResume
     * sends no event.
     */
    private String operType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        AppApplication.getInstance().addActivity(this);

        mContext = this;

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sent only in the reset flow.
        if ("2".equals(operType)) {
            PostbeUtils.sendPostbe("9000051", null);
        }
    }

    /**
     * 初始化页面
     */
    private void initView() {
        setupTopBaseView("身份验证", true);

        String whichFlag = getIntent().getStringExtra("string_param");

        // equalsIgnoreCase also accepts values such as "LOGIN".
        if ("login".equalsIgnoreCase(whichFlag)) {
            operType = "1";
        } else if ("resetPayPass".equalsIgnoreCase(whichFlag)) {
            operType = "2";
        }

        edUserName = findViewById(R.id.ed_username);
        edCreditNum = findViewById(R.id.ed_credit_num);
        btnCommit = findViewById(R.id.btn_ver_commit);
        ivUserNameClear = findViewById(R.id.iv_username_clear);
        ivCreditClear = findViewById(R.id.iv_credit_clear);

        edUserName.setHintTextColor(getResources().getColor(R.color.text_hint));
        edCreditNum.setHintTextColor(getResources().getColor(R.color.text_hint));

        // One watcher class serves both fields; the id decides which clear icon it toggles.
        edUserName.addTextChangedListener(new MyEditTextWatcher(R.id.ed_username));
        edCreditNum.addTextChangedListener(new MyEditTextWatcher(R.id.ed_credit_num));

        ivUserNameClear.setOnClickListener(this);
        ivCreditClear.setOnClickListener(this);
        btnCommit.setOnClickListener(this);
    }

    /**
     * 重置支付密码时的身份验证请求
     */
    private void userVerficiRequest() {
        if (!NetworkHelper.isNetworkConnect(this)) {
            showToast(this, "网络无法连接", 2000);
        } else {
            dialogRemind("正在发送请求，请稍候。", false);
            HttpHelper.httptag = 1;

            MD5Hash md5 = new MD5Hash();

            // The reset request has nine pairs. It includes orgId and loginId, which the login
            // variant leaves out.
            String[][] params = new String[9][2];
            params[0][0] = "orgId";// 机构号
            params[0][1] = org_id;

            params[1][0] = "loginId";// 登录名
            params[1][1] = UserInfo.getInstance().getMobileNo();

            params[2][0] = "memberId";// 会员号
            params[2][1] = UserInfo.getInstance().getMemberId();

            params[3][0] = "idNo";// 身份证号
            // Uppercasing sends a lowercase x in an ID number as X. The same uppercased value goes
            // into checkSource, so the field and the checksum agree.
            params[3][1] = edCreditNum.getText().toString().trim().toUpperCase();// 身份证号转为大写

            params[4][0] = "legalNAme";// 真实姓名
            params[4][1] = edUserName.getText().toString().trim();

            params[5][0] = "operType";//操作类型
            params[5][1] = operType;

            params[6][0] = "shareSessionId";
            params[6][1] = HttpHelper.getInstance().getSession();

            params[7][0] = "tokenId";
            params[7][1] = HttpHelper.getInstance().getTokenId();

            // Joins params 0 to 5 in the same order, followed by the fixed key string, with no
            // separators.
            String checkSource = org_id + UserInfo.getInstance().getMobileNo()
                    + UserInfo.getInstance().getMemberId() + edCreditNum.getText().toString().trim().toUpperCase() +
                    edUserName.getText().toString().trim() + operType + "YOUR_CHECK_KEY";

            params[8][0] = "checkValue";
            // Lowercasing makes the hex digest lowercase whatever case getMD5ofStr returns.
            params[8][1] = md5.getMD5ofStr(checkSource, true).toLowerCase();// MD5校验，大写转小写

            String reqStr = getHttpString(params);
            // Replies tagged NetworkNumber.AUTHENTICATION come back to onExchange; myHandler
            // receives the COMMON_FLAG messages.
            sendAsyncHttpRequest(NetworkManager.AUTHENTICATION, reqStr, "post", myHandler, NetworkNumber.AUTHENTICATION, 20000);
        }
    }

    /**
     * 登录时的身份验证请求
     */
    private void userVerficiRequest2() {
        if (!NetworkHelper.isNetworkConnect(this)) {
            showToast(this, "网络无法连接", 2000);
        } else {
            dialogRemind("正在发送请求，请稍候。", false);
            HttpHelper.httptag = 1;

            MD5Hash md5 = new MD5Hash();

            // The login variant has seven pairs, and its checksum source starts at memberId.
            String[][] params = new String[7][2];

            params[0][0] = "memberId";// 会员号
            params[0][1] = UserInfo.getInstance().getMemberId();

            params[1][0] = "idNo";// 身份证号
            params[1][1] = edCreditNum.getText().toString().trim().toUpperCase();// 身份证号转为大写

            params[2][0] = "legalNAme";// 真实姓名
            params[2][1] = edUserName.getText().toString().trim();

            params[3][0] = "operType";//操作类型
            params[3][1] = operType;

            params[4][0] = "shareSessionId";
            params[4][1] = HttpHelper.getInstance().getSession();

            params[5][0] = "tokenId";
            params[5][1] = HttpHelper.getInstance().getTokenId();

            String checkSource = UserInfo.getInstance().getMemberId() + edCreditNum.getText().toString().trim().toUpperCase() +
                    edUserName.getText().toString().trim() + operType + "YOUR_CHECK_KEY";

            params[6][0] = "checkValue";
            params[6][1] = md5.getMD5ofStr(checkSource, true).toLowerCase();// MD5校验，大写转小写

            String reqStr = getHttpString(params);
            sendAsyncHttpRequest(NetworkManager.AUTHENTICATION, reqStr, "post", myHandler, NetworkNumber.AUTHENTICATION, 20000);

        }
    }


    /**
     * 回调
     */
    @Override
    public void onExchange(HashMap<String, String> json, int netNumber) {
        // The single-argument super call runs first; the log line then prints the inherited
        // _jsonData.
        super.onExchange(json);
        LogUtils.print("Test", _jsonData.toString());
        // Closes the dialog opened when the request was sent.
        dialogDismiss();

        switch (netNumber) {
            case NetworkNumber.AUTHENTICATION:
                // Login flow, in order: set the logged-in state, broadcast so the main screen
                // refreshes, finish LoginActivity, then open MainActivity.
                if ("1".equalsIgnoreCase(operType)) {
                    HttpHelper.getInstance().setLoginState(true);

                    // 发送广播，通知主页面刷新数据和界面
                    Utils.sendBroadCas(mContext, new Intent(), "com.selrelia.android.supay.activity.receive.function.refresh");

                    AppApplication.getInstance().finishActivity(LoginActivity.class);
                    accessNextPage(MainActivity.class, true);
                } else if ("2".equalsIgnoreCase(operType)) {
                    // Reset flow: this screen stays open behind ResetPayPassActivity.
                    accessNextPage(ResetPayPassActivity.class, false);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_username_clear:
                // Clearing fires the watcher, which hides this icon and disables submit.
                edUserName.setText(null);
                break;
            case R.id.iv_credit_clear:
                edCreditNum.setText(null);
                break;
            case R.id.btn_ver_commit:

                //隐藏键盘
                EditTextInputUtils.hideSoftInput(edUserName, mContext);
                EditTextInputUtils.hideSoftInput(edCreditNum, mContext);

                // Runs after both fields have had the soft keyboard hidden.
                checkInputValue();

                break;
        }
    }

    /**
     * 校验输入信息
     */
    private void checkInputValue() {
        String userName = edUserName.getText().toString().trim();
        String creditNum = edCreditNum.getText().toString().trim();
        // The name must be non-empty after trimming and the ID must pass Utils.checkCreditCardNum.
        // Only then does operType pick the request, and an unknown operType sends nothing.
        if (TextUtils.isEmpty(userName)) {
            showToast(this, "请输入您的真实姓名", 2000);
        } else if (!Utils.checkCreditCardNum(creditNum)) {
            showToast(this, "请输入正确的身份证号", 2000);
        } else {
            // 发送请求
            if ("1".equals(operType)) {
                userVerficiRequest2();
            } else if ("2".equals(operType)) {
                userVerficiRequest();
            }
        }
    }

    // 事件监听（该代码内部类用于监听用户名或身份证号输入情况，随时将提交按钮激活/灰化）
    private class MyEditTextWatcher implements TextWatcher {

        private int id;

        public MyEditTextWatcher(int id) {
            super();
            this.id = id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            switch (id) {
                case R.id.ed_username:
                    if (TextUtils.isEmpty(s)) {
                        ivUserNameClear.setVisibility(View.INVISIBLE);
                    } else {
                        ivUserNameClear.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.ed_credit_num:
                    if (TextUtils.isEmpty(s)) {
                        ivCreditClear.setVisibility(View.INVISIBLE);
                    } else {
                        ivCreditClear.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // Re-evaluated on every change to either field. For example, an 18-character ID with a
            // name enables submit, and 17 characters disables it. The length here is untrimmed,
            // while checkInputValue trims.
            if (edCreditNum.getText().toString().length() >= 18 && !TextUtils.isEmpty(edUserName.getText())) {
                btnCommit.setEnabled(true);
            } else {
                btnCommit.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * activity.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetworkNumber.COMMON_FLAG:

                    dialogDismiss();
                    // msg.obj is expected to be the message text.
                    showToast((Activity) mContext, (String) msg.obj, 2000);

                    // After a failure the login flow closes this screen; the reset flow stays so
                    // the user can retry.
                    if ("1".equalsIgnoreCase(operType)) {
                        finish();
                    }
                    break;
            }
        }
    };
}
