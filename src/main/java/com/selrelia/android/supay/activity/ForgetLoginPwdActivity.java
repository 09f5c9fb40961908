/*
 * First step of resetting a login password. The user enters a mobile number, which is checked
 * locally and then submitted to the RESET_LPWD endpoint. A reply whose respCode is 000 reaches
 * onExchange, which opens RegisterNextActivity with the number and flag 3. Messages delivered
 * through MyHandler are shown as toasts. Both paths dismiss the progress dialog that
 * reqResetLoginPwd opens.
 */
package com.selrelia.android.supay.activity;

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
import android.widget.Toast;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ForgetLoginPwdActivity extends BaseActivity {
    private EditText edtMobile;
    private ImageView btnDel;
    private Button btnNext;
    /**
     * MyHandler holds this activity only weakly, so a pending reply does not keep a closed screen
     * alive.
     */
    private MyHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_lpwd);
        setupTopBaseView(getString(R.string.forget_lpwd), true);
        mHandler = new MyHandler(this);
        AppApplication.getInstance().addActivity(this);

        edtMobile = findViewById(R.id.edt_forget_mobile);
        btnNext = findViewById(R.id.btn_next);
        btnDel = findViewById(R.id.iv_forget_mobile_del);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field triggers afterTextChanged, which disables the next button and
                // hides this delete icon.
                edtMobile.setText("");
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(edtMobile.getText().toString())) {
                    showToast(ForgetLoginPwdActivity.this, "手机号不能为空", Toast.LENGTH_SHORT);
                } else if (edtMobile.getText().length() == 11 && edtMobile.getText().toString().startsWith("1")) {
                    if (!NetworkHelper.isNetworkConnect(ForgetLoginPwdActivity.this)) {
                        showToast(ForgetLoginPwdActivity.this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);
                    } else {
                        HashMap<String,String> map = new HashMap<>();
                        map.put("user_mp", edtMobile.getText().toString());
                        // The tracking event carrying the entered number is sent before the
                        // request is made.
                        PostbeUtils.sendPostbe("9000047", map);
                        reqResetLoginPwd();
                    }
                } else {
                    showToast(ForgetLoginPwdActivity.this, "手机号格式有误", Toast.LENGTH_SHORT);
                }
            }
        });

        edtMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The next button is enabled only while the field holds text, and the delete icon
                // follows the same rule.
                if (!TextUtils.isEmpty(s.toString())) {
                    btnNext.setEnabled(true);
                    btnDel.setVisibility(View.VISIBLE);
                } else {
                    btnNext.setEnabled(false);
                    btnDel.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onExchange(HashMap<String, String> jsonData, int netNumber) {
        super.onExchange(jsonData, netNumber);
        dialogDismiss();
        // Only respCode 000 moves on; any other code only closes the dialog here.
        if ("000".equals(jsonData.get("respCode"))) {
            Intent intent = new Intent(this, RegisterNextActivity.class);
            intent.putExtra("user_phonenumber", edtMobile.getText().toString());
            // The number and flag 3 are the only values passed to RegisterNextActivity for the
            // next step.
            intent.putExtra("flag", 3);
            startActivity(intent);
        }
    }

    private void reqResetLoginPwd() {
        if (!NetworkHelper.isNetworkConnect(this)) {
            showToast(this, getString(R.string.err_unconnect), 2000);
        } else {
            dialogRemind("正在提交,请稍候", false);
            // Sets the static HttpHelper.httptag field before the request; the value is shared by
            // all callers.
            HttpHelper.httptag = 1;
            MD5Hash md5 = new MD5Hash();
            // Eight key/value rows, in this order, become the request body through getHttpString.
            // stepFlag is 1, and the password, code, session and token fields are sent empty.
            String[][] array = new String[8][2];
            array[0][0] = "orgId";
            array[0][1] = getString(R.string.org_id);
            array[1][0] = "loginId";
            array[1][1] = edtMobile.getText().toString().trim();
            array[2][0] = "loginPwd";
            array[2][1] = "";
            array[3][0] ="validateCode";
            array[3][1] = "";
            array[4][0] ="stepFlag";
            array[4][1] = "1";
            array[5][0] ="shareSessionId";
            array[5][1] ="";
            array[6][0] = "tokenId";
            array[6][1] = "";
            array[7][0] = "checkValue";
            // checkValue is the MD5 of the first five values, concatenated in array order with a
            // fixed suffix added. Changing any of those values, or their order, changes the
            // checksum. shareSessionId and tokenId are not part of it.
            array[7][1] = md5.getMD5ofStr(array[0][1] + array[1][1] + array[2][1] + array[3][1] + array[4][1] + "YOUR_CHECK_VALUE_SALT");
            String reqStr = getHttpString(array);
            // mHandler and NetworkNumber.RESET_LPWD are passed along so the reply can be routed
            // back to this screen.
            sendAsyncHttpRequest(NetworkManager.RESET_LPWD, reqStr, "post", mHandler, NetworkNumber.RESET_LPWD, 20000);
        }

    }

    static class MyHandler extends Handler {
        private WeakReference<ForgetLoginPwdActivity> mOuter;

        public MyHandler(ForgetLoginPwdActivity activity) {
            mOuter = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ForgetLoginPwdActivity outer = mOuter.get();
            // A reply that arrives after the activity has been collected is dropped silently.
            if (outer != null) {
                outer.dialogDismiss();
                switch (msg.what) {
                    case NetworkNumber.COMMON_FLAG:
                        // Concatenating with an empty string turns a null msg.obj into the text
                        // null instead of throwing.
                        outer.showToast(msg.obj + "");
                        break;
                    default:
                        break;
                }
            }
        }
    }



}
