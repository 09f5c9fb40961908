package com.selrelia.android.supay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
    private static final String PW = "abc123", NAME = "张三", ID = "11010519491231002X";

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void toast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Clicks a button of the alert shown last (not the progress dialog); its handler runs on the looper. */
    private static void answer(int which) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Register step 1 from the login screen; returns step 2, its SMS code sent. */
    private static RegisterNextActivity registerFirst(String phone) throws Exception {
        HttpHelper.getInstance().setLoginState(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_login_register);
        RegisterFristActivity first = next(login, RegisterFristActivity.class);
        set(first, R.id.edt_register_phonenum, phone);
        type(first, first.findViewById(R.id.edt_register_psd), PW);
        click(first, R.id.tv_register_checked);
        click(first, R.id.btn_register_next);
        toast("短信验证码发送成功！");
        return next(first, RegisterNextActivity.class);
    }

    /** A member registered, and verified through IdentityVerificationFillInfoActivity if asked; logged out. */
    private static void register(String phone, boolean verify) throws Exception {
        RegisterNextActivity second = registerFirst(phone);
        set(second, R.id.edt_register_phonenum, server.smsCode(phone));
        click(second, R.id.btn_register_next);
        answer(verify ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE);
        if (verify) {
            IdentityVerificationFillInfoActivity idv = next(second, IdentityVerificationFillInfoActivity.class);
            set(idv, R.id.ed_username, NAME);
            set(idv, R.id.ed_credit_num, ID);
            click(idv, R.id.iv_checkbox);
            click(idv, R.id.btn_ver_commit);
            await(idv::isFinishing);
        }
        HttpHelper.getInstance().setLoginState(false);
    }

    private static LoginActivity login(String phone, String pw, Intent intent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        set(login, R.id.edt_login_phonenum, phone);
        type(login, login.findViewById(R.id.edt_login_psd), pw);
        click(login, R.id.btn_login_submit);
        return login;
    }

    @Test
    public void registerInTwoStepsThenOfferVerification() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_login_register);
        RegisterFristActivity first = next(login, RegisterFristActivity.class);
        click(first, R.id.tv_register_user_protocol);
        assertEquals("4", shadowOf(first).getNextStartedActivity().getStringExtra("htmlName"));
        set(first, R.id.edt_register_phonenum, "13800000001");
        click(first, R.id.btn_register_next);
        toast("请输入密码");
        type(first, first.findViewById(R.id.edt_register_psd), "abcdef");
        click(first, R.id.btn_register_next);
        toast("密码格式错误");

        RegisterNextActivity second = registerFirst("13800000001");
        assertEquals("138****0001", text(second, R.id.tv_register_next_phmunber));
        TextView resend = second.findViewById(R.id.tv_get_identifying_code);
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        resend.performClick();
        toast("短信验证码发送成功！");
        String code = server.smsCode("13800000001");
        set(second, R.id.edt_register_phonenum, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        click(second, R.id.btn_register_next);
        toast("短信验证码错误或已过期");
        set(second, R.id.edt_register_phonenum, code);
        click(second, R.id.btn_register_next);
        answer(Dialog.BUTTON_POSITIVE);
        assertTrue(HttpHelper.getInstance().getLoginState());
        assertEquals("13800000001", UserInfo.getInstance().getMobileNo());
        assertTrue(second.isFinishing());
        next(second, IdentityVerificationFillInfoActivity.class);
    }

    @Test
    public void loginRemembersPhoneAndReturnsToMine() throws Exception {
        register("13800000003", false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get(), R.id.main_rb_mine);
        LoginActivity login = login("1380000000", "abc124", shadowOf(main.get()).getNextStartedActivity());
        toast("手机号码格式有误");
        click(login, R.id.iv_login_help);
        assertEquals(HelpWebActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        set(login, R.id.edt_login_phonenum, "13800000003");
        click(login, R.id.btn_login_submit);
        toast("登录密码错误");
        click(login, R.id.imv_psd_del);
        type(login, login.findViewById(R.id.edt_login_psd), PW);
        click(login, R.id.tv_login_checked);
        click(login, R.id.btn_login_submit);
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
        register("13800000004", true);
        server.ageLastLogin("13800000004", 31);
        LoginActivity login = login("13800000004", PW, new Intent());
        answer(Dialog.BUTTON_NEGATIVE);
        assertEquals("由于您未进行身份验证，无法登录系统", ShadowToast.getTextOfLatestToast());
        for (String id : new String[] { "110105194912310038", ID }) {
            click(login, R.id.btn_login_submit);
            answer(Dialog.BUTTON_POSITIVE);
            AuthenticationActivity auth = next(login, AuthenticationActivity.class);
            assertEquals("login", auth.getIntent().getStringExtra("string_param"));
            set(auth, R.id.ed_username, NAME);
            set(auth, R.id.ed_credit_num, id);
            click(auth, R.id.btn_ver_commit);
            await(auth::isFinishing);
        }
        assertEquals("身份信息不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertTrue(HttpHelper.getInstance().getLoginState());
    }

    @Test
    public void forgottenPasswordResetBySmsThenLogin() throws Exception {
        register("13800000005", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000005", text(login, R.id.edt_login_phonenum)); // remembered at register
        click(login, R.id.tv_forget_pwd);
        ForgetLoginPwdActivity forget = next(login, ForgetLoginPwdActivity.class);
        set(forget, R.id.edt_forget_mobile, "13900000005");
        click(forget, R.id.btn_next);
        toast("用户不存在");
        set(forget, R.id.edt_forget_mobile, "13800000005");
        click(forget, R.id.btn_next);
        await(() -> shadowOf(forget).peekNextStartedActivity() != null);
        RegisterNextActivity sms = next(forget, RegisterNextActivity.class);
        set(sms, R.id.edt_register_phonenum, server.smsCode("13800000005"));
        click(sms, R.id.btn_register_next);
        await(() -> shadowOf(sms).peekNextStartedActivity() != null);
        ResetLoginPwd reset = next(sms, ResetLoginPwd.class);
        type(reset, reset.findViewById(R.id.edt_resetl_pwd), "xyz789");
        click(reset, R.id.btn_next);
        toast("登录密码重置成功!");
        assertTrue(reset.isFinishing());
        login("13800000005", "xyz789", new Intent());
        await(() -> HttpHelper.getInstance().getLoginState());
    }

    @Test
    public void mineSummaryRefreshesOnButtonAndBroadcast() throws Exception {
        register("13800000006", true);
        login("13800000006", PW, new Intent());
        await(() -> HttpHelper.getInstance().getLoginState());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.main_rb_mine);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> "0".equals(text(main, R.id.tv_bankcards_num)));
        assertEquals(NAME, text(main, R.id.tv_username));
        assertEquals("138****0006", text(main, R.id.tv_userphone));
        assertEquals("0.00", text(main, R.id.tv_account));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_notice_red).getVisibility());
        server.seedCashCard("13800000006", "6222021234567890", "0102");
        click(main, R.id.btn_refresh);
        await(() -> "1".equals(text(main, R.id.tv_bankcards_num)));
        set(main, R.id.tv_bankcards_num, "");
        main.sendBroadcast(new Intent("com.selrelia.android.supay.activity.receive.function.refresh"));
        await(() -> "1".equals(text(main, R.id.tv_bankcards_num)));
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
            await(() -> text(setting, R.id.tv_versioninfo).equals("当前版本v1.2.3"));
            click(setting, R.id.lin_update_version);
            update = ShadowDialog.getLatestDialog();
            update.findViewById(R.id.btn_updatelater).performClick();
            assertFalse(update.isShowing());

            server.setLatestVersion("1.2.3", false);
            SettingActivity latest = Robolectric.buildActivity(SettingActivity.class).setup().get();
            await(() -> text(latest, R.id.tv_versioninfo).startsWith("已是最新版本"));
            click(latest, R.id.lin_update_version);
            assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
        } finally {
            server.setLatestVersion("1.2.3", false);
            server.setUpdateDelay(0);
        }
    }
}
