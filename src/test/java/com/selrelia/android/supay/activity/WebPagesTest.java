package com.selrelia.android.supay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.app.JsInteraction;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.view.AuthorizationDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Issue 10: web pages, the JavaScript bridge, YunCaiFu, phone recharge, the native pay-password pad. */
public class WebPagesTest extends AppTest {
    private static final String PW = "abc123", ID = "110105194912310021";

    @Test
    public void billsAndCashPagesCarryTheSessionAndTheCashPageTakesThePadPassword() throws Exception {
        member("13800000001", true, true, true);
        MainActivity main = loggedIn("13800000001");
        main.findViewById(R.id.iv_home_bills).performClick();
        HomeCommonWebActivity bills = next(main, HomeCommonWebActivity.class);
        String url = url(bills, R.id.wv_h_common_web);
        assertTrue(url.startsWith(NetworkManager.GET_ORDER + "/?jsonStr={\"memberId\":\"" + UserInfo.getInstance().getMemberId()));
        assertEquals("订单明细", title(url, null));
        js(bills, R.id.wv_h_common_web).setTradePwd();
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(bills.isFinishing());

        main.findViewById(R.id.tv_home_enchashment).performClick();
        HomeCommonWebActivity cash = next(main, HomeCommonWebActivity.class);
        assertEquals("提现", title(url(cash, R.id.wv_h_common_web), null));
        js(cash, R.id.wv_h_common_web).appInput();
        NativePassInputActivity pad = next(cash, NativePassInputActivity.class);
        typeSafe(pad, pad.findViewById(R.id.img_hide), "123456");
        assertTrue(pad.isFinishing());
        shadowOf(cash).receiveResult(pad.getIntent(), shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertEquals("javascript:setPassword ('123456')", url(cash, R.id.wv_h_common_web));

        js(cash, R.id.wv_h_common_web).setTradePwd();
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cash.isFinishing());
    }

    @Test
    public void accountPageReloadsAfterHasAuthAndUnverifiedMemberMeetsTheRealNameGate() throws Exception {
        member("13800000002", false, false, false);
        MainActivity main = loggedIn("13800000002");
        main.findViewById(R.id.main_rb_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.lin_myaccount).performClick();
        AccountWebActivity account = next(main, AccountWebActivity.class);
        assertEquals("我的账户", title(url(account, R.id.wv_h_common_web), null));
        JsInteraction bridge = js(account, R.id.wv_h_common_web);
        bridge.hasAuth();
        button(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(bridge, js(account, R.id.wv_h_common_web));

        main.findViewById(R.id.main_rb_finance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        for (int id : new int[] { R.id.iv_finance_tty, R.id.iv_finance_yuncf }) {
            main.findViewById(id).performClick();
            assertEquals("您没有实名认证，是否需要完成实名认证?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            button(DialogInterface.BUTTON_NEGATIVE);
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void financePagesOpenAfterRealNameAndTheirBridgeCallsGoOn() throws Exception {
        member("13800000003", true, false, false);
        MainActivity main = loggedIn("13800000003");
        main.findViewById(R.id.main_rb_finance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.iv_finance_tty).performClick();
        FinanceWebActivity tty = next(main, FinanceWebActivity.class);
        String url = url(tty, R.id.wv_finance_web);
        assertTrue(url.startsWith(NetworkManager.TTY_WEB + HttpHelper.getInstance().getSession() + "&tokenId="));
        assertEquals("通通赢", title(url, null));
        main.findViewById(R.id.main_rb_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(main.findViewById(R.id.gv_home_bar), 4);
        assertEquals("省了宝", title(url(next(main, FinanceWebActivity.class), R.id.wv_finance_web), null));

        JsInteraction bridge = js(tty, R.id.wv_finance_web);
        bridge.goToANewWebPage(NetworkManager.SDM_WEB);
        assertEquals("水电煤缴费", title(url(next(tty, FinanceWebActivity.class), R.id.wv_finance_web), null));
        bridge.payBySwipeCard("{\"ordAmt\":\"20.00\",\"type\":\"water\"}");
        Intent swipe = shadowOf(tty).getNextStartedActivity();
        assertEquals(TradeSwipeCardActivity.class.getName(), swipe.getComponent().getClassName());
        assertEquals("{\"ordAmt\":\"20.00\",\"type\":\"water\"}", swipe.getStringExtra("sdmJson"));
        bridge.addBankCard();
        button(DialogInterface.BUTTON_POSITIVE);
        Intent cards = shadowOf(tty).getNextStartedActivity();
        assertEquals(MyBankCardActivity.class.getName(), cards.getComponent().getClassName());
        assertTrue(cards.getBooleanExtra("fromWeb", false));

        UserInfo.getInstance().setIsSetPassWord(null);
        main.findViewById(R.id.main_rb_finance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.iv_finance_yuncf).performClick();
        await(() -> "0".equals(UserInfo.getInstance().getIsSetPassWord()));
        button(DialogInterface.BUTTON_POSITIVE);
        next(main, SetPayPassActivity.class);
    }

    @Test
    public void yunCaiFuRegistersAfterAuthorizationThenOpensDirectly() throws Exception {
        member("13800000004", true, true, false);
        MainActivity main = loggedIn("13800000004");
        UserInfo.getInstance().setIsSetPassWord(null);
        click(main.findViewById(R.id.gv_home_bar), 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AuthorizationDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
        await(() -> "1".equals(UserInfo.getInstance().getIsBW()));
        YunCaiFuWebActivity page = next(main, YunCaiFuWebActivity.class);
        assertEquals(NetworkManager.yuncaifuUrl, url(page, R.id.wv_h_common_web));
        assertEquals("云财富", title(NetworkManager.yuncaifuUrl, null));

        main.findViewById(R.id.main_rb_finance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.iv_finance_yuncf).performClick();
        next(main, YunCaiFuWebActivity.class);
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void weixinPayGetsAFactorThenPostsThePage() throws Exception {
        member("13800000005", true, false, true);
        loggedIn("13800000005");
        SwipeCardParams.getInstance().setBusinessType("9999");
        SwipeCardParams.getInstance().setTradeAmount("12.50");
        TradeMethodActivity method = Robolectric.buildActivity(TradeMethodActivity.class).setup().get();
        click(method.findViewById(R.id.trade_method_listview), 0);
        method.findViewById(R.id.trade_typeinput_next).performClick();
        WeixinPayWebActivity pay = next(method, WeixinPayWebActivity.class);
        PostingWebView web = Shadow.extract(pay.findViewById(R.id.wv_bills_web));
        await(() -> web.posted != null);
        assertEquals(NetworkManager.DO_WEIXINDOPAY, web.postedUrl);
        assertTrue(web.posted.startsWith("jsonStr={\"memberId\":\"" + UserInfo.getInstance().getMemberId()));
        assertEquals("微信收款", title(NetworkManager.DO_WEIXINDOPAY, web.posted));

        js(pay, R.id.wv_bills_web).closeNativeActivity();
        Intent back = shadowOf(pay).getNextStartedActivity();
        assertEquals(TradeAmountInputActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
    }

    @Test
    public void helpProtocolAndCheckMachinePagesAndTheReLoginCalls() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.iv_login_help).performClick();
        HelpWebActivity help = next(login, HelpWebActivity.class);
        assertEquals("http://www.support.example/?cat=6", url(help, R.id.wv_h_common_web));
        ChoiceMachineActivity choice = Robolectric.buildActivity(ChoiceMachineActivity.class).setup().get();
        choice.findViewById(R.id.tv_checkmachine).performClick();
        assertEquals("https://c.paysite.example/default/index/jiju",
                url(next(choice, CheckMachineWebActivity.class), R.id.wv_h_common_web));

        RegisterFristActivity register = Robolectric.buildActivity(RegisterFristActivity.class).setup().get();
        register.findViewById(R.id.tv_register_user_protocol).performClick();
        String url = url(next(register, ProtocolTextActivity.class), R.id.wv_h_common_web);
        assertEquals(NetworkManager.PROTOCOL1 + "4?org_id=" + login.getString(R.string.org_id), url);
        assertEquals("用户注册协议", title(url, null));
        String[] titles = { "1", "实名认证服务协议", "2", "快捷支付服务协议", "6", "商户服务协议" };
        for (int i = 0; i < titles.length; i += 2) {
            Intent intent = new Intent().putExtra("htmlName", titles[i]);
            ProtocolTextActivity text = Robolectric.buildActivity(ProtocolTextActivity.class, intent).setup().get();
            assertEquals(titles[i + 1], title(url(text, R.id.wv_h_common_web), null));
        }

        js(help, R.id.wv_h_common_web).sessionTimeOut();
        assertEquals("登录超时", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        next(help, LoginActivity.class);
        assertTrue(help.isFinishing());
        HelpWebActivity other = Robolectric.buildActivity(HelpWebActivity.class).setup().get();
        js(other, R.id.wv_h_common_web).remoteLogin();
        assertEquals("异地登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        button(DialogInterface.BUTTON_NEGATIVE);
        next(other, LoginActivity.class);
    }

    @Test
    public void phoneRechargeChecksTheNumberTypedOrPickedFromContacts() throws Exception {
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_rb_convenience).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(main.findViewById(R.id.lv_conve_list), 1);
        PhoneRechargeActivity recharge = next(main, PhoneRechargeActivity.class);
        recharge.findViewById(R.id.rl_recharge_100).performClick();
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.iv_recharge_tick1).getVisibility());
        assertEquals(View.INVISIBLE, recharge.findViewById(R.id.iv_recharge_tick0).getVisibility());

        EditText number = recharge.findViewById(R.id.edt_recharge_input);
        Button go = recharge.findViewById(R.id.btn_recharge_next);
        go.performClick();
        assertEquals("手机号码格式有误", ShadowToast.getTextOfLatestToast());
        number.setText("1391234567");
        go.performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        number.setText("13912345678");
        go.performClick();
        assertEquals(2, ShadowToast.shownToastCount());

        recharge.findViewById(R.id.iv_recharge_contact).performClick();
        Intent pick = shadowOf(recharge).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        number.setText("");
        shadowOf(recharge).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 5)));
        assertEquals("13800138000", number.getText().toString());
        shadowOf(recharge).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 6)));
        assertEquals("该联系人无电话记录", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** Records what the page is POSTed with (Robolectric's WebView drops postUrl). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl, posted;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            posted = new String(data, StandardCharsets.UTF_8);
        }
    }

    /** The phone's contacts: contact 5 has a number, contact 6 none. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String where, String[] args, String order) {
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
                c.addRow(new Object[] { uri.getLastPathSegment() });
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
            if (where.endsWith("=5")) {
                c.addRow(new Object[] { "13800138000" });
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String w, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
    }

    /** A member made through the stand-in's API: registered, then as asked verified, with a trade password, audited. */
    private static void member(String mobile, boolean verified, boolean payPwd, boolean approved) throws Exception {
        String pw = new MD5Hash().getMD5ofStr(PW + "SELRELIA");
        api("/auth/register", "loginId", mobile, "password", pw, "stepFlag", "0");
        JSONObject r = api("/auth/register", "loginId", mobile, "password", pw, "stepFlag", "1",
                "validateCode", server.smsCode(mobile));
        String sid = r.getString("shareSessionId"), tok = r.getString("tokenId");
        if (verified) {
            api("/controller4004/doEstablishAcct", "shareSessionId", sid, "tokenId", tok, "legalName", "张三", "idNo", ID);
        }
        if (payPwd) {
            api("/controller4017/getMobileValidNum", "shareSessionId", sid, "tokenId", tok, "mobileNo", mobile, "chkType", "3");
            api("/controller4010/setPayPwd", "shareSessionId", sid, "tokenId", tok, "idNo", ID,
                    "userTxpass", new MD5Hash().getMD5ofStr("123456SELRELIA"), "validateCode", server.smsCode(mobile));
        }
        if (approved) {
            server.setAudit(mobile, "1", "9", "");
        }
    }

    private static JSONObject api(String path, String... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            j.put(kv[i], kv[i + 1]);
        }
        JSONObject r = new JSONObject(fetch(server.url() + "/supayfront" + path, "jsonStr=" + URLEncoder.encode(j.toString(), "UTF-8")));
        assertEquals(path, "000", r.getString("respCode"));
        return r;
    }

    /** Launches the app and logs the member in through LoginActivity from the Mine tab. */
    private static MainActivity loggedIn(String mobile) throws Exception {
        HttpHelper.getInstance().setLoginState(false);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        await(() -> UserInfo.getInstance().getUid() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = next(launch, MainActivity.class);
        main.findViewById(R.id.main_rb_mine).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.edt_login_phonenum)).setText(mobile);
        typeSafe(login, login.findViewById(R.id.edt_login_psd), PW);
        login.findViewById(R.id.btn_login_submit).performClick();
        await(login::isFinishing);
        return main;
    }

    /** Taps the field (or the view over it) and types on the in-app keyboard that opens. */
    private static void typeSafe(Activity a, View field, String text) {
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = a.findViewById(android.R.id.content);
        for (char c : text.toCharArray()) {
            for (int i = 0; i < content.getChildCount(); i++) {
                View kb = content.getChildAt(i);
                if (kb.getId() == R.id.keyboard_view && kb.getVisibility() == View.VISIBLE) {
                    key((ViewGroup) kb, String.valueOf(c)).performClick();
                }
            }
        }
    }

    private static View key(ViewGroup g, String label) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            View k = v instanceof Button ? (label.equals(((Button) v).getText().toString()) ? v : null)
                    : v instanceof ViewGroup ? key((ViewGroup) v, label) : null;
            if (k != null) {
                return k;
            }
        }
        return null;
    }

    private static void click(View list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> a = (AdapterView<?>) list;
        a.performItemClick(a.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void button(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String url(Activity a, int webView) {
        return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
    }

    /** The bridge object the activity gave its WebView, as the page's script sees it. */
    private static JsInteraction js(Activity a, int webView) {
        return (JsInteraction) shadowOf((WebView) a.findViewById(webView)).getJavascriptInterface("jsInjectedObj");
    }

    /** The title of the page the stand-in serves for the address (as a WebView would ask it). */
    private static String title(String url, String post) throws Exception {
        Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(fetch(url, post));
        return m.find() ? m.group(1) : null;
    }

    private static String fetch(String url, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace("\"", "%22").replace(" ", "%20")
                .replace("{", "%7B").replace("}", "%7D")).openConnection();
        if (post != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
