/*
 * Final step of the login-password reset: it takes a new password in a SafeEditView and sends it
 * to the reset endpoint as stepFlag 3, together with the login id passed from
 * RegisterNextActivity. The Confirm button is enabled only while the field is non-empty. On click,
 * the password is checked against a letters-and-digits pattern before any request is made.
 * onExchange closes the screen when the response code is "000". Error messages posted as
 * COMMON_FLAG are shown through a weakly held static handler.
 */
package com.selrelia.android.supay.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.MD5Hash;
import com.calmeza.safeinputlib.SafeEditView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 输入新的登录密码，点击确认重置，调用重置登录密码接口（stepFlag=3）
 */
public class ResetLoginPwd extends BaseActivity{

    /**
     * Static handler subclass holding the activity weakly, so queued messages do not keep a
     * finished screen in memory.
     */
    private MyHandler mHandler;
    private SafeEditView edtPwd;
    private Button btnNext;
    private ImageView ivEye;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_lpwd);
        setupTopBaseView("重置登录密码",true);
        mHandler=new MyHandler(this);
        edtPwd = findViewById(R.id.edt_resetl_pwd);
        btnNext = findViewById(R.id.btn_next);
        ivEye = findViewById(R.id.iv_resetl_eye);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts 6 to 20 ASCII letters and digits that are neither all digits nor all
                // letters, e.g. "abc123" passes while "123456" and "abcdef" fail.
                Boolean flag = edtPwd.getText1().matches("(?!^[0-9]*$)(?!^[a-zA-Z]*$)^([a-zA-Z0-9]{6,20})$");
                if(!flag){
                    showToast("新密码必须由6-20位英文字母和数字组成!");
                }else {
                    // The network is checked here and again in reqResetLoginPwd; only the first
                    // check runs on the click path in practice.
                    if (!NetworkHelper.isNetworkConnect(ResetLoginPwd.this)) { // 无网络
                        showToast(getString(R.string.err_unconnect));
                    } else {
                        reqResetLoginPwd();
                    }
                }
            }
        });
        edtPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button's enabled state follows emptiness only; format is validated on click.
                if(TextUtils.isEmpty(s.toString())){
                    btnNext.setEnabled(false);
                }else{
                    btnNext.setEnabled(true);
                }
            }
        });
        ivEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag tracks visibility: "0" switches to shown; any other tag, including none,
                // switches to hidden and stores "0".
                if ("0".equals(v.getTag())) {
                    v.setTag("1");
                    ivEye.setImageResource(R.drawable.btn_showpass);
                    edtPwd.setKeyShow(true);
                } else {
                    v.setTag("0");
                    ivEye.setImageResource(R.drawable.btn_hidepass);
                    edtPwd.setKeyShow(false);
                }
            }
        });
    }

    private void reqResetLoginPwd() {
        if (!NetworkHelper.isNetworkConnect(this)) { // 无网络
            showToast(this,getString(R.string.err_unconnect),2000);
        } else {
            // The progress dialog is closed either by onExchange or by MyHandler when an error
            // message arrives.
            dialogRemind("正在提交,请稍候", false);
            HttpHelper.httptag = 1;
            MD5Hash md5 = new MD5Hash();
            // The new password is hashed with the same fixed-suffix MD5 scheme used at
            // registration, so the server receives matching hashes.
            String newpsdMd5result = md5.getMD5ofStr(edtPwd.getText1().trim()+"SELRELIA");
            String[][] array = new String[5][2];
            array[0][0] = "orgId";
            array[0][1] = getString(R.string.org_id);
            array[1][0] = "loginId";
            array[1][1] = getIntent().getStringExtra("loginId");
            array[2][0] = "loginPwd";
            array[2][1] = newpsdMd5result;
            array[3][0] = "stepFlag";
            array[3][1] = "3";
            array[4][0] = "checkValue";
            // Digest over orgId, loginId, hashed password and stepFlag in field order, plus the
            // suffix; checkValue itself is excluded.
            array[4][1] = md5.getMD5ofStr(
                    array[0][1] + array[1][1] + array[2][1] + array[3][1] + "SELRELIA");
            String reqStr = getHttpString(array);
            sendAsyncHttpRequest(NetworkManager.RESET_LPWD, reqStr, "post", mHandler,
                    NetworkNumber.RESET_LPWD, 20000);
        }
    }

    @Override
    public void onExchange(HashMap<String, String> jsonData, int netNumber) {
        super.onExchange(jsonData, netNumber);
        dialogDismiss();
        // Only respCode "000" is treated as success; any other code leaves the screen open with
        // the dialog already dismissed.
        if ("000".equals(jsonData.get("respCode"))) {
            showToast("登录密码重置成功!");
            finish();
        }
    }

    static class MyHandler extends Handler{
        private WeakReference<ResetLoginPwd> mOuter;

        public MyHandler(ResetLoginPwd activity) {
            mOuter = new WeakReference<ResetLoginPwd>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the message is dropped silently.
            ResetLoginPwd outer =  mOuter.get();
            if(outer != null){
                outer.dialogDismiss();
                switch (msg.what) {
                    case NetworkNumber.COMMON_FLAG:
                        // String concatenation turns whatever object was posted into text for the
                        // toast.
                        outer.showToast(msg.obj+"");
                        break;

                }
            }
        }
    }
}
