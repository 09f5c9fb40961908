/*
 * Collects a legal name and ID number for real-name verification and keeps the commit button
 * disabled until both fields are filled and the agreement checkbox is ticked. Both text watchers
 * and the checkbox toggle call changeBtnState, so the button state is worked out again after every
 * edit or toggle. Commit runs checkInputValue before userVerficiRequest builds and sends the
 * signed request. A successful reply arrives in onExchange, which updates the UserInfo singleton
 * and moves to the result screen. A COMMON_FLAG message to myHandler instead shows its text as a
 * toast.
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

import com.selrelia.android.supay.R;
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
 * 信息补录
 */
public class IdentityVerificationFillInfoActivity extends BaseActivity implements View.OnClickListener {
    private Context mContext;
    private EditText edUserName, edCreditNum;
    private Button btnCommit;
    private ImageView ivUserNameClear, ivCreditClear;
    private ImageView ivCheckBox;
    private Button btnServerPage;
    /**
     * Agreement checkbox state; it starts unticked, so the commit button stays disabled until
     * iv_checkbox is tapped.
     */
    private boolean checkBoxFlag = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identityverification_fillinfo);
        mContext = this;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PostbeUtils.sendPostbe("9000044", null);
    }

    private void initView() {
        setupTopBaseView("实名认证",true);
        edUserName = findViewById(R.id.ed_username);
        edCreditNum = findViewById(R.id.ed_credit_num);
        btnCommit = findViewById(R.id.btn_ver_commit);
        ivUserNameClear = findViewById(R.id.iv_username_clear);
        ivCreditClear = findViewById(R.id.iv_credit_clear);
        ivCheckBox = findViewById(R.id.iv_checkbox);
        btnServerPage = findViewById(R.id.btn_serverpage);
        edUserName.setHintTextColor(getResources().getColor(R.color.text_hint));
        edCreditNum.setHintTextColor(getResources().getColor(R.color.text_hint));
        // Each watcher keeps its EditText's id so one class can pick which clear icon to show or
        // hide.
        edUserName.addTextChangedListener(new MyEditTextWatcher(R.id.ed_username));
        edCreditNum.addTextChangedListener(new MyEditTextWatcher(R.id.ed_credit_num));

        ivUserNameClear.setOnClickListener(this);
        ivCreditClear.setOnClickListener(this);
        ivCheckBox.setOnClickListener(this);
        btnServerPage.setOnClickListener(this);
        btnCommit.setOnClickListener(this);
    }
    /**
     * 用户实名认证
     */
    private void userVerficiRequest() {
        // With no connection nothing is sent and no dialog opens; the toast is the only feedback.
        if (!NetworkHelper.isNetworkConnect(this)) {
            showToast(this, "网络无法连接", 2000);
        } else {
            // The dialog is opened as non-dismissible and is closed in onExchange or in
            // myHandler's COMMON_FLAG branch.
            dialogRemind("正在发送请求，请稍候。", false);
            HttpHelper.httptag = 1;
            MD5Hash md5 = new MD5Hash();
            // Seven name/value rows are passed to getHttpString, so the row count must match the
            // number of fields filled in below.
            String[][] array = new String[7][2];
            array[0][0] = "memberId";
            array[0][1] = UserInfo.getInstance().getMemberId();
            array[1][0] = "idNo";
            // The ID is trimmed and upper-cased here, and signStr applies the same steps, so the
            // signed value matches the sent value.
            array[1][1] = edCreditNum.getText().toString().trim().toUpperCase();
            array[2][0] = "legalName";
            array[2][1] = edUserName.getText().toString().trim();
            array[3][0] = "loginId";
            array[3][1] = UserInfo.getInstance().getMobileNo();
            array[4][0] = "shareSessionId";
            array[4][1] = HttpHelper.getInstance().getSession();
            array[5][0] = "tokenId";
            array[5][1] = HttpHelper.getInstance().getTokenId();
            // The signature input joins memberId, normalised idNo, trimmed legalName and mobile
            // number in that order, then a fixed suffix; changing the order or normalisation on
            // only one side makes checkValue disagree with the sent fields.
            String signStr = UserInfo.getInstance().getMemberId() + edCreditNum.getText().toString().trim().toUpperCase()
                    + edUserName.getText().toString().trim() + UserInfo.getInstance().getMobileNo() + "SELRELIA";
            array[6][0] = "checkValue";
            // The digest is forced to lowercase whatever case getMD5ofStr returns.
            array[6][1] = md5.getMD5ofStr(signStr, true).toLowerCase();
            String reqStr = getHttpString(array);
            // USER_VERVIFI is the tag onExchange switches on to recognise this reply; myHandler
            // receives the COMMON_FLAG path.
            sendAsyncHttpRequest(NetworkManager.USER_VERFI, reqStr, "post", myHandler, NetworkNumber.USER_VERVIFI, 20000);
        }
    }

    @Override
    public void onExchange(HashMap<String, String> jsonData, int netNumber) {
        // The fields below are read from _jsonData, not the jsonData parameter, so this relies on
        // the superclass call storing the response first.
        super.onExchange(jsonData);
        LogUtils.print("Test", _jsonData.toString());
        dialogDismiss();
        switch (netNumber) {
            case NetworkNumber.USER_VERVIFI:
                //发广播
                Utils.sendBroadCas(mContext, new Intent(), "com.selrelia.android.supay.activity.receive.UserInfomationActivity");
                UserInfo.getInstance().setLegalName(getJsonValue(_jsonData,"legalName"));
                UserInfo.getInstance().setIdNo(getJsonValue(_jsonData,"idNo"));
                //实名认证标识
                UserInfo.getInstance().setAuthStat("1");
                //转集合
                String[] arrAuth = getJsonValue(_jsonData,"authList").split(",");
                UserInfo.getInstance().setAuthList(arrAuth);
                UserInfo.getInstance().setGaCustId(getJsonValue(_jsonData,"gaCustId"));
                //成功跳转界面
                startActivity(new Intent(mContext, IdentityVerResultActivity.class));
                // finish() drops this form from the back stack, so Back on the result screen does
                // not return to it.
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the service-agreement branch sets intent; the other cases act in place, and the
        // null check below skips navigation for them.
        Intent intent=null;
        switch (v.getId()) {
            case R.id.iv_username_clear:
                edUserName.setText(null);
                break;
            case R.id.iv_credit_clear:
                edCreditNum.setText(null);
                break;
            case R.id.btn_ver_commit:
                // The enabled button only proves the ID has at least 18 characters and the name is
                // non-empty, so the values are checked again here before sending.
                checkInputValue();
                break;
            case R.id.iv_checkbox:
                checkBoxSwitch();
                break;
            case R.id.btn_serverpage:
                intent = new Intent(mContext, ProtocolTextActivity.class);
                intent.putExtra("htmlName", "1");
                intent.putExtra("headTitle", "钱管家账户服务协议");
                break;
        }
        if (intent != null) {
            // REORDER_TO_FRONT brings an existing ProtocolTextActivity in the task forward instead
            // of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    //checkBox开关
    private void checkBoxSwitch() {
        if(checkBoxFlag){
            checkBoxFlag = false;
            ivCheckBox.setImageResource(R.drawable.ic_login_remember);
        }else{
            checkBoxFlag = true;
            ivCheckBox.setImageResource(R.drawable.ic_login_remember_select);
        }
        // The checkbox is one of the three conditions for the commit button, so its state is
        // recomputed after each toggle.
        changeBtnState();
    }

    //检查输入值是否正确
    private void checkInputValue() {
        String userName= edUserName.getText().toString().trim();
        String creditNum= edCreditNum.getText().toString().trim();
        // The name only has to be non-empty after trimming; the ID format check is left to
        // Utils.checkCreditCardNum.
        if(TextUtils.isEmpty(userName)){
            showToast(this, "请输入您的真实姓名", 2000);
        }else if(!Utils.checkCreditCardNum(creditNum)){
            showToast(this, "请输入正确的身份证号", 2000);
        }else{
            userVerficiRequest();
        }


    }

    private class MyEditTextWatcher implements TextWatcher{
        private int id;
        public MyEditTextWatcher(int id) {
            this.id = id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // s holds only the changed field's text, so changeBtnState re-reads both EditTexts
            // itself.
            switch (id) {
                case R.id.ed_username:
                    if(TextUtils.isEmpty(s)){
                        ivUserNameClear.setVisibility(View.INVISIBLE);
                    }else{
                        ivUserNameClear.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.ed_credit_num:
                    if (TextUtils.isEmpty(s)) {
                        ivCreditClear.setVisibility(View.INVISIBLE);
                    } else {
                        if(s.length()<18){
                            ivCreditClear.setVisibility(View.VISIBLE);
                        }else{
                            ivCreditClear.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
            changeBtnState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
    private void changeBtnState(){
        // Enabled only if the untrimmed ID text has at least 18 characters, the name is non-empty
        // and the box is ticked; a 17-character ID keeps it disabled even when the other two hold.
        if(edCreditNum.getText().toString().length()>=18&&!TextUtils.isEmpty(edUserName.getText())&&checkBoxFlag){
            btnCommit.setEnabled(true);
        }else {
            btnCommit.setEnabled(false);
        }
    }
    //处理返回结果
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetworkNumber.COMMON_FLAG:
                    dialogDismiss();
                    // msg.obj must be a String; any other object makes this cast throw.
                    showToast((Activity)mContext,(String)msg.obj,2000);

                    break;
            }
        }

    };
}
