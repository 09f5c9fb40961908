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

import com.calmeza.safeinputlib.SafeEditView;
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
        setting.findViewById(R.id.lin_update_paypass).performClick(); // not verified yet
        assertEquals("您没有实名认证，是否需要完成实名认证?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        PasswordAlterActivity alter = alter(setting, 0);
        type(alter, R.id.alter_original_et, "abc123");
        type(alter, R.id.alter_new_et, "123456");
        alter.findViewById(R.id.alter_bt_next).performClick();
        assertEquals("新密码必须由6-20位英文字母和数字组成！", ShadowToast.getTextOfLatestToast());
        alter.findViewById(R.id.alter_new_del).performClick();
        type(alter, R.id.alter_new_et, "abc456");
        alter.findViewById(R.id.alter_bt_next).performClick();
        awaitToast("登录密码修改成功！");
        assertTrue(alter.isFinishing() && HttpHelper.getInstance().getLoginState());

        alter = alter(setting, 0);
        type(alter, R.id.alter_original_et, "abc999");
        type(alter, R.id.alter_new_et, "abc789");
        alter.findViewById(R.id.alter_bt_next).performClick();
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
        type(alter, R.id.alter_original_et, "123456");
        type(alter, R.id.alter_new_et, "abc123");
        alter.findViewById(R.id.alter_bt_next).performClick();
        awaitToast("登录密码修改成功！");
        assertTrue(alter.isFinishing());
        assertFalse(HttpHelper.getInstance().getLoginState());
        assertEquals("", SwipeCardParams.getInstance().getDeviceToConnect());
    }

    @Test
    public void changePayPasswordFromSettings() throws Exception {
        login("abc123", true, "112233");
        SettingActivity setting = settings();
        PasswordAlterActivity alter = alter(setting, 1);
        type(alter, R.id.alter_original_et, "112233");
        type(alter, R.id.alter_new_et, "12345a");
        alter.findViewById(R.id.alter_bt_next).performClick();
        assertEquals("新交易密码必须由6位数字组成！", ShadowToast.getTextOfLatestToast());
        alter.findViewById(R.id.alter_new_del).performClick();
        type(alter, R.id.alter_new_et, "445566");
        alter.findViewById(R.id.alter_bt_next).performClick();
        awaitToast("交易密码修改成功！");
        assertTrue(alter.isFinishing());

        alter = alter(setting, 1);
        type(alter, R.id.alter_original_et, "112233");
        type(alter, R.id.alter_new_et, "778899");
        alter.findViewById(R.id.alter_bt_next).performClick();
        awaitToast("交易密码错误");
    }

    @Test
    public void setPayPasswordWithSmsCode() throws Exception {
        login("abc123", true, null);
        SetPayPassBeforeActivity before = Robolectric.buildActivity(SetPayPassBeforeActivity.class).setup().get();
        before.findViewById(R.id.btn_next).performClick();
        assertEquals(SetPayPassActivity.class.getName(), shadowOf(before).getNextStartedActivity().getComponent().getClassName());

        SettingActivity setting = settings(); // no pay password yet: 00142 → prompt → set one
        setting.findViewById(R.id.lin_update_paypass).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "您还没有设置交易密码，请先设置交易密码".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        SetPayPassActivity set = next(setting, SetPayPassActivity.class);
        ((EditText) set.findViewById(R.id.ed_creditnum)).setText("11010519491231X02X");
        type(set, R.id.ed_paypass, "135790");
        set.findViewById(R.id.btn_setpass_next).performClick();
        assertEquals("请输入正确的证件号", ShadowToast.getTextOfLatestToast());
        ((EditText) set.findViewById(R.id.ed_creditnum)).setText(ID);
        set.findViewById(R.id.btn_setpass_next).performClick();

        SetPassMessageCheckActivity check = next(set, SetPassMessageCheckActivity.class);
        await(() -> server.smsCode(mobile) != null);
        String first = server.smsCode(mobile);
        TextView resend = (TextView) check.findViewById(R.id.tv_get_identifying_code);
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        resend.performClick();
        await(() -> !first.equals(server.smsCode(mobile)));
        EditText code = (EditText) check.findViewById(R.id.edt_register_phonenum);
        code.setText(first.equals("000000") ? "111111" : "000000");
        check.findViewById(R.id.btn_register_next).performClick();
        awaitToast("短信验证码错误或已过期");
        code.setText(server.smsCode(mobile));
        check.findViewById(R.id.btn_register_next).performClick();
        await(() -> "1".equals(UserInfo.getInstance().getIsSetPassWord()));
        assertTrue(set.isFinishing());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("交易密码设置成功", shadowOf(done).getMessage());
        ok(done);
        assertTrue(check.isFinishing());
    }

    @Test
    public void resetPayPasswordAfterIdentityCheck() throws Exception {
        login("abc123", true, "112233");
        Intent intent = new Intent().putExtra("type", 1);
        PasswordAlterActivity alter = Robolectric.buildActivity(PasswordAlterActivity.class, intent).setup().get();
        alter.findViewById(R.id.alter_resettradepswd).performClick();
        AuthenticationActivity auth = next(alter, AuthenticationActivity.class);
        auth.findViewById(R.id.btn_ver_commit).performClick();
        assertEquals("请输入您的真实姓名", ShadowToast.getTextOfLatestToast());
        EditText name = (EditText) auth.findViewById(R.id.ed_username);
        ((EditText) auth.findViewById(R.id.ed_credit_num)).setText(ID);
        name.setText("李四");
        auth.findViewById(R.id.btn_ver_commit).performClick();
        awaitToast("身份信息不一致");
        name.setText(NAME);
        auth.findViewById(R.id.btn_ver_commit).performClick();
        await(() -> shadowOf(auth).peekNextStartedActivity() != null);

        ResetPayPassActivity reset = next(auth, ResetPayPassActivity.class);
        ((EditText) reset.findViewById(R.id.edt_register_phonenum)).setText(server.smsCode(mobile));
        reset.findViewById(R.id.btn_register_next).performClick();
        awaitToast("交易密码重置成功！");
        assertTrue(reset.isFinishing() && auth.isFinishing() && alter.isFinishing());
        assertTrue(server.tradePassword(mobile).matches("\\d{6}"));
    }

    @Test
    public void settingsRowsCallAndLogout() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.lin_cshelpphone).performClick();
        Dialog call = ShadowDialog.getLatestDialog();
        call.findViewById(R.id.btn1).performClick();
        assertFalse(call.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());

        login("abc123", false, null);
        SettingActivity setting = settings();
        setting.findViewById(R.id.lin_pay_freedome).performClick();
        assertEquals("支付免密", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.lin_about).performClick();
        assertEquals("点击关于信息", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.lin_update_version).performClick();
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.lin_help).performClick();
        assertEquals(HelpWebActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        setting.findViewById(R.id.lin_diahelp).performClick();
        call = ShadowDialog.getLatestDialog();
        assertEquals("400-8208-820", ((TextView) call.findViewById(R.id.tv_phone_dialing)).getText().toString());
        call.findViewById(R.id.btn2).performClick();
        Intent dial = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:400-8208-820", dial.getDataString());

        SwipeCardParams.getInstance().setDeviceToConnect("C-ME30-0001");
        UserInfo.getInstance().setIsSetPassWord("1");
        setting.findViewById(R.id.btn_loginout).performClick();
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
        call("/auth/register", "loginId", mobile, "password", pw, "stepFlag", "0");
        Map<String, String> s = call("/auth/register", "loginId", mobile, "password", pw, "stepFlag", "1",
                "validateCode", server.smsCode(mobile));
        String[] session = { "memberId", s.get("memberId"), "shareSessionId", s.get("shareSessionId"), "tokenId", s.get("tokenId") };
        if (verified) {
            call("/controller4004/doEstablishAcct", concat(session, "idNo", ID, "legalName", NAME, "loginId", mobile));
        }
        if (payPass != null) {
            call("/controller4017/getMobileValidNum", concat(session, "mobileNo", mobile, "chkType", "3"));
            call("/controller4010/setPayPwd", concat(session, "loginId", mobile, "idNo", ID,
                    "userTxpass", md5.getMD5ofStr(payPass + "SELRELIA"), "validateCode", server.smsCode(mobile)));
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_login_phonenum)).setText(mobile);
        type(login, R.id.edt_login_psd, password);
        login.findViewById(R.id.btn_login_submit).performClick();
        await(() -> mobile.equals(UserInfo.getInstance().getMobileNo()));
        while (shadowOf(login).getNextStartedActivity() != null) {
            // MainActivity's first-run guide and the like: not this screens
        }
        return login;
    }

    static String[] concat(String[] a, String... b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static Map<String, String> call(String path, String... kv) throws Exception {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            json.append(i == 0 ? "{\"" : ",\"").append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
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
        setting.findViewById(type == 0 ? R.id.lin_update_loginpass : R.id.lin_update_paypass).performClick();
        await(() -> shadowOf(setting).peekNextStartedActivity() != null);
        PasswordAlterActivity alter = next(setting, PasswordAlterActivity.class);
        assertEquals(type, alter.getIntent().getIntExtra("type", -1));
        return alter;
    }

    static void type(Activity a, int id, String text) {
        type((SafeEditView) a.findViewById(id), text);
    }

    /** The positive button; AlertDialog runs its listener through the main looper. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
