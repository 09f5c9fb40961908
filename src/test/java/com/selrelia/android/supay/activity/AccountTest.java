/*
 * Exercises the account screens end to end. Each test creates its member through the UI or the
 * server, then walks LoginActivity and the screens it opens. It checks toasts, dialogs, the login
 * state held in the HttpHelper and UserInfo singletons, and the values the home screen's Mine page
 * shows. Because those singletons and the server outlive a test, helpers log out explicitly and
 * every test uses its own mobile number. The update test restores the server's version settings in
 * a finally block.
 */
package com.selrelia.android.supay.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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

import java.time.Duration;

/** Login, identity check at login, register, forgotten password, Mine summary, version update. */
public class AccountTest extends AppTest {

    /** Register step 1 from the login screen; returns step 2, its SMS code sent. */
    private static RegisterNextActivity registerFirst(String phone) throws Exception {
        // The login state lives in a singleton that outlives each test, so it is cleared before
        // the register flow starts.
        HttpHelper.getInstance().setLoginState(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_login_register);
        RegisterFristActivity first = next(login, RegisterFristActivity.class);
        setText(first, R.id.edt_register_phonenum, phone);
        type(first, R.id.edt_register_psd, PASSWORD);
        // Ticks the terms box, which the next button needs in order to be enabled, as click
        // asserts.
        click(first, R.id.tv_register_checked);
        click(first, R.id.btn_register_next);
        // The toast marks the SMS request as answered; only then is step two expected to have
        // started.
        awaitToast("短信验证码发送成功！");
        return next(first, RegisterNextActivity.class);
    }

    /** A member registered, and verified through IdentityVerificationFillInfoActivity if asked; logged out. */
    private static void register(String phone, boolean verify) throws Exception {
        RegisterNextActivity second = registerFirst(phone);
        // The code field on step two reuses the id edt_register_phonenum.
        setText(second, R.id.edt_register_phonenum, server.smsCode(phone));
        click(second, R.id.btn_register_next);
        // Registration ends with a dialog offering verification: positive opens the fill-in screen
        // and negative skips it.
        answer(verify ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
        if (verify) {
            IdentityVerificationFillInfoActivity idv = next(second, IdentityVerificationFillInfoActivity.class);
            setText(idv, R.id.ed_username, NAME);
            setText(idv, R.id.ed_credit_num, ID);
            click(idv, R.id.iv_checkbox);
            click(idv, R.id.btn_ver_commit);
            await(idv::isFinishing);
        }
        // Registration leaves the member logged in, so the state is cleared again.
        HttpHelper.getInstance().setLoginState(false);
    }

    private static LoginActivity submitLogin(String phone, String pw, Intent intent) {
        return submitLogin(Robolectric.buildActivity(LoginActivity.class, intent).setup().get(), phone, pw);
    }

    @Test
    public void registerInTwoStepsThenOfferVerification() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_login_register);
        RegisterFristActivity first = next(login, RegisterFristActivity.class);
        click(first, R.id.tv_register_user_protocol);
        // The terms link starts a screen carrying the htmlName extra "4".
        assertEquals("4", shadowOf(first).getNextStartedActivity().getStringExtra("htmlName"));
        setText(first, R.id.edt_register_phonenum, "13800000001");
        first.findViewById(R.id.btn_register_next).performClick(); // disabled (terms not ticked), checks anyway
        awaitToast("请输入密码");
        // A password of six letters only is rejected on format.
        type(first, R.id.edt_register_psd, "abcdef");
        first.findViewById(R.id.btn_register_next).performClick();
        awaitToast("密码格式错误");

        RegisterNextActivity second = registerFirst("13800000001");
        // The number is shown with its middle four digits masked.
        assertEquals("138****0001", text(second, R.id.tv_register_next_phmunber));
        TextView resend = second.findViewById(R.id.tv_get_identifying_code);
        // Resend stays disabled during the countdown; advancing the clock 61 seconds lets the
        // countdown end.
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        resend.performClick();
        awaitToast("短信验证码发送成功！");
        String code = server.smsCode("13800000001");
        // Swapping the first digit for 9, or for 0 when it already is 9, gives a code that surely
        // differs: 482913 becomes 982913.
        setText(second, R.id.edt_register_phonenum, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        click(second, R.id.btn_register_next);
        awaitToast("短信验证码错误或已过期");
        setText(second, R.id.edt_register_phonenum, code);
        click(second, R.id.btn_register_next);
        answer(BUTTON_POSITIVE);
        // A successful register logs the member in and stores the mobile before the verification
        // screen opens.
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
        // A ten-digit number fails the format check; the login is built from the intent that Mine
        // started.
        LoginActivity login = submitLogin("1380000000", "abc124", shadowOf(main.get()).getNextStartedActivity());
        awaitToast("手机号码格式有误");
        click(login, R.id.iv_login_help);
        assertEquals(HelpWebActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        setText(login, R.id.edt_login_phonenum, "13800000003");
        click(login, R.id.btn_login_submit);
        // The password typed earlier was abc124, so this login is refused.
        awaitToast("登录密码错误");
        click(login, R.id.imv_psd_del);
        type(login, R.id.edt_login_psd, PASSWORD);
        // After this tick the stored phone checked below is empty, though registration had
        // remembered it.
        click(login, R.id.tv_login_checked);
        click(login, R.id.btn_login_submit);
        await(login::isFinishing);
        assertTrue(HttpHelper.getInstance().getLoginState());
        assertEquals("13800000003", UserInfo.getInstance().getMobileNo());
        assertEquals("", login.getSharedPreferences("login_user_phnumber", 0).getString("sp_login_phone_number", null));
        // Delivering the intent the login started back to the home activity shows the Mine summary
        // with its bank-card count.
        main.newIntent(shadowOf(login).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().findViewById(R.id.tv_bankcards_num).isShown());
    }

    @Test
    public void staleLoginAsksForIdentityCheck() throws Exception {
        register("13800000004", true);
        // Ages the member's last login by 31 on the server, so that logging in asks for an
        // identity check.
        server.ageLastLogin("13800000004", 31);
        LoginActivity login = submitLogin("13800000004", PASSWORD, new Intent());
        // Declining the check ends with the refusal toast.
        answer(BUTTON_NEGATIVE);
        assertEquals("由于您未进行身份验证，无法登录系统", toast());
        // The first pass uses an ID that differs from the registered one and the second uses the
        // registered ID; each pass starts again from the login button.
        for (String id : new String[] { "110105194912310038", ID }) {
            click(login, R.id.btn_login_submit);
            answer(BUTTON_POSITIVE);
            AuthenticationActivity auth = next(login, AuthenticationActivity.class);
            assertEquals("login", auth.getIntent().getStringExtra("string_param"));
            setText(auth, R.id.ed_username, NAME);
            setText(auth, R.id.ed_credit_num, id);
            click(auth, R.id.btn_ver_commit);
            await(auth::isFinishing);
        }
        // The mismatch toast from the first pass is still the latest, and the second pass
        // completes the login.
        assertEquals("身份信息不一致", toast());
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
        // An unregistered number is refused before any SMS step.
        setText(forget, R.id.edt_forget_mobile, "13900000005");
        click(forget, R.id.btn_next);
        awaitToast("用户不存在");
        setText(forget, R.id.edt_forget_mobile, "13800000005");
        click(forget, R.id.btn_next);
        // The SMS step reuses the register code screen.
        RegisterNextActivity sms = awaitNext(forget, RegisterNextActivity.class);
        setText(sms, R.id.edt_register_phonenum, server.smsCode("13800000005"));
        click(sms, R.id.btn_register_next);
        ResetLoginPwd reset = awaitNext(sms, ResetLoginPwd.class);
        type(reset, R.id.edt_resetl_pwd, "xyz789");
        click(reset, R.id.btn_next);
        awaitToast("登录密码重置成功!");
        assertTrue(reset.isFinishing());
        // The new password is then accepted.
        submitLogin("13800000005", "xyz789", new Intent());
        await(() -> HttpHelper.getInstance().getLoginState());
    }

    @Test
    public void mineSummaryRefreshesOnButtonAndBroadcast() throws Exception {
        register("13800000006", true);
        submitLogin("13800000006", PASSWORD, new Intent());
        // Waits for the login to complete before building the home screen.
        await(() -> HttpHelper.getInstance().getLoginState());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.main_rb_mine);
        shadowOf(Looper.getMainLooper()).idle();
        // A count of zero cards confirms the summary request has been answered.
        await(() -> "0".equals(text(main, R.id.tv_bankcards_num)));
        assertEquals(NAME, text(main, R.id.tv_username));
        assertEquals("138****0006", text(main, R.id.tv_userphone));
        assertEquals("0.00", text(main, R.id.tv_account));
        // The notice dot is visible for this new member.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_notice_red).getVisibility());
        server.seedCashCard("13800000006", "6222021234567890", "0102");
        click(main, R.id.btn_refresh);
        await(() -> "1".equals(text(main, R.id.tv_bankcards_num)));
        // Blanking the count makes the refetch after the broadcast observable.
        setText(main, R.id.tv_bankcards_num, "");
        main.sendBroadcast(new Intent("com.selrelia.android.supay.activity.receive.function.refresh"));
        await(() -> "1".equals(text(main, R.id.tv_bankcards_num)));
    }

    @Test
    public void newerVersionOffersUpdate() throws Exception {
        // A forced newer version: the dialog cannot be cancelled and hides the later button.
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
            // Idling six seconds lets the 5s countdown finish before the update button is tapped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            now.performClick();
            // The tap opens the download URL of the new apk with ACTION_VIEW.
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().endsWith("supay-1.3.0.apk"));

            // An optional update: the later button shows and dismisses the dialog.
            server.setLatestVersion("1.3.0", false);
            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
            // The settings screen shows the installed version once the check answers.
            await(() -> text(setting, R.id.tv_versioninfo).equals("当前版本v1.2.3"));
            click(setting, R.id.lin_update_version);
            update = ShadowDialog.getLatestDialog();
            update.findViewById(R.id.btn_updatelater).performClick();
            assertFalse(update.isShowing());

            // With the installed version as the latest, the version line reads up to date and
            // tapping it only shows a toast.
            server.setLatestVersion("1.2.3", false);
            SettingActivity latest = Robolectric.buildActivity(SettingActivity.class).setup().get();
            await(() -> text(latest, R.id.tv_versioninfo).startsWith("已是最新版本"));
            click(latest, R.id.lin_update_version);
            assertEquals("已经是最新版本", toast());
        } finally {
            server.setLatestVersion("1.2.3", false);
            server.setUpdateDelay(0);
        }
    }
}
