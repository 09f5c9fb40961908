/*
 * Drives the login screen: it reads a phone number and a password from the inputs, checks them
 * locally, builds a signed request and posts it through the base activity's async helper, then
 * reacts to the parsed reply in onExchange. One SharedPrefUtil file supplies the remembered phone
 * number, the remember flag and the help-line number, and a successful login reply writes them
 * back. Two text watchers keep per-field emptiness flags, and those flags decide whether submit is
 * enabled. After a login reply, the response code and a local password rule can send the user into
 * one of two dialogs, whose buttons come back through dialogOK and dialogCancel as indices 0 and
 * 1.
 */
package com.selrelia.android.supay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.device.itron.ToolStatic;
import com.selrelia.android.supay.entity.PostbeEntity;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.EditTextInputUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.SharedPrefUtil;
import com.selrelia.android.supay.utils.Utils;
import com.selrelia.android.supay.view.SureToDialingDialog;
import com.calmeza.safeinputlib.SafeEditView;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private Context mContext;
    private ImageView ivBack;// 返回按钮
    private ImageView ivHelp;// 帮组按钮
    private EditText edtPhonenum;// 手机号输入框
    private ImageView imvPhonenumDel;// 删除手机号输入
    private SafeEditView edtPsd;// 密码输入框
    private ImageView imvPsdDel;// 删除密码
    private ImageView imvPsdHide;// 密码明密文切换
    private TextView tvChecked;// 记住手机号码复选框
    private Button btnSubmit;// 提交
    /**
     * Captured from the inputs on submit and reused later in onExchange, which saves userNameStr
     * and runs the password-rule check on passwordStr.
     */
    private String userNameStr, passwordStr;
    private Button btnRegister;// 注册
    private boolean isPsdVisible = false;
    /**
     * Loaded from preferences in inint, flipped by switchRemberPhonenumber, and read both when
     * saving after login and when opening the register screen.
     */
    private boolean ispPhnumRemember = false;
    private TextView tvForgetPwd;
    /**
     * Read only in goNext to decide which screen to open after a direct successful login.
     */
    private String toActivityFlag;// 从其他界面跳转登录的标志
    private TextView tvLoginPhone;
    /**
     * Static reference assigned in inint, so it always points to the most recently created
     * instance of this screen.
     */
    public static Activity instance;
    private LinearLayout linCsLoginPhone;// 客服电话选择框
    private SharedPrefUtil spu;
    /**
     * Tags handed to MyEditTextWatcher so one watcher class can tell the phone field from the
     * password field.
     */
    private final int DELETE_PHONENUM = 1;// 标志清除手机号
    private final int DELETE_PASSWORD = 2;// 标志清除密码
    /**
     * Both flags start true, so changeBtnState keeps submit disabled until each watcher has
     * reported non-empty text.
     */
    private boolean isPhoneNumberEmty = true;
    private boolean isPasswordEmty = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.selrelia.android.supay.R.layout.activity_login);
        // inintView must run before inint, because inint sets text on the views and attaches
        // listeners to them.
        inintView();
        inint();
        AppApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PostbeUtils.sendPostbe("9000001", null);
    }

    private void inintView() {
        ivBack = findViewById(com.selrelia.android.supay.R.id.iv_login_back);
        ivHelp = findViewById(com.selrelia.android.supay.R.id.iv_login_help);
        edtPhonenum = findViewById(com.selrelia.android.supay.R.id.edt_login_phonenum);
        imvPhonenumDel = findViewById(com.selrelia.android.supay.R.id.imv_phonenum_del);
        edtPsd = findViewById(com.selrelia.android.supay.R.id.edt_login_psd);
        imvPsdDel = findViewById(com.selrelia.android.supay.R.id.imv_psd_del);
        imvPsdHide = findViewById(com.selrelia.android.supay.R.id.imv_psd_hide);
        tvChecked = findViewById(com.selrelia.android.supay.R.id.tv_login_checked);
        tvLoginPhone = findViewById(com.selrelia.android.supay.R.id.tv_login_phone);
        linCsLoginPhone = findViewById(com.selrelia.android.supay.R.id.lin_cshelpphone);
        btnSubmit = findViewById(com.selrelia.android.supay.R.id.btn_login_submit);
        btnRegister = findViewById(com.selrelia.android.supay.R.id.btn_login_register);
        tvForgetPwd = findViewById(com.selrelia.android.supay.R.id.tv_forget_pwd);
    }

    private void inint() {
        instance = this;
        mContext = this;
        // 获取是从个人中心还是从主界面跳转到登录界面，是根据标志判断
        toActivityFlag = getIntent().getStringExtra("toAvtivityFlag");
        // 背后存储登录界面用户输入的手机号
        spu = new SharedPrefUtil(mContext,
                "login_user_phnumber");
        if (spu != null) {
            // 客服电话显示
            if (TextUtils.isEmpty(spu.getSharedStr("cs_help_phone"))) {
                tvLoginPhone.setText(Utils.formatPhone(getString(com.selrelia.android.supay.R.string.cshelpphone), mContext));
            } else {
                tvLoginPhone.setText(spu.getSharedStr("cs_help_phone"));
            }
        }
        // 点击事件监听注册
        ivBack.setOnClickListener(this);
        ivHelp.setOnClickListener(this);
        imvPsdHide.setOnClickListener(this);
        tvChecked.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        imvPhonenumDel.setOnClickListener(this);
        imvPsdDel.setOnClickListener(this);
        tvForgetPwd.setOnClickListener(this);
        linCsLoginPhone.setOnClickListener(this);
        // 增加文本输入监听
        edtPhonenum.addTextChangedListener(new MyEditTextWatcher(
                DELETE_PHONENUM));
        edtPsd.addTextChangedListener(new MyEditTextWatcher(DELETE_PASSWORD));
        if (spu != null) {
            // 显示保存的手机号
            edtPhonenum.setText(spu.getSharedStr(
                    "sp_login_phone_number", ""));
            // 是否记住手机号
            ispPhnumRemember = spu.getSharedBoolean(
                    "sp_is_remember_phone_number", true);
            if (ispPhnumRemember) {
                setTvLeftDrawables(tvChecked,
                        com.selrelia.android.supay.R.drawable.ic_login_remember_select);
            } else {
                setTvLeftDrawables(tvChecked,
                        com.selrelia.android.supay.R.drawable.ic_login_remember);
            }
            // 设置光标位置
            Editable psdcontent = edtPhonenum.getText();
            if (!TextUtils.isEmpty(psdcontent)) {
                int position = psdcontent.length();
                Selection.setSelection(psdcontent, position);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case com.selrelia.android.supay.R.id.iv_login_back:
                // 返回键
                finish();
                break;
            case com.selrelia.android.supay.R.id.iv_login_help:
                // 帮助中心
                accessNextPage(HelpWebActivity.class, false);
                break;
            case com.selrelia.android.supay.R.id.imv_phonenum_del:
                // 删除手机号
                edtPhonenum.setText(null);
                break;
            case com.selrelia.android.supay.R.id.imv_psd_del:
                // 删除密码
                edtPsd.clear();
                break;
            case com.selrelia.android.supay.R.id.imv_psd_hide:
                // 密码明密文切换
                showOrHidePsd();
                break;
            case com.selrelia.android.supay.R.id.tv_login_checked:
                // 切换手机号记住
                switchRemberPhonenumber();
                break;
            case com.selrelia.android.supay.R.id.tv_forget_pwd:
                // 找回登录密码
                intent = new Intent();
                intent.setClass(mContext, ForgetLoginPwdActivity.class);
                startActivity(intent);
                break;
            case com.selrelia.android.supay.R.id.btn_login_submit:
                // 提交
                edtPsd.hideKeyboard();
                // getText1 is how the password is read from SafeEditView; the plain EditText for
                // the phone uses getText.
                userNameStr = edtPhonenum.getText().toString();
                passwordStr = edtPsd.getText1();
                checkInputValue(userNameStr, passwordStr);
                // These two lines run whether or not checkInputValue passed, so user_mp is
                // recorded even for rejected input.
                PostbeEntity.clearData();
                PostbeEntity.map.put("user_mp", userNameStr);
                break;
            case com.selrelia.android.supay.R.id.btn_login_register:
                // 注册
                intent = new Intent();
                intent.setClass(mContext, RegisterFristActivity.class);
                // The current remember choice is passed on so the register screen receives the
                // same flag.
                intent.putExtra(
                        "ispPhnumRemember", ispPhnumRemember);
                startActivity(intent);
                break;
            case com.selrelia.android.supay.R.id.lin_cshelpphone:
                // The dialing dialog gets the displayed help-line number, trimmed, under the key
                // mobile.
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("mobile", tvLoginPhone.getText().toString().trim());
                new SureToDialingDialog(_activity, data).show();
                break;
            default:
                break;
        }
    }

    // C3.切换是否记住手机号码
    private void switchRemberPhonenumber() {
        if (!ispPhnumRemember) {
            ispPhnumRemember = true;
            setTvLeftDrawables(tvChecked,
                    com.selrelia.android.supay.R.drawable.ic_login_remember_select);
        } else {
            ispPhnumRemember = false;
            setTvLeftDrawables(tvChecked,
                    com.selrelia.android.supay.R.drawable.ic_login_remember);
        }
    }

    protected void setTvLeftDrawables(TextView tView, int id) {
        Drawable drawable = getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        tView.setCompoundDrawables(drawable, null, null, null);
    }

    // 保存手机号码信息
    private void savePhonenumber(String phoneNumber, boolean ispPhnumRemember) {
        if (spu != null) {
            spu.setSharedBoolean(
                    "sp_is_remember_phone_number", ispPhnumRemember);
            if (ispPhnumRemember) {
                spu.setSharedStr(
                        "sp_login_phone_number", phoneNumber);
            } else {
                spu.setSharedStr(
                        "sp_login_phone_number", "");
            }
        }
    }

    // C4.显示或隐藏登录密码
    private void showOrHidePsd() {
        // isPsdVisible holds the state before this click, so the branch sets the opposite display
        // mode and the flag is flipped only afterwards.
        if (isPsdVisible) {
            imvPsdHide.setImageResource(com.selrelia.android.supay.R.drawable.btn_hidepass);
            edtPsd.setKeyShow(false);
        } else {
            imvPsdHide.setImageResource(com.selrelia.android.supay.R.drawable.btn_showpass);
            edtPsd.setKeyShow(true);
        }
        isPsdVisible = !isPsdVisible;
        // 设置光标位置
        Editable psdcontent = edtPsd.getText();
        // Switching display mode can move the cursor, so it is put back at the end of the password
        // text.
        if (!TextUtils.isEmpty(psdcontent)) {
            int position = psdcontent.length();
            Selection.setSelection(psdcontent, position);
        }
    }

    // C5.检查用户输入
    private void checkInputValue(String userNameStr, String passwordStr) {
        // The checks run in order and only the first failure shows a toast. For example
        // "1380000000" (10 digits) stops at the length check, and a 5-character password stops at
        // the 6 to 20 range check. The request is sent only when every check passes.
        if (TextUtils.isEmpty(userNameStr)) {
            showToast(this, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7", 2000);
        } else if (userNameStr.length() != 11) {
            showToast(this, "\u624b\u673a\u53f7\u7801\u683c\u5f0f\u6709\u8bef",
                    2000);
        } else if (TextUtils.isEmpty(passwordStr)) {
            showToast(this, "\u8bf7\u8f93\u5165\u5bc6\u7801", 2000);
        } else if (EditTextInputUtils.isContainCH(passwordStr)
                || !(passwordStr.length() >= 6 && passwordStr.length() <= 20)) {
            showToast(this, "\u5bc6\u7801\u683c\u5f0f\u9519\u8bef",
                    2000);
        } else {
            reqLogin(userNameStr, passwordStr);
        }
    }

    // C6.向服务器发送登录请求
    private void reqLogin(String userNameStr, String passwordStr) {
        // Without a connection only a toast is shown and no progress dialog or request is started.
        if (!NetworkHelper.isNetworkConnect(mContext)) {
            showToast(this, "\u7f51\u7edc\u65e0\u6cd5\u8fde\u63a5", 2000);
            return;
        }
        dialogRemind("\u6b63\u5728\u767b\u5f55,\u8bf7\u7a0d\u5019",
                false);
        // The reply arrives either in mHandler or in onExchange, and both dismiss the progress
        // dialog opened just above.
        sendAsyncHttpRequest(NetworkManager.LOGIN, getLoginJson(userNameStr,
                passwordStr), "post", mHandler, NetworkNumber.LOGIN, 20 * 1000);
    }

    /**
     * Every message dismisses the progress dialog first. Only COMMON_FLAG carries text to show,
     * and its obj is cast to String; other what values only dismiss.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dialogDismiss();
            switch (msg.what) {
                case NetworkNumber.COMMON_FLAG:
                    if (msg.obj != null) {
                        showToast(
                                (Activity) mContext, (String) msg.obj, 2000);
                    }
                    break;
            }
        }
    };

    // C7.根据输入的用户名和密码生成json字符串
    private String getLoginJson(String userNameStr, String passwordStr) {
        // The static HttpHelper.httptag is set to 1 each time a login body is built, before the
        // request is sent.
        HttpHelper.httptag = 1;
        MD5Hash md5 = new MD5Hash();
        // 密码先单向MD5一次
        String psdMd5result = md5.getMD5ofStr(passwordStr
                + "SELRELIA");
        // Five key/value rows in a fixed order, turned into the request body by getHttpString.
        String[][] array = new String[5][2];
        array[0][0] = "loginId";
        array[0][1] = userNameStr;
        array[1][0] = "orgId";
        array[1][1] = this.org_id;
        array[2][0] = "password";
        array[2][1] = psdMd5result;
        array[3][0] = "version";
        array[3][1] = "1.2.3";
        array[4][0] = "checkValue";
        // checkValue is the MD5 of loginId, orgId, the password hash, the version string and the
        // same suffix joined back to back; the empty-string pieces add nothing, so changing any
        // one field or its order changes the signature.
        array[4][1] = md5.getMD5ofStr(userNameStr + ""
                + array[1][1] + psdMd5result + ""
                + "1.2.3"
                + "SELRELIA");
        // 加密算法，用户名 + orgId + Md5（密码+SELRELIA） + softVer + SELRELIA
        return getHttpString(array);
    }

    // C8.重写父类的Exchange,用于解析json
    @Override
    public void onExchange(HashMap<String, String> jsonData, int netNumber) {
        // Only jsonData is passed to the parent, and netNumber is handled here; the remaining
        // steps read _jsonData for the help number and user info, but jsonData for respCode.
        super.onExchange(jsonData);
        dialogDismiss();
        switch (netNumber) {
            case NetworkNumber.LOGIN:
                // 记住手机号码
                savePhonenumber(userNameStr, ispPhnumRemember);
                spu.setSharedStr(
                        "cs_help_phone",
                        Utils.formatPhone(getJsonValue(_jsonData, "csTelno"),
                                mContext));
                setLoginOrRegisterSuccessUserInfo(_jsonData);
                // C提示用户进行身份验证
                if ("00136".equals(jsonData.get("respCode"))) {
                    showDialogOKCancel(
                            mContext,
                            "\u7531\u4e8e\u60a8\u957f\u65f6\u95f4\u6ca1\u6709\u767b\u5f55\u7cfb\u7edf\uff0c\u4e3a\u4e86\u786e\u4fdd\u5b89\u5168\u6027\uff0c\u70e6\u8bf7\u8fdb\u884c\u8eab\u4efd\u9a8c\u8bc1",
                            "\u63d0\u793a", 0,
                            "\u7acb\u5373\u9a8c\u8bc1",
                            "\u6682\u4e0d\u9a8c\u8bc1", false);
                } else if (!EditTextInputUtils.checkLoginPasswordRule(passwordStr)) {
                    showDialogOKCancel(
                            mContext,
                            "\u5bc6\u7801\u8bbe\u5b9a\u89c4\u5219\u5df2\u66f4\u65b0\uff0c\u60a8\u7684\u5bc6\u7801\u4e0d\u7b26\u5408\u5bc6\u7801\u8bbe\u5b9a\u89c4\u5219\uff0c\u8bf7\u7acb\u523b\u4fee\u6539\u767b\u5f55\u5bc6\u7801\uff0c\u5426\u5219\u5c06\u65e0\u6cd5\u4f7f\u7528\u7cfb\u7edf",
                            "\u63d0\u793a", 1,
                            "\u7acb\u5373\u4fee\u6539",
                            "\u6682\u4e0d\u4fee\u6539", false);
                } else {
                    // Only this branch sets the login state to true, sends the refresh broadcast
                    // and closes the screen; both dialog branches leave this activity open.
                    Intent intent = new Intent();
                    // 更改登录状态
                    HttpHelper.getInstance().setLoginState(true);
                    // 发送刷新
                    Utils.sendBroadCas(mContext, intent, "com.selrelia.android.supay.activity.receive.function.refresh");
                    // 跳转界面
                    goNext();
                    finish();
                }
                break;
        }
    }

    // C9.登录成功，跳转相应的页面
    private void goNext() {
        // An intent is created only when the flag equals longin_mine; any other value, or none,
        // starts nothing and the caller's finish simply closes this screen.
        Intent intent = null;
        if (!TextUtils.isEmpty(toActivityFlag)) {
            if ("longin_mine".equals(toActivityFlag)) {
                intent = new Intent(mContext,
                        MainActivity.class);
                intent.putExtra("toAvtivityFlag", "login_mine");
                // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a
                // new one, and the extra tells it the login came from the mine tab.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);// 将已存在的主界面移到前台
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    // C10.dialog确定后点击事件
    @Override
    public void dialogOK(int dialogIndex) {
        // Index 0 belongs to the response-code dialog and index 1 to the password-rule dialog,
        // matching the values passed to showDialogOKCancel in onExchange.
        super.dialogOK(dialogIndex);
        switch (dialogIndex) {
            case 0:
                // C0跳转到进行身份验证页面
                accessNextPage(AuthenticationActivity.class, "login", false);
                break;
            case 1:
                // C1跳转到修改登录密码页面
                Intent intent = new Intent(mContext, PasswordAlterActivity.class);
                // type 2 is the value this screen passes to PasswordAlterActivity for the change
                // that follows a failed password-rule check.
                intent.putExtra("type", 2);
                startActivity(intent);
                break;
        }
    }

    // C11.dialog取消后点击事件
    @Override
    public void dialogCancel(int dialogIndex) {
        // Cancelling either dialog leaves this screen open. Index 0 only shows a toast; index 1
        // also undoes the login.
        super.dialogCancel(dialogIndex);
        switch (dialogIndex) {
            case 0:
                // C0提示未进行身份验证，无法登录
                showToast(
                        (Activity) mContext,
                        "\u7531\u4e8e\u60a8\u672a\u8fdb\u884c\u8eab\u4efd\u9a8c\u8bc1\uff0c\u65e0\u6cd5\u767b\u5f55\u7cfb\u7edf",
                        2000);
                break;
            case 1:
                // C1不修改，更改登录状态，退出登录
                HttpHelper.getInstance().setLoginState(false);
                // Besides setting the login state to false, link info held by ToolStatic is
                // cleared when the user declines to change the password.
                ToolStatic.clearLinkInfo();
            break;
        }
    }

    // 监听输入框的事件变换
    private class MyEditTextWatcher implements TextWatcher {
        /**
         * Holds DELETE_PHONENUM or DELETE_PASSWORD and picks which delete icon and emptiness flag
         * this watcher updates.
         */
        private int id;

        public MyEditTextWatcher(int id) {
            this.id = id;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Only onTextChanged does work; the before and after callbacks are left empty.
            switch (id) {
                case DELETE_PHONENUM:
                    if (TextUtils.isEmpty(s)) {
                        imvPhonenumDel.setVisibility(View.INVISIBLE);
                        isPhoneNumberEmty = true;
                    } else {
                        imvPhonenumDel.setVisibility(View.VISIBLE);
                        isPhoneNumberEmty = false;
                    }
                    break;
                case DELETE_PASSWORD:
                    if (TextUtils.isEmpty(s)) {
                        imvPsdDel.setVisibility(View.INVISIBLE);
                        isPasswordEmty = true;
                    } else {
                        imvPsdDel.setVisibility(View.VISIBLE);
                        isPasswordEmty = false;
                    }
                    break;

                default:
                    break;
            }
            // Runs after every change to either field, so the submit button follows both flags at
            // once.
            changeBtnState();
        }
    }

    private void changeBtnState() {
        // Submit is enabled only when both fields hold text; clearing either one disables it
        // again.
        if (isPasswordEmty || isPhoneNumberEmty) {
            btnSubmit.setEnabled(false);
        } else {
            btnSubmit.setEnabled(true);
        }
    }
}
