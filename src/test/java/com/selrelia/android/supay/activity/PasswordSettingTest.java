package com.selrelia.android.supay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.utils.MD5Hash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;

/** Issue 4: login and pay passwords, settings, logout, customer-service call. */
public class PasswordSettingTest extends AppTest {
    static final String NAME = "张三", ID = "11010519491231002X";
    static int seq;
    String mobile;

    @Test
    public void changeLoginPasswordFromSettings() throws Exception {
        login("abc123", false, null);
        SettingActivity setting = settings();
        click(setting, R.id.lin_update_paypass); // not verified yet
        assertEquals("您没有实名认证，是否需要完成实名认证?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        PasswordAlterActivity alter = alter(setting, 0);
        submit(alter, "abc123", "123456");
        assertEquals("新密码必须由6-20位英文字母和数字组成！", toast());
        click(alter, R.id.alter_new_del);
        submit(alter, null, "abc456");
        awaitToast("登录密码修改成功！");
        assertTrue(alter.isFinishing() && HttpHelper.getInstance().getLoginState());

        alter = alter(setting, 0);
        submit(alter, "abc999", "abc789");
        awaitToast("原密码错误");
        assertFalse(alter.isFinishing());
    }

    @Test
    public void weakPasswordLoginPushesChangeThatLogsOut() throws Exception {
        LoginActivity login = login("123456", false, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("密码设定规则已更新"));
        ok(dialog);
        PasswordAlterActivity alter = next(login, PasswordAlterActivity.class);
        assertEquals(2, alter.getIntent().getIntExtra("type", -1));
        SwipeCardParams.getInstance().setDeviceToConnect("C-ME30-0001");
        submit(alter, "123456", "abc123");
        awaitToast("登录密码修改成功！");
        assertTrue(alter.isFinishing() && !HttpHelper.getInstance().getLoginState());
        assertEquals("", SwipeCardParams.getInstance().getDeviceToConnect());

        HttpHelper.getInstance().setLoginState(true); // leaving the forced change logs out as well
        alter = Robolectric.buildActivity(PasswordAlterActivity.class, alter.getIntent()).setup().get();
        alter.onBackPressed();
        assertTrue(alter.isFinishing() && !HttpHelper.getInstance().getLoginState());
    }

    @Test
    public void changePayPasswordFromSettings() throws Exception {
        login("abc123", true, "112233");
        SettingActivity setting = settings();
        PasswordAlterActivity alter = alter(setting, 1);
        submit(alter, "112233", "12345a");
        assertEquals("新交易密码必须由6位数字组成！", toast());
        click(alter, R.id.alter_new_del);
        submit(alter, null, "445566");
        awaitToast("交易密码修改成功！");
        assertTrue(alter.isFinishing());

        submit(alter(setting, 1), "112233", "778899");
        awaitToast("交易密码错误");
    }

    @Test
    public void setPayPasswordWithSmsCode() throws Exception {
        login("abc123", true, null);
        SetPayPassBeforeActivity before = Robolectric.buildActivity(SetPayPassBeforeActivity.class).setup().get();
        click(before, R.id.btn_next);
        assertEquals(SetPayPassActivity.class.getName(), shadowOf(before).getNextStartedActivity().getComponent().getClassName());

        SettingActivity setting = settings(); // no pay password yet: 00142 → prompt → set one
        click(setting, R.id.lin_update_paypass);
        await(() -> "您还没有设置交易密码，请先设置交易密码".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        SetPayPassActivity set = next(setting, SetPayPassActivity.class);
        type(set, R.id.ed_paypass, "135790");
        text(set, R.id.ed_creditnum, "11010519491231X02X");
        click(set, R.id.btn_setpass_next);
        assertEquals("请输入正确的证件号", toast());
        text(set, R.id.ed_creditnum, ID);
        click(set, R.id.btn_setpass_next);

        SetPassMessageCheckActivity check = next(set, SetPassMessageCheckActivity.class);
        await(() -> server.smsCode(mobile) != null);
        String first = server.smsCode(mobile);
        TextView resend = (TextView) check.findViewById(R.id.tv_get_identifying_code);
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        resend.performClick();
        await(() -> !first.equals(server.smsCode(mobile)));
        text(check, R.id.edt_register_phonenum, first);
        click(check, R.id.btn_register_next);
        awaitToast("短信验证码错误或已过期");
        text(check, R.id.edt_register_phonenum, server.smsCode(mobile));
        click(check, R.id.btn_register_next);
        await(() -> "1".equals(UserInfo.getInstance().getIsSetPassWord()));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("交易密码设置成功", shadowOf(done).getMessage());
        ok(done);
        assertTrue(set.isFinishing() && check.isFinishing());
    }

    @Test
    public void resetPayPasswordAfterIdentityCheck() throws Exception {
        login("abc123", true, "112233");
        Intent intent = new Intent().putExtra("type", 1);
        PasswordAlterActivity alter = Robolectric.buildActivity(PasswordAlterActivity.class, intent).setup().get();
        click(alter, R.id.alter_resettradepswd);
        AuthenticationActivity auth = next(alter, AuthenticationActivity.class);
        click(auth, R.id.btn_ver_commit);
        assertEquals("请输入您的真实姓名", toast());
        text(auth, R.id.ed_username, "李四");
        text(auth, R.id.ed_credit_num, ID);
        click(auth, R.id.btn_ver_commit);
        awaitToast("身份信息不一致");
        text(auth, R.id.ed_username, NAME);
        click(auth, R.id.btn_ver_commit);
        await(() -> shadowOf(auth).peekNextStartedActivity() != null);

        ResetPayPassActivity reset = next(auth, ResetPayPassActivity.class);
        text(reset, R.id.edt_register_phonenum, server.smsCode(mobile));
        click(reset, R.id.btn_register_next);
        awaitToast("交易密码重置成功！");
        assertTrue(reset.isFinishing() && auth.isFinishing() && alter.isFinishing());
        assertTrue(server.tradePassword(mobile).matches("\\d{6}"));
    }

    @Test
    public void settingsRowsCallAndLogout() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.lin_cshelpphone);
        Dialog call = ShadowDialog.getLatestDialog();
        call.findViewById(R.id.btn1).performClick();
        assertFalse(call.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());

        login("abc123", false, null);
        SettingActivity setting = settings();
        click(setting, R.id.lin_pay_freedome);
        assertEquals("支付免密", toast());
        click(setting, R.id.lin_about);
        assertEquals("点击关于信息", toast());
        click(setting, R.id.lin_update_version);
        assertEquals("已经是最新版本", toast());
        click(setting, R.id.lin_help);
        assertEquals(HelpWebActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        click(setting, R.id.lin_diahelp);
        call = ShadowDialog.getLatestDialog();
        assertEquals("400-8208-820", ((TextView) call.findViewById(R.id.tv_phone_dialing)).getText().toString());
        call.findViewById(R.id.btn2).performClick();
        Intent dial = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " tel:400-8208-820", dial.getAction() + " " + dial.getDataString());

        SwipeCardParams.getInstance().setDeviceToConnect("C-ME30-0001");
        UserInfo.getInstance().setIsSetPassWord("1");
        click(setting, R.id.btn_loginout);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(HttpHelper.getInstance().getLoginState());
        assertEquals("", SwipeCardParams.getInstance().getDeviceToConnect());
        assertNull(UserInfo.getInstance().getIsSetPassWord());
        Intent main = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * A member made through the stand-in's API (register; real-name and pay password if asked), then
     * logged in on LoginActivity. MainActivity runs first: it loads the response-code table.
     */
    LoginActivity login(String password, boolean verified, String payPass) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        mobile = "1390000000" + ++seq;
        MD5Hash md5 = new MD5Hash();
        String pw = md5.getMD5ofStr(password + "SELRELIA");
        call("/auth/register", null, "loginId", mobile, "password", pw, "stepFlag", "0");
        Map<String, String> s = call("/auth/register", null, "loginId", mobile, "password", pw, "stepFlag", "1",
                "validateCode", server.smsCode(mobile));
        if (verified) {
            call("/controller4004/doEstablishAcct", s, "idNo", ID, "legalName", NAME, "loginId", mobile);
        }
        if (payPass != null) {
            call("/controller4017/getMobileValidNum", s, "mobileNo", mobile, "chkType", "3");
            call("/controller4010/setPayPwd", s, "loginId", mobile, "idNo", ID,
                    "userTxpass", md5.getMD5ofStr(payPass + "SELRELIA"), "validateCode", server.smsCode(mobile));
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        text(login, R.id.edt_login_phonenum, mobile);
        type(login, R.id.edt_login_psd, password);
        click(login, R.id.btn_login_submit);
        await(() -> mobile.equals(UserInfo.getInstance().getMobileNo()));
        while (shadowOf(login).getNextStartedActivity() != null) {
            // MainActivity's first-run guide: not this screen
        }
        return login;
    }

    /** A stand-in API call made as the app makes it (jsonStr), in the session of {@code s} when given. */
    static Map<String, String> call(String path, Map<String, String> s, String... kv) throws Exception {
        StringBuilder json = new StringBuilder("{\"orgId\":\"test\"");
        for (int i = 0; i < kv.length; i += 2) {
            json.append(",\"").append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
        }
        for (String k : s == null ? new String[0] : new String[] { "memberId", "shareSessionId", "tokenId" }) {
            json.append(",\"").append(k).append("\":\"").append(s.get(k)).append('"');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/supayfront" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("jsonStr=" + URLEncoder.encode(json + "}", "UTF-8")).getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            Map<String, String> r = HttpHelper.jsonToMap(new String(in.readAllBytes(), "UTF-8"));
            assertEquals(path, "000", r.get("respCode"));
            return r;
        }
    }

    SettingActivity settings() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        await(() -> ((TextView) setting.findViewById(R.id.tv_versioninfo)).length() > 0); // update check answered
        return setting;
    }

    /** Settings row → its check request → PasswordAlterActivity of that type. */
    PasswordAlterActivity alter(SettingActivity setting, int type) throws Exception {
        click(setting, type == 0 ? R.id.lin_update_loginpass : R.id.lin_update_paypass);
        await(() -> shadowOf(setting).peekNextStartedActivity() != null);
        PasswordAlterActivity alter = next(setting, PasswordAlterActivity.class);
        assertEquals(type, alter.getIntent().getIntExtra("type", -1));
        return alter;
    }

    /** Types the old (unless null) and new password, then taps the button. */
    static void submit(PasswordAlterActivity alter, String old, String pass) {
        if (old != null) {
            type(alter, R.id.alter_original_et, old);
        }
        type(alter, R.id.alter_new_et, pass);
        click(alter, R.id.alter_bt_next);
    }

    static void type(Activity a, int id, String text) {
        type(a, a.findViewById(id), text);
    }

    static void text(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
    }

    /** The positive button; AlertDialog runs its listener through the main looper. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void awaitToast(String text) throws Exception {
        await(() -> text.equals(toast()));
    }
}
