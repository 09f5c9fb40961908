package com.selrelia.android.supay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.view.UpdateDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Issue 3: login, identity check at login, register, forgotten password, Mine summary, version update. */
public class AccountTest extends AppTest {
    private static final String NAME = "张三", ID = "11010519491231002X";

    private static Dialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    /** Clicks a button of the alert dialog shown last (its handler runs on the main looper). */
    private static void answer(int which) throws Exception {
        await(() -> alert() != null);
        ((AlertDialog) alert()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static void set(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Register step 1 from the login screen; returns step 2 with the SMS code sent. */
    private RegisterNextActivity registerFirst(String phone, String pw) throws Exception {
        HttpHelper.getInstance().setLoginState(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_register).performClick();
        RegisterFristActivity first = next(login, RegisterFristActivity.class);
        set(first, R.id.edt_register_phonenum, phone);
        type(first, first.findViewById(R.id.edt_register_psd), pw);
        first.findViewById(R.id.tv_register_checked).performClick();
        first.findViewById(R.id.btn_register_next).performClick();
        toast("短信验证码发送成功！");
        return next(first, RegisterNextActivity.class);
    }

    /** Registers and answers the "verify now?" dialog; verified: through IdentityVerificationFillInfoActivity. */
    private void register(String phone, String pw, boolean verify) throws Exception {
        RegisterNextActivity second = registerFirst(phone, pw);
        set(second, R.id.edt_register_phonenum, server.smsCode(phone));
        second.findViewById(R.id.btn_register_next).performClick();
        answer(verify ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE);
        if (verify) {
            IdentityVerificationFillInfoActivity idv = next(second, IdentityVerificationFillInfoActivity.class);
            set(idv, R.id.ed_username, NAME);
            set(idv, R.id.ed_credit_num, ID);
            idv.findViewById(R.id.iv_checkbox).performClick();
            idv.findViewById(R.id.btn_ver_commit).performClick();
            await(idv::isFinishing);
        }
        HttpHelper.getInstance().setLoginState(false);
    }

    private LoginActivity login(String phone, String pw, Intent intent) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        set(login, R.id.edt_login_phonenum, phone);
        type(login, login.findViewById(R.id.edt_login_psd), pw);
        login.findViewById(R.id.btn_login_submit).performClick();
        return login;
    }

    @Test
    public void registerInTwoStepsThenOfferVerification() throws Exception {
        RegisterNextActivity second = registerFirst("13800000001", "abc123");
        assertEquals("138****0001", ((TextView) second.findViewById(R.id.tv_register_next_phmunber)).getText());
        TextView resend = second.findViewById(R.id.tv_get_identifying_code);
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        resend.performClick();
        toast("短信验证码发送成功！");
        String code = server.smsCode("13800000001");
        set(second, R.id.edt_register_phonenum, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        second.findViewById(R.id.btn_register_next).performClick();
        toast("短信验证码错误或已过期");
        set(second, R.id.edt_register_phonenum, code);
        second.findViewById(R.id.btn_register_next).performClick();
        await(() -> alert() != null);
        assertTrue(HttpHelper.getInstance().getLoginState());
        assertEquals("13800000001", UserInfo.getInstance().getMobileNo());
        answer(Dialog.BUTTON_POSITIVE);
        assertTrue(second.isFinishing());
        next(second, IdentityVerificationFillInfoActivity.class);
    }

    @Test
    public void protocolLinkAndExistingPhone() throws Exception {
        register("13800000002", "abc123", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_register).performClick();
        RegisterFristActivity first = next(login, RegisterFristActivity.class);
        first.findViewById(R.id.tv_register_user_protocol).performClick();
        assertEquals("4", shadowOf(first).getNextStartedActivity().getStringExtra("htmlName"));
        set(first, R.id.edt_register_phonenum, "13800000002");
        first.findViewById(R.id.btn_register_next).performClick();
        toast("请输入密码");
        type(first, first.findViewById(R.id.edt_register_psd), "abcdef");
        first.findViewById(R.id.btn_register_next).performClick();
        toast("密码格式错误");
        type(first, first.findViewById(R.id.edt_register_psd), "1");
        first.findViewById(R.id.btn_register_next).performClick();
        toast("该手机号已注册");
    }

    @Test
    public void loginRemembersPhoneAndReturnsToMine() throws Exception {
        register("13800000003", "abc123", false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.main_rb_mine).performClick();
        Intent toLogin = shadowOf(main.get()).getNextStartedActivity();
        LoginActivity login = login("1380000000", "abc124", toLogin);
        toast("手机号码格式有误");
        set(login, R.id.edt_login_phonenum, "13800000003");
        login.findViewById(R.id.btn_login_submit).performClick();
        toast("登录密码错误");
        login.findViewById(R.id.imv_psd_del).performClick();
        type(login, login.findViewById(R.id.edt_login_psd), "abc123");
        login.findViewById(R.id.tv_login_checked).performClick();
        login.findViewById(R.id.btn_login_submit).performClick();
        await(login::isFinishing);
        assertTrue(HttpHelper.getInstance().getLoginState());
        assertEquals("13800000003", UserInfo.getInstance().getMobileNo());
        assertEquals("", login.getSharedPreferences("login_user_phnumber", 0).getString("sp_login_phone_number", null));
        main.newIntent(shadowOf(login).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().findViewById(R.id.tv_bankcards_num).isShown());
    }

    @Test
    public void staleLoginAsksForIdentityCheck() throws Exception {
        register("13800000004", "abc123", true);
        server.ageLastLogin("13800000004", 31);
        LoginActivity login = login("13800000004", "abc123", new Intent());
        answer(Dialog.BUTTON_NEGATIVE);
        assertEquals("由于您未进行身份验证，无法登录系统", ShadowToast.getTextOfLatestToast());
        for (String id : new String[] { "110105194912310038", ID }) {
            login.findViewById(R.id.btn_login_submit).performClick();
            answer(Dialog.BUTTON_POSITIVE);
            AuthenticationActivity auth = next(login, AuthenticationActivity.class);
            assertEquals("login", auth.getIntent().getStringExtra("string_param"));
            set(auth, R.id.ed_username, NAME);
            set(auth, R.id.ed_credit_num, id);
            auth.findViewById(R.id.btn_ver_commit).performClick();
            await(auth::isFinishing);
        }
        assertEquals("身份信息不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertTrue(HttpHelper.getInstance().getLoginState());
    }

    @Test
    public void forgottenPasswordResetBySmsThenLogin() throws Exception {
        register("13800000005", "abc123", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget_pwd).performClick();
        ForgetLoginPwdActivity forget = next(login, ForgetLoginPwdActivity.class);
        set(forget, R.id.edt_forget_mobile, "13900000005");
        forget.findViewById(R.id.btn_next).performClick();
        toast("用户不存在");
        set(forget, R.id.edt_forget_mobile, "13800000005");
        forget.findViewById(R.id.btn_next).performClick();
        await(() -> shadowOf(forget).peekNextStartedActivity() != null);
        RegisterNextActivity sms = next(forget, RegisterNextActivity.class);
        set(sms, R.id.edt_register_phonenum, server.smsCode("13800000005"));
        sms.findViewById(R.id.btn_register_next).performClick();
        await(() -> shadowOf(sms).peekNextStartedActivity() != null);
        ResetLoginPwd reset = next(sms, ResetLoginPwd.class);
        type(reset, reset.findViewById(R.id.edt_resetl_pwd), "xyz789");
        reset.findViewById(R.id.btn_next).performClick();
        toast("登录密码重置成功!");
        assertTrue(reset.isFinishing());
        login("13800000005", "xyz789", new Intent());
        await(() -> HttpHelper.getInstance().getLoginState());
    }

    @Test
    public void mineSummaryAndRefreshBroadcast() throws Exception {
        register("13800000006", "abc123", true);
        login("13800000006", "abc123", new Intent());
        await(() -> HttpHelper.getInstance().getLoginState());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_rb_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView cards = main.findViewById(R.id.tv_bankcards_num);
        await(() -> "0".equals(cards.getText().toString()));
        assertEquals(NAME, ((TextView) main.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("138****0006", ((TextView) main.findViewById(R.id.tv_userphone)).getText().toString());
        assertEquals("0.00", ((TextView) main.findViewById(R.id.tv_account)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_notice_red).getVisibility());
        server.seedCashCard("13800000006", "6222021234567890", "0102");
        main.sendBroadcast(new Intent("com.selrelia.android.supay.activity.receive.function.refresh"));
        await(() -> "1".equals(cards.getText().toString()));
    }

    @Test
    public void newerVersionOffersUpdate() throws Exception {
        server.setLatestVersion("1.3.0", true);
        server.setUpdateDelay(3);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
            Dialog update = ShadowDialog.getLatestDialog();
            assertFalse(shadowOf(update).isCancelable());
            assertEquals(View.GONE, update.findViewById(R.id.btn_updatelater).getVisibility());
            TextView now = update.findViewById(R.id.btn_updatenow);
            assertEquals("5s", now.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            now.performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().endsWith("supay-1.3.0.apk"));

            server.setLatestVersion("1.3.0", false);
            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
            await(() -> ((TextView) setting.findViewById(R.id.tv_versioninfo)).getText().toString().equals("当前版本v1.2.3"));
            setting.findViewById(R.id.lin_update_version).performClick();
            update = ShadowDialog.getLatestDialog();
            update.findViewById(R.id.btn_updatelater).performClick();
            assertFalse(update.isShowing());

            server.setLatestVersion("1.2.3", false);
            SettingActivity latest = Robolectric.buildActivity(SettingActivity.class).setup().get();
            await(() -> ((TextView) latest.findViewById(R.id.tv_versioninfo)).getText().toString().startsWith("已是最新版本"));
            latest.findViewById(R.id.lin_update_version).performClick();
            assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
        } finally {
            server.setLatestVersion("1.2.3", false);
            server.setUpdateDelay(0);
        }
    }
}
