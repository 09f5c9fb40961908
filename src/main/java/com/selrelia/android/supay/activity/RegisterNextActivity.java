/*
 * Second step of both sign-up and login-password reset: it shows the masked phone number passed in
 * the intent, collects a six-digit SMS code and submits it. The integer extra "flag" picks the
 * path. With 0, the code and the stored password go to the register endpoint. With 3, the code is
 * checked against the reset endpoint (stepFlag 2) and control passes to ResetLoginPwd. Every
 * request is a name/value array signed with an MD5 checkValue and sent asynchronously; onExchange
 * turns the result into a Message that myHandler acts on. A countdown timer bound to the resend
 * text starts on creation, restarts on each resend and is cancelled in onDestroy.
 */
package com.selrelia.android.supay.activity;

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
import android.widget.TextView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.AppConstant;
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
import com.selrelia.android.supay.utils.SharedPrefUtil;
import com.selrelia.android.supay.utils.Utils;

import java.util.HashMap;

/**
 * 注册下一步，点击下一步，调用注册接口 <br>
 */
public class RegisterNextActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvPhoneNumber;
    private EditText edtIdentifyingCode;
    private ImageView imvDel;
    private TextView tvActivateCode;
    private Button btnNext;
    private Context mContext;
    /**
     * Phone number and plain password arrive as intent extras from the previous screen; the
     * password is only used, hashed, in registerRequest.
     */
    private String phoneNumberStr;
    private String passwordStr;
    /**
     * Filled from the input box on each Next click; registerRequest and checkActivationCodeReset
     * read it, so they must run after that assignment.
     */
    private String identifyingCodeStr;
    /**
     * At most one timer is alive: callers always run cancleTimer before refreshTimer so a resend
     * never leaves an older countdown writing to the same view.
     */
    private MyCountDownTimer timer;
    // 验证码输入框是否已输入
    private boolean hasIdentifyingCode = false;
    private SharedPrefUtil spu; // 保存用户手机号码
    /**
     * Copied from the intent and written to preferences by savePhonenumber only after registration
     * succeeds.
     */
    private boolean ispPhnumRemember; // 是否记住手机号码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_next);
        inintView();
        inint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a fixed event code through PostbeUtils on every resume; a second code is added
        // only on the reset path (flag 3).
        PostbeUtils.sendPostbe("9000004", null);
        if (getIntent().getIntExtra("flag", 0) == 3) {
            PostbeUtils.sendPostbe("9000041", null);
        }
    }

    private void inintView() {
        setupTopBaseView(getResources().getString(R.string.register_next_title), true);
        tvPhoneNumber = findViewById(R.id.tv_register_next_phmunber);
        edtIdentifyingCode = findViewById(R.id.edt_register_phonenum);
        imvDel = findViewById(R.id.imv_identifying_code_del);
        tvActivateCode = findViewById(R.id.tv_get_identifying_code);
        btnNext = findViewById(R.id.btn_register_next);
    }

    /**
     * Order matters: the intent extras must be read before the masked number is displayed, and the
     * timer starts at once because reaching this screen implies a code was just sent.
     */
    private void inint() {
        AppApplication.getInstance().addActivity(this);
        mContext = this;
        phoneNumberStr = getIntent().getStringExtra("user_phonenumber");
        passwordStr = getIntent().getStringExtra("user_password");
        ispPhnumRemember = getIntent().getBooleanExtra("ispPhnumRemember", false);
        tvPhoneNumber.setText(hideMobileNumber(phoneNumberStr));
        imvDel.setOnClickListener(this);
        tvActivateCode.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        edtIdentifyingCode.addTextChangedListener(new MyEditTextWatcher());
        // Preference file shared with the login screen's remembered-number feature;
        // savePhonenumber writes to it.
        spu = new SharedPrefUtil(mContext, "login_user_phnumber");
        // Clears any previous timer before starting a fresh one; on first creation timer is still
        // null, so this is a no-op.
        cancleTimer();
        refreshTimer();
    }

    private void refreshTimer() {
        timer = new MyCountDownTimer(this, tvActivateCode);
        timer.start();
    }

    private void cancleTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register_next:
                // Trimmed, so a code typed with surrounding spaces still passes the length check;
                // only exactly six characters are accepted, e.g. "12345" is rejected with a toast.
                identifyingCodeStr = edtIdentifyingCode.getText().toString().trim();
                EditTextInputUtils.hideSoftInput(edtIdentifyingCode, mContext);
                // 长度检查
                if (identifyingCodeStr.length() != 6) {
                    showToast(this,"验证码格式错误",2000);
                } else {
                    // Any flag other than 0 or 3 passes the length check but sends nothing.
                    int flag = getIntent().getIntExtra("flag", 0);
                    if (flag == 0) {
                        registerRequest();
                    } else if (flag == 3) {
                        checkActivationCodeReset();
                    }
                }
                break;
            case R.id.imv_identifying_code_del:
                edtIdentifyingCode.setText(null);
                break;
            case R.id.tv_get_identifying_code:
                // Resend only acts while the text view is enabled; the view is handed to
                // MyCountDownTimer, so the countdown decides when taps are accepted.
                if (tvActivateCode.isEnabled()) {
                    int flag = getIntent().getIntExtra("flag", 0);
                    if (flag == 3) {
                        PostbeUtils.sendPostbe("9000042", null);
                        // The reset path asks for the code through the reset endpoint (stepFlag
                        // 1); other flags use the generic SMS endpoint.
                        sendActivationCodeReset();
                    } else {
                        sendActivationCode();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 重置登录密码-发送验证码接口(stepFlag=1)
     */
    private void sendActivationCodeReset() {
        if (!NetworkHelper.isNetworkConnect(mContext)) { // 无网络
            showToast(this,getString(R.string.err_unconnect),2000);
        } else {
            cancleTimer();
            refreshTimer();
            HttpHelper.httptag = 1;
            MD5Hash md5 = new MD5Hash();
            // Eight fields are sent even though password, code and session values are empty at
            // step 1; checkValue covers only the first five values plus a fixed suffix.
            String[][] array = new String[8][2];
            array[0][0] = "orgId";
            array[0][1] = getString(R.string.org_id);
            array[1][0] = "loginId";
            array[1][1] = getIntent().getStringExtra("user_phonenumber");
            array[2][0] = "loginPwd";
            array[2][1] = "";
            array[3][0] = "validateCode";
            array[3][1] = "";
            array[4][0] = "stepFlag";
            array[4][1] = "1";
            array[5][0] = "shareSessionId";
            array[5][1] = "";
            array[6][0] = "tokenId";
            array[6][1] = "";
            array[7][0] = "checkValue";
            array[7][1] = md5.getMD5ofStr(
                    array[0][1] + array[1][1] + array[2][1] + array[3][1] + array[4][1] + "SELRELIA");
            String reqStr = getHttpString(array);
            // The response number RESET_LPWD has no case in onExchange, so a success yields a
            // Message with what 0 and the handler only dismisses the dialog.
            sendAsyncHttpRequest(NetworkManager.RESET_LPWD, reqStr, "post", myHandler,
                    NetworkNumber.RESET_LPWD, 20000);
        }
    }

    /**
     * 重置密码-验证验证码（stepFlag=2）
     */
    private void checkActivationCodeReset() {
        if (!NetworkHelper.isNetworkConnect(mContext)) { // 无网络
            showToast(this,getString(R.string.err_unconnect),2000);
        } else {
            // No timer restart here, unlike the send methods, because this step only verifies the
            // code already typed.
            HttpHelper.httptag = 1;
            MD5Hash md5 = new MD5Hash();
            String[][] array = new String[8][2];
            array[0][0] = "orgId";
            array[0][1] = getString(R.string.org_id);
            array[1][0] = "loginId";
            array[1][1] = getIntent().getStringExtra("user_phonenumber");
            array[2][0] = "loginPwd";
            array[2][1] = "";
            array[3][0] = "validateCode";
            array[3][1] = identifyingCodeStr;
            array[4][0] = "stepFlag";
            array[4][1] = "2";
            array[5][0] = "shareSessionId";
            array[5][1] = "";
            array[6][0] = "tokenId";
            array[6][1] = "";
            array[7][0] = "checkValue";
            array[7][1] = md5.getMD5ofStr(
                    array[0][1] + array[1][1] + array[2][1] + array[3][1] + array[4][1] + "SELRELIA");
            String reqStr = getHttpString(array);
            // Same URL as the send step; the distinct response number RESET_LPWD_CHECK is what
            // makes onExchange move on to the new-password screen.
            sendAsyncHttpRequest(NetworkManager.RESET_LPWD, reqStr, "post", myHandler,
                    NetworkNumber.RESET_LPWD_CHECK, 20000);
        }
    }

    /**
     * 发送验证码
     */
    private void sendActivationCode() {
        if (!NetworkHelper.isNetworkConnect(this)) {
            showToast(this,"网络无法连接",2000);
        } else {
            cancleTimer();
            refreshTimer();
            dialogRemind("正在发送短信验证码，请稍候。",false);
            HttpHelper.httptag = 1;
            // The flag also indexes AppConstant.chkType, so the SMS check type follows the
            // screen's mode, e.g. flag 0 uses chkType[0].
            int flag = getIntent().getIntExtra("flag", 0);
            MD5Hash md5 = new MD5Hash();
            // 参数信息
            String[][] array = new String[4][2];
            array[0][0] = "orgId";
            array[0][1] = org_id;
            array[1][0] = "mobileNo";
            array[1][1] = phoneNumberStr;
            array[2][0] = "chkType";
            array[2][1] = AppConstant.chkType[flag];
            array[3][0] = "checkValue";
            // The digest concatenates orgId, phone number and check type in that order plus the
            // fixed suffix; reordering the terms gives a different value.
            array[3][1] = md5.getMD5ofStr(array[0][1] + phoneNumberStr + AppConstant.chkType[flag] + "SELRELIA");

            String reqStr = getHttpString(array);
            LogUtils.print("json",reqStr);
            sendAsyncHttpRequest(NetworkManager.MOBILE_VALID_NUM, reqStr, "get", myHandler,
                    NetworkNumber.MOBILE_VALID_NUM, 20000);
        }
    }

    private void registerRequest() {
        if (!NetworkHelper.isNetworkConnect(this)) {
            showToast(this,"网络无法连接",2000);
        } else {
            dialogRemind("正在提交注册请求，请稍候。",false);
            HttpHelper.httptag = 1;
            MD5Hash md5 = new MD5Hash();
            // MD5加密的密码
            String psdMd5result = md5.getMD5ofStr(passwordStr + "SELRELIA");
            String[][] array = new String[7][2];
            array[0][0] = "loginId";
            array[0][1] = phoneNumberStr;
            array[1][0] = "password";
            array[1][1] = psdMd5result;
            array[2][0] = "validateCode";
            array[2][1] = identifyingCodeStr;
            array[3][0] = "stepFlag";
            array[3][1] = AppConstant.stepFlag[1];
            array[4][0] = "orgId";
            array[4][1] = org_id;
            array[5][0] = "version";
            array[5][1] = "1.2.3";
            array[6][0] = "checkValue";
            // checkvalue的排序phoneNumberStr + psdMd5result + identifyingCodeStr + stepFlag + org_id + version
            array[6][1] = md5.getMD5ofStr(
                    phoneNumberStr + psdMd5result + identifyingCodeStr + AppConstant.stepFlag[1] + array[4][1] + "1.2.3" + "SELRELIA");
            String reqStr = getHttpString(array);
            sendAsyncHttpRequest(NetworkManager.REGISTER, reqStr, "post", myHandler, NetworkNumber.REGISTER, 20000);
        }
    }

    @Override
    public void onExchange(HashMap<String, String> jsonData, int netNumber) {
        super.onExchange(jsonData, netNumber);
        // onExchange turns each network result into a Message so the UI work runs in myHandler;
        // response numbers without a case leave what at 0.
        Message msg = new Message();
        switch (netNumber) {
            case NetworkNumber.REGISTER:
                msg.obj = "注册成功！";
                msg.what = 2;
                break;
            case NetworkNumber.MOBILE_VALID_NUM: // 发送验证码成功
                msg.obj = "短信验证码发送成功！";
                msg.what = 1;
                break;
            case NetworkNumber.RESET_LPWD_CHECK:
                msg.what = 3;
                break;
        }
        // Always posted, even for unmatched numbers, so the progress dialog is dismissed in every
        // case.
        myHandler.sendMessage(msg);
    }

    private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Dismissed first, whichever branch follows, because both sendActivationCode and
            // registerRequest open a progress dialog.
            dialogDismiss();
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        showToast(_activity, msg.obj.toString(),2000);
                    }
                    break;
                case 2:
                    // Registration success: remember (or clear) the phone number, fill UserInfo
                    // from the response, mark the session logged in with zeroed verification
                    // flags, and broadcast a refresh before offering identity verification.
                    savePhonenumber(phoneNumberStr, ispPhnumRemember);
                    /** 保存登录成功后返回的数据，并填充userInfo **/
                    setLoginOrRegisterSuccessUserInfo(_jsonData);
                    UserInfo.getInstance().setIsBW("0");
                    UserInfo.getInstance().setAuthStat("0");
                    UserInfo.getInstance().setIsApprove("0");
                    HttpHelper.getInstance().setLoginState(true);
                    // The action string must match the receiver registered elsewhere for the
                    // function-refresh event.
                    Utils.sendBroadCas(mContext, new Intent(), "com.selrelia.android.supay.activity.receive.function.refresh");
                    if (msg.obj.toString() != null) {
                        showDialogOKCancel(mContext, "实名认证可享受更多服务！", "注册成功！", 1, "立即认证", "稍后再说", false);
                    }
                    break;
                case 3:
                    if (msg.obj != null) {
                        showToast(_activity, msg.obj.toString(),2000);
                    }
                    // Closes both the forgot-password screen and this one through AppApplication
                    // before opening ResetLoginPwd, so the back stack skips the code entry.
                    AppApplication.getInstance().finishActivity(ForgetLoginPwdActivity.class);
                    AppApplication.getInstance().finishActivity(RegisterNextActivity.class);
                    Intent intent = new Intent(RegisterNextActivity.this, ResetLoginPwd.class);
                    // The code is read again from the input box here, untrimmed, and passed with
                    // the login id; ResetLoginPwd sends that login id in its final step.
                    intent.putExtra("validateCode", edtIdentifyingCode.getText().toString());
                    intent.putExtra("loginId", getIntent().getStringExtra("user_phonenumber"));
                    startActivity(intent);
                    break;
                case NetworkNumber.COMMON_FLAG:
                    if (msg.obj != null) {
                        showToast(_activity, msg.obj.toString(),2000);
                    }
                    break;
            }
        }
    };

    /**
     * 立即认证
     */
    @Override
    public void dialogOK(int dialogIndex) {
        // "Verify now": closes the login and registration screens, then opens the
        // identity-verification form.
        finishBackAct();
        Intent indenf = new Intent(RegisterNextActivity.this, IdentityVerificationFillInfoActivity.class);
        startActivity(indenf);
    }

    /**
     * 稍后再说
     */
    @Override
    public void dialogCancel(int dialogIndex) {
        finishBackAct();
    }

    /**
     * Uses the static instance fields of LoginActivity and RegisterFristActivity; either may be
     * null if that screen is not alive, hence the checks.
     */
    private void finishBackAct() { // 由于进入实名认证界面，之前的界面finish
        if (LoginActivity.instance != null) {
            LoginActivity.instance.finish();
        }
        if (RegisterFristActivity.instance != null) {
            RegisterFristActivity.instance.finish();
        }
        finish();
    }

    private class MyEditTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any non-empty text shows the clear icon and enables Next; the six-digit rule is
            // enforced only when Next is clicked.
            if (TextUtils.isEmpty(s)) {
                imvDel.setVisibility(View.INVISIBLE);
                hasIdentifyingCode = false;
            } else {
                imvDel.setVisibility(View.VISIBLE);
                hasIdentifyingCode = true;
            }
            changeBtnState();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Keeps the first three and last four characters when the value has at least 11, e.g.
     * "12345678901" becomes "123****8901"; shorter or null values are returned unchanged.
     */
    private String hideMobileNumber(String value) {
        if (value != null && value.length() >= 11) {
            value = value.substring(0, 3) + "****" + value.substring(value.length() - 4, value.length());
        }
        return value;
    }

    private void changeBtnState() {
        if (hasIdentifyingCode) {
            btnNext.setEnabled(true);
        } else {
            btnNext.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it does not keep updating the text view after the screen is gone.
        cancleTimer();
    }

    /**
     * 保存用户登录手机号码
     */
    private void savePhonenumber(String phoneNumber, boolean ispPhnumRemember) {
        // Stores the remember flag and either the number or an empty string, so turning the option
        // off also wipes a previously saved number.
        if (spu != null) {
            spu.setSharedBoolean("sp_is_remember_phone_number", ispPhnumRemember);
            if (ispPhnumRemember) {
                spu.setSharedStr("sp_login_phone_number", phoneNumber);
            } else {
                spu.setSharedStr("sp_login_phone_number", "");
            }
        }
    }
}
