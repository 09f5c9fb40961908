/*
 * Exercises the login and pay passwords, the settings screen, logout and the customer-service call
 * under Robolectric against the test server. loggedIn creates a member through member() and logs
 * in, keeping the number in mobile. settings and alter then open screens, and submit fills the
 * PasswordAlterActivity form. Checks read toasts and dialog texts, the HttpHelper login state and
 * the SwipeCardParams and UserInfo singletons, which the app changes as replies come in, so
 * awaitToast and await poll for them.
 */
package com.selrelia.android.supay.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.http.HttpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Login and pay passwords, settings, logout, customer-service call. */
public class PasswordSettingTest extends AppTest {
    /**
     * Static counter, so every loggedIn call in the JVM makes a new number.
     */
    static int seq;
    /**
     * Number of the member from the latest loggedIn call.
     */
    String mobile;

    @Test
    public void changeLoginPasswordFromSettings() throws Exception {
        loggedIn(PASSWORD, false, null);
        SettingActivity setting = settings();
        click(setting, R.id.lin_update_paypass); // not verified yet
        assertEquals("您没有实名认证，是否需要完成实名认证?", message());

        PasswordAlterActivity alter = alter(setting, 0);
        // Here the old password abc999 is wrong and the new one, 123456, is digits only. The
        // format toast is read without waiting, so the new password is checked before the old one
        // is sent.
        submit(alter, "abc999", "123456");
        assertEquals("新密码必须由6-20位英文字母和数字组成！", toast());
        click(alter, R.id.alter_new_del);
        // Only the new field was cleared, so the wrong old password stays. The server refuses it
        // and the form stays open.
        submit(alter, null, "abc456");
        awaitToast("原密码错误");
        assertFalse(alter.isFinishing());
        click(alter, R.id.alter_original_del);
        click(alter, R.id.alter_new_del);
        // With both fields cleared, the right old password and a valid new one succeed. The form
        // closes and the user stays logged in.
        submit(alter, PASSWORD, "abc456");
        awaitToast("登录密码修改成功！");
        assertTrue(alter.isFinishing() && HttpHelper.getInstance().getLoginState());

        // After a manual logout, the old password is refused and the new one logs in.
        HttpHelper.getInstance().setLoginState(false);
        submitLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), mobile, PASSWORD);
        awaitToast("登录密码错误");
        login(mobile, "abc456");
        assertTrue(HttpHelper.getInstance().getLoginState());
    }

    @Test
    public void weakPasswordLoginPushesChangeThatLogsOut() throws Exception {
        // Logging in with 123456 brings up a dialog saying the password rules changed. Accepting
        // it opens the form as type 2.
        LoginActivity login = loggedIn("123456", false, null);
        assertTrue(answer(BUTTON_POSITIVE).startsWith("密码设定规则已更新"));
        PasswordAlterActivity alter = next(login, PasswordAlterActivity.class);
        assertEquals(2, alter.getIntent().getIntExtra("type", -1));
        // A device is set so the test can see the forced change clear it.
        SwipeCardParams.getInstance().setDeviceToConnect("C-ME30-0001");
        submit(alter, "123456", "abc123");
        awaitToast("登录密码修改成功！");
        // A forced change logs out and clears the device, which the change from settings does not
        // do.
        assertTrue(alter.isFinishing() && !HttpHelper.getInstance().getLoginState());
        assertEquals("", SwipeCardParams.getInstance().getDeviceToConnect());

        HttpHelper.getInstance().setLoginState(true); // leaving the forced change logs out as well
        // The screen is rebuilt with the same type 2 intent, so back is pressed on a forced
        // change.
        alter = Robolectric.buildActivity(PasswordAlterActivity.class, alter.getIntent()).setup().get();
        alter.onBackPressed();
        assertTrue(alter.isFinishing() && !HttpHelper.getInstance().getLoginState());
    }

    @Test
    public void changePayPasswordFromSettings() throws Exception {
        // This member is verified and has pay password 112233.
        loggedIn(PASSWORD, true, "112233");
        SettingActivity setting = settings();
        PasswordAlterActivity alter = alter(setting, 1);
        // 12345a is refused on the device, because a pay password must be six digits.
        submit(alter, "778899", "12345a");
        assertEquals("新交易密码必须由6位数字组成！", toast());
        click(alter, R.id.alter_new_del);
        // The wrong old password 778899 is kept, so the server refuses the change.
        submit(alter, null, "445566");
        awaitToast("交易密码错误");
        click(alter, R.id.alter_original_del);
        click(alter, R.id.alter_new_del);
        submit(alter, "112233", "445566");
        awaitToast("交易密码修改成功！");
        assertTrue(alter.isFinishing());

        // A second change starting from 445566 proves that the first one took effect.
        submit(alter(setting, 1), "445566", "778899");
        awaitToast("交易密码修改成功！");
    }

    @Test
    public void setPayPasswordWithSmsCode() throws Exception {
        loggedIn(PASSWORD, true, null);
        SetPayPassBeforeActivity before = Robolectric.buildActivity(SetPayPassBeforeActivity.class).setup().get();
        // Next on this screen goes straight to SetPayPassActivity.
        click(before, R.id.btn_next);
        assertEquals(SetPayPassActivity.class.getName(), shadowOf(before).getNextStartedActivity().getComponent().getClassName());

        SettingActivity setting = settings(); // no pay password yet: 00142 → prompt → set one
        click(setting, R.id.lin_update_paypass);
        assertEquals("您还没有设置交易密码，请先设置交易密码", answer(BUTTON_POSITIVE));
        SetPayPassActivity set = next(setting, SetPayPassActivity.class);
        type(set, R.id.ed_paypass, "135790");
        // A malformed ID is refused with a toast, and then the ID constant is accepted.
        setText(set, R.id.ed_creditnum, "11010519491231X02X");
        click(set, R.id.btn_setpass_next);
        assertEquals("请输入正确的证件号", toast());
        setText(set, R.id.ed_creditnum, ID);
        click(set, R.id.btn_setpass_next);

        SetPassMessageCheckActivity check = next(set, SetPassMessageCheckActivity.class);
        // Reaching the check screen sends a code at once, and the resend link starts disabled.
        await(() -> server.smsCode(mobile) != null);
        String first = server.smsCode(mobile);
        TextView resend = (TextView) check.findViewById(R.id.tv_get_identifying_code);
        assertFalse(resend.isEnabled());
        // After 61 seconds of looper time, resend works. The test then waits for a code that
        // differs from the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        resend.performClick();
        await(() -> !first.equals(server.smsCode(mobile)));
        // Once a new code has been sent, the first code is refused.
        setText(check, R.id.edt_register_phonenum, first);
        click(check, R.id.btn_register_next);
        awaitToast("短信验证码错误或已过期");
        setText(check, R.id.edt_register_phonenum, server.smsCode(mobile));
        click(check, R.id.btn_register_next);
        // Success sets the UserInfo flag to 1, and a dialog confirms it. The set and check screens
        // both close.
        await(() -> "1".equals(UserInfo.getInstance().getIsSetPassWord()));
        assertEquals("交易密码设置成功", answer(BUTTON_POSITIVE));
        assertTrue(set.isFinishing() && check.isFinishing());
    }

    @Test
    public void resetPayPasswordAfterIdentityCheck() throws Exception {
        loggedIn(PASSWORD, true, "112233");
        // Type 1 opens the pay-password form directly, and its reset link leads to the identity
        // check.
        Intent intent = new Intent().putExtra("type", 1);
        PasswordAlterActivity alter = Robolectric.buildActivity(PasswordAlterActivity.class, intent).setup().get();
        click(alter, R.id.alter_resettradepswd);
        AuthenticationActivity auth = next(alter, AuthenticationActivity.class);
        click(auth, R.id.btn_ver_commit);
        assertEquals("请输入您的真实姓名", toast());
        setText(auth, R.id.ed_username, "李四");
        setText(auth, R.id.ed_credit_num, ID);
        click(auth, R.id.btn_ver_commit);
        // A name that does not match the ID is refused by the server, and NAME then passes.
        awaitToast("身份信息不一致");
        setText(auth, R.id.ed_username, NAME);
        click(auth, R.id.btn_ver_commit);

        // The code is read without waiting, so it must already be on the server once the reset
        // screen opens.
        ResetPayPassActivity reset = awaitNext(auth, ResetPayPassActivity.class);
        setText(reset, R.id.edt_register_phonenum, server.smsCode(mobile));
        click(reset, R.id.btn_register_next);
        awaitToast("交易密码重置成功！");
        // A successful reset closes all three screens.
        assertTrue(reset.isFinishing() && auth.isFinishing() && alter.isFinishing());
    }

    @Test
    public void settingsRowsCallAndLogout() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The help phone row opens a dialog, and btn1 closes it without dialling.
        click(login, R.id.lin_cshelpphone);
        Dialog call = ShadowDialog.getLatestDialog();
        call.findViewById(R.id.btn1).performClick();
        assertFalse(call.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());

        loggedIn(PASSWORD, false, null);
        SettingActivity setting = settings();
        // The pay-free and about rows only show toasts.
        click(setting, R.id.lin_pay_freedome);
        assertEquals("支付免密", toast());
        click(setting, R.id.lin_about);
        assertEquals("点击关于信息", toast());
        click(setting, R.id.lin_help);
        assertEquals(HelpWebActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        click(setting, R.id.lin_diahelp);
        call = ShadowDialog.getLatestDialog();
        assertEquals("400-8208-820", ((TextView) call.findViewById(R.id.tv_phone_dialing)).getText().toString());
        // btn2 of the call dialog starts ACTION_VIEW with a tel: URI of the number shown.
        call.findViewById(R.id.btn2).performClick();
        Intent dial = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " tel:400-8208-820", dial.getAction() + " " + dial.getDataString());

        // This state is set so that logout can be seen clearing it.
        SwipeCardParams.getInstance().setDeviceToConnect("C-ME30-0001");
        UserInfo.getInstance().setIsSetPassWord("1");
        // Confirming logout clears the login state, the device and the set-password flag. It then
        // starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
        click(setting, R.id.btn_loginout);
        answer(BUTTON_POSITIVE);
        assertFalse(HttpHelper.getInstance().getLoginState());
        assertEquals("", SwipeCardParams.getInstance().getDeviceToConnect());
        assertNull(UserInfo.getInstance().getIsSetPassWord());
        Intent main = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * A member made through the stand-in's API (register; real-name and pay password if asked), then
     * logged in on LoginActivity.
     */
    LoginActivity loggedIn(String password, boolean verified, String payPass) throws Exception {
        // ++seq runs first, so the first call in the JVM gives 13900000001.
        mobile = "1390000000" + ++seq;
        // The verified and payPass arguments decide whether the member has a real name and a pay
        // password.
        member(mobile, password, verified, payPass);
        return login(mobile, password);
    }

    SettingActivity settings() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        await(() -> ((TextView) setting.findViewById(R.id.tv_versioninfo)).length() > 0); // update check answered
        return setting;
    }

    /** Settings row → its check request → PasswordAlterActivity of that type. */
    PasswordAlterActivity alter(SettingActivity setting, int type) throws Exception {
        // Type 0 picks the login-password row and any other value the pay-password row. The row
        // sends a check request first, so the form is awaited.
        click(setting, type == 0 ? R.id.lin_update_loginpass : R.id.lin_update_paypass);
        PasswordAlterActivity alter = awaitNext(setting, PasswordAlterActivity.class);
        assertEquals(type, alter.getIntent().getIntExtra("type", -1));
        return alter;
    }

    /** Types the old (unless null) and new password, then taps the button. */
    static void submit(PasswordAlterActivity alter, String old, String pass) {
        // Null leaves the old-password field as it is, so text typed earlier stays.
        if (old != null) {
            type(alter, R.id.alter_original_et, old);
        }
        type(alter, R.id.alter_new_et, pass);
        click(alter, R.id.alter_bt_next);
    }
}
