/*
 * Screen that resets the trading password by SMS code. On creation it shows the masked phone
 * number and starts the resend countdown. The user types the code, and submitting sends a signed
 * GET request; success closes this screen and two earlier ones. Both requests go through
 * sendAsyncHttpRequest: error messages come back through myHandler and results through onExchange,
 * and both paths dismiss the progress dialog opened before the request. A text watcher keeps the
 * clear icon and the submit button in step with whether the code field is empty. The countdown
 * timer is replaced on each resend and cancelled in onDestroy.
 */
package com.selrelia.android.supay.activity;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.EditTextInputUtils;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.MyCountDownTimer;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;

import java.util.HashMap;

/**
 * <p>说明：重置交易密码</p>
 *
 */

public class ResetPayPassActivity extends BaseActivity {

    // 计算 checkValue 用的签名密钥
    private static final String CHECK_KEY = "CHECK_KEY_PLACEHOLDER";

    private EditText edMsgCode; // 验证码输入框
    private TextView tvUserPhone, tvSeconds; // 手机号、倒计时
    private ImageView ivCodeClear; // 清除验证码按钮
    private Button btnCommit; // 提交按钮
    private MyCountDownTimer timer; // 倒数计时器

    private String phoneNumberStr; // 手机号
    private String idno; // 用户证件号码
    private String payPass; // 交易密码

    private Context mContext;
    /**
     * Starts false, so the submit button stays enabled until the field is first edited and then
     * emptied; the six-character check in onClick still guards submission.
     */
    private boolean isMsgCodeEmpty; // 短信验证码是否为空

    /**
     * Receives the error path of both requests. Every message dismisses the dialog, but only
     * COMMON_FLAG messages, whose obj carries the error text, also report an event and show that
     * text for two seconds.
     */
    private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            dialogDismiss();

            switch (msg.what) {
                case NetworkNumber.COMMON_FLAG: // 错误信息
                    HashMap<String, String> map = new HashMap<>();
                    map.put("result", msg.obj.toString());
                    PostbeUtils.sendPostbe("9000052", map);
                    showToast((Activity) mContext, (String) msg.obj, 2000);
                    break;
            }
        }
    };

    /**
     * View setup must come before inint, which writes the phone number into tvUserPhone and starts
     * the timer on tvSeconds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_next);
        mContext = this;
        inintView();
        inint();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume reports two events, the first tagged with the user's phone number, so
        // returning to the screen reports them again.
        HashMap<String, String> map = new HashMap<>();
        map.put("user_mp", UserInfo.getInstance().getMobileNo());
        PostbeUtils.sendPostbe("9000051", map);
        PostbeUtils.sendPostbe("9000041", null);

    }

    // 初始化控件
    private void inintView() {
        setupTopBaseView(getResources().getString(R.string.register_next_title), true);
        tvUserPhone = findViewById(R.id.tv_register_next_phmunber);
        edMsgCode = findViewById(R.id.edt_register_phonenum);
        ivCodeClear = findViewById(R.id.imv_identifying_code_del);
        tvSeconds = findViewById(R.id.tv_get_identifying_code);
        btnCommit = findViewById(R.id.btn_register_next);

        // The watcher is keyed by the field id so that its onTextChanged switch knows which field
        // changed.
        edMsgCode.addTextChangedListener(new MyEditTextWatcher(R.id.edt_register_phonenum));
        btnCommit.setText("发送新的交易密码到手机");

        // All three clicks are handled by the activity itself in onClick.
        ivCodeClear.setOnClickListener(this);
        btnCommit.setOnClickListener(this);
        tvSeconds.setOnClickListener(this);
    }

    // 初始化
    private void inint() {

        idno = getIntent().getStringExtra("param1");
        payPass = getIntent().getStringExtra("param2");
        // The phone number comes from the logged-in user rather than from the intent, and is shown
        // with its middle hidden.
        phoneNumberStr = UserInfo.getInstance().getMobileNo();
        tvUserPhone.setText(Utils.centerHidePhone(phoneNumberStr));

        // The countdown starts as soon as the screen opens, before any resend from this screen.
        refreshTimer();

    }

    // 刷新倒数计时器
    private void refreshTimer() {
        // 短信验证码按钮
        timer = new MyCountDownTimer(this, tvSeconds);
        // Always creates a new timer bound to tvSeconds; the resend path cancels the previous one
        // first, so the field holds only the running timer.
        timer.start();
    }

    // 销毁倒数计时器
    private void cancleTimer() {

        // Nulling the field makes a second call, such as the one in onDestroy after a resend, do
        // nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    // 发送验证码
    private void sendActivationCode() {

        // Without a connection only a toast is shown and no dialog is opened, so there is nothing
        // to dismiss.
        if (!NetworkHelper.isNetworkConnect(this)) {
            showToast(this, "网络无法连接", 2000);
        } else {
            dialogRemind("正在发送短信验证码，请稍候。", false);

            HttpHelper.httptag = 1;

            String url = NetworkManager.MOBILE_VALID_NUM_L;

            MD5Hash md5Hash = new MD5Hash();
            // Each row is a name/value pair, passed in this order to getHttpString.
            String[][] cmdParams = new String[6][2];
            cmdParams[0][0] = "orgId";
            cmdParams[0][1] = org_id;
            cmdParams[1][0] = "mobileNo";
            cmdParams[1][1] = phoneNumberStr;
            cmdParams[2][0] = "chkType";
            cmdParams[2][1] = "5";
            cmdParams[3][0] = "shareSessionId";
            cmdParams[3][1] = HttpHelper.getInstance().getSession();
            cmdParams[4][0] = "tokenId";
            cmdParams[4][1] = HttpHelper.getInstance().getTokenId();
            cmdParams[5][0] = "checkValue";
            // The digest joins orgId, mobile number and chkType in the order of the first three
            // pairs, then the key; the literal "5" here must match the chkType value above.
            cmdParams[5][1] = md5Hash.getMD5ofStr(cmdParams[0][1] + phoneNumberStr + "5" + CHECK_KEY);

            // The request is tagged MOBILE_VALID_NUM_L; onExchange has no case for that tag, so a
            // successful send only dismisses the dialog.
            String reqStr = getHttpString(cmdParams);

            // 重新发送短信验证码
            sendAsyncHttpRequest(url, reqStr, "get",
                    myHandler, NetworkNumber.MOBILE_VALID_NUM_L, 20000);

        }

    }

    // 获取新的交易密码
    private void requestResetPayPass() {
        if (!NetworkHelper.isNetworkConnect(this)) {
            showToast(getString(R.string.err_unconnect));
        } else {

            dialogRemind("正在发送请求，请稍候。", false);

            HttpHelper.httptag = 1;

            String url = NetworkManager.RESET_PAYPASS;

            MD5Hash md5Hash = new MD5Hash();
            // Seven pairs; validateCode is the trimmed field text, the same value onClick checked
            // for a length of six.
            String[][] cmdParams = new String[7][2];
            cmdParams[0][0] = "memberId";
            cmdParams[0][1] = UserInfo.getInstance().getMemberId();
            cmdParams[1][0] = "loginId";
            cmdParams[1][1] = UserInfo.getInstance().getMobileNo();
            cmdParams[2][0] = "orgId";
            cmdParams[2][1] = org_id;
            cmdParams[3][0] = "validateCode";
            cmdParams[3][1] = edMsgCode.getText().toString().trim();
            cmdParams[4][0] = "shareSessionId";
            cmdParams[4][1] = HttpHelper.getInstance().getSession();
            cmdParams[5][0] = "tokenId";
            cmdParams[5][1] = HttpHelper.getInstance().getTokenId();
            cmdParams[6][0] = "checkValue";
            // The digest joins memberId, mobile number, orgId and the trimmed code in the order of
            // the first four pairs, then the key. Unlike the SMS request, getMD5ofStr is called
            // with true here and the result is lowercased.
            cmdParams[6][1] = md5Hash.getMD5ofStr(UserInfo.getInstance().getMemberId() + UserInfo
                    .getInstance
                            ().getMobileNo() + org_id + edMsgCode.getText().toString().trim() + CHECK_KEY, true).toLowerCase();

            String reqStr = getHttpString(cmdParams);

            sendAsyncHttpRequest(url, reqStr, "get",
                    myHandler, NetworkNumber.RESETPAYPASS, 20000);

        }

    }

    /**
     * Result callback for both requests; the dialog is dismissed for every tag, but only
     * RESETPAYPASS gets further handling.
     */
    @Override
    public void onExchange(HashMap<String, String> jsonData, int msgStateId) {
        super.onExchange(jsonData);
        LogUtils.print("Test", _jsonData.toString());

        dialogDismiss();

        switch (msgStateId) {
            // On success the event is reported and a toast shown. The application is then asked to
            // finish PasswordAlterActivity and AuthenticationActivity before this screen finishes
            // itself.
            case NetworkNumber.RESETPAYPASS: // 交易密码重置成功

                HashMap<String, String> map = new HashMap<>();
                map.put("result", "交易密码重置成功！");
                PostbeUtils.sendPostbe("9000051", map);

                showToast(this, "交易密码重置成功！", 2000);
                // 关闭前面页面
                AppApplication.getInstance().finishActivity(PasswordAlterActivity
                        .class);
                AppApplication.getInstance().finishActivity
                        (AuthenticationActivity.class);

                ResetPayPassActivity.this.finish();

                break;

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imv_identifying_code_del: // 清除验证码

                // Clearing fires the text watcher, which hides the clear icon and disables the
                // submit button.
                edMsgCode.setText(null);
                break;

            case R.id.btn_register_next: // 提交请求之后获取相关信息

                // Exactly six characters after trimming are required: " 123456 " passes, while
                // "12345" or "1234567" shows the format toast and sends nothing.
                if (edMsgCode.getText().toString().trim().length() != 6) {

                    showToast(this, "验证码格式错误", 2000);

                } else {
                    // 请求重置交易密码
                    requestResetPayPass();
                }

                break;

            case R.id.tv_get_identifying_code:

                // Clicks on the countdown view count only while it is enabled.
                if (tvSeconds.isEnabled()) {
                    PostbeUtils.sendPostbe("9000042", null); // 再次
                    // 发短信
                    // 隐藏软键盘
                    EditTextInputUtils.hideSoftInput(edMsgCode, mContext);

                    // The request is sent first, then the old timer is cancelled and a fresh one
                    // started, so the countdown restarts from the moment of the resend.
                    sendActivationCode();
                    cancleTimer();
                    refreshTimer();
                }
                break;
        }
    }

    // 改变按钮状态
    private void changeBtnState() {

        // The button's enabled state mirrors isMsgCodeEmpty as last set by the watcher.
        if (isMsgCodeEmpty) {
            btnCommit.setEnabled(false);
        } else {
            // 按钮可点击
            btnCommit.setEnabled(true);
        }

    }

    // EditText内容改变的监听事件
    private class MyEditTextWatcher implements TextWatcher {

        /**
         * Identifies the field this watcher was attached to; only the code field's id is handled.
         */
        private int id;

        public MyEditTextWatcher(int id) {
            super();
            this.id = id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            switch (id) {
                case R.id.edt_register_phonenum: // 验证码输入框

                    // Empty means zero length, so a field holding only spaces counts as non-empty
                    // here and is rejected later by the trimmed length check.
                    if (TextUtils.isEmpty(s.toString())) {
                        ivCodeClear.setVisibility(View.INVISIBLE);
                        isMsgCodeEmpty = true;

                    } else {
                        ivCodeClear.setVisibility(View.VISIBLE);
                        isMsgCodeEmpty = false;

                    }
                    break;
            }

            // Called for any id, even one the switch does not handle.
            changeBtnState();

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so it stops driving tvSeconds once the screen is gone.
        cancleTimer();
    }

}
