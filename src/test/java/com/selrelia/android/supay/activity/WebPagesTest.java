/*
 * Checks the app's WebView screens under Robolectric. Each test logs a member in through the real
 * launch and login screens and opens a page by clicking. It then checks the address the WebView
 * loaded, the page title fetched over HTTP from that address, which links the page's WebViewClient
 * keeps inside the view, and what calls on the JavaScript bridge object do. Bridge calls that post
 * to the UI go through onBridge, which runs them on a thread with no looper and then idles the
 * main looper, so the dialogs and activities they start can be answered and read. A WebView shadow
 * keeps what a page is POSTed with, and a small content provider serves the contacts the recharge
 * screen reads.
 */
package com.selrelia.android.supay.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.app.JsInteraction;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.view.AuthorizationDialog;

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
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** Web pages and their JavaScript bridge, YunCaiFu, phone recharge, the native pay-password pad. */
public class WebPagesTest extends AppTest {

    @Test
    public void billsAndCashPagesSetTradePwdAndThePadPassword() throws Exception {
        // The member is verified, has trade password 123456 and is approved.
        MainActivity main = loggedIn("13800000001", true, true, true);
        main.findViewById(R.id.iv_home_bills).performClick();
        HomeCommonWebActivity bills = next(main, HomeCommonWebActivity.class);
        // The bills address carries the member as a jsonStr query, which title() has to
        // percent-encode before it asks for the page.
        assertTrue(url(bills).startsWith(NetworkManager.GET_ORDER + "/?jsonStr={\"memberId\":\""));
        assertEquals("订单明细", title(url(bills), null));
        // Only links to the cash page stay in the bills WebView; for another site the client
        // returns true, so the view does not load it itself.
        assertTrue(opensInside(bills, NetworkManager.GET_CASH));
        assertFalse(opensInside(bills, OTHER_SITE));
        // Declining the trade-password prompt keeps the bills page open; accepting it starts
        // SetPayPassBeforeActivity and finishes the page.
        onBridge(js(bills)::setTradePwd);
        answer(BUTTON_NEGATIVE);
        assertFalse(bills.isFinishing());
        onBridge(js(bills)::setTradePwd);
        answer(BUTTON_POSITIVE);
        started(bills, SetPayPassBeforeActivity.class);
        assertTrue(bills.isFinishing());

        main.findViewById(R.id.tv_home_enchashment).performClick();
        HomeCommonWebActivity cash = next(main, HomeCommonWebActivity.class);
        assertEquals("提现", title(url(cash), null));
        // appInput opens the native pad rather than a dialog, and typing six digits finishes the
        // pad with a result.
        js(cash).appInput();
        NativePassInputActivity pad = next(cash, NativePassInputActivity.class);
        type(pad, R.id.img_hide, "123456");
        assertTrue(pad.isFinishing());
        // receiveResult finds the request by the pad's own intent and delivers its result code and
        // data to the cash page, which passes the password into the page as a javascript: URL.
        shadowOf(cash).receiveResult(pad.getIntent(), shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertEquals("javascript:setPassword ('123456')", url(cash));
        // On the cash page, unlike the bills page, declining the same prompt finishes the screen.
        js(cash).setTradePwd();
        answer(BUTTON_NEGATIVE);
        assertTrue(cash.isFinishing());
    }

    @Test
    public void accountPageReloadsAfterHasAuthAndRealNameGatesFinance() throws Exception {
        // The member is not verified, has no trade password and is not approved, so the finance
        // tiles must stop at the real-name prompt.
        MainActivity main = loggedIn("13800000002", false, false, false);
        tab(main, R.id.main_rb_mine).findViewById(R.id.lin_myaccount).performClick();
        AccountWebActivity account = next(main, AccountWebActivity.class);
        assertEquals("我的账户", title(url(account), null));
        assertFalse(opensInside(account, OTHER_SITE));
        JsInteraction bridge = js(account);
        // Accepting the hasAuth prompt reloads the page, and the reload registers a new bridge
        // object; that is why the old and new objects must differ.
        onBridge(bridge::hasAuth);
        answer(BUTTON_POSITIVE);
        assertNotSame(bridge, js(account));

        tab(main, R.id.main_rb_finance);
        // Drops the activities started so far, so the null check after the loop sees only what the
        // two finance tiles start.
        shadowOf(main).clearNextStartedActivities();
        // Both tiles show the same real-name prompt, and declining it starts nothing.
        for (int id : new int[] { R.id.iv_finance_tty, R.id.iv_finance_yuncf }) {
            main.findViewById(id).performClick();
            assertEquals("您没有实名认证，是否需要完成实名认证?", message());
            answer(BUTTON_NEGATIVE);
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void financePagesAndTheirBridgeCalls() throws Exception {
        // The member is verified but has no trade password and is not approved.
        MainActivity main = loggedIn("13800000003", true, false, false);
        tab(main, R.id.main_rb_finance).findViewById(R.id.iv_finance_tty).performClick();
        FinanceWebActivity tty = next(main, FinanceWebActivity.class);
        // The page address is built from the current session followed by a token.
        assertTrue(url(tty).startsWith(NetworkManager.TTY_WEB + HttpHelper.getInstance().getSession() + "&tokenId="));
        assertEquals("通通赢", title(url(tty), null));
        // Home grid item 4 opens a second finance page with its own title.
        clickItem(tab(main, R.id.main_rb_home).findViewById(R.id.gv_home_bar), 4);
        assertEquals("省了宝", title(url(next(main, FinanceWebActivity.class)), null));

        // goToANewWebPage starts a new finance screen for the address. The app's own pages get the
        // bridge and keep their links inside.
        js(tty).goToANewWebPage(NetworkManager.SDM_WEB);
        FinanceWebActivity sdm = next(tty, FinanceWebActivity.class);
        assertEquals("水电煤缴费", title(url(sdm), null));
        assertTrue(opensInside(sdm, NetworkManager.financeUrl + "sdm/index/bill?type=water"));
        assertFalse(opensInside(sdm, OTHER_SITE));
        // An outside address still opens a finance screen, but without the bridge object, so its
        // script cannot call the app.
        js(tty).goToANewWebPage(OTHER_SITE);
        assertNull(js(next(tty, FinanceWebActivity.class)));
        // The JSON from the page reaches the swipe-card screen unchanged, as the sdmJson extra.
        js(tty).payBySwipeCard("{\"ordAmt\":\"20.00\"}");
        assertEquals("{\"ordAmt\":\"20.00\"}", started(tty, TradeSwipeCardActivity.class).getStringExtra("sdmJson"));
        onBridge(js(tty)::addBankCard);
        answer(BUTTON_POSITIVE);
        assertTrue(started(tty, MyBankCardActivity.class).getBooleanExtra("fromWeb", false));

        // Clearing the cached flag makes the tile fetch it again. await waits until it reads "0"
        // for this member without a trade password, and accepting the prompt then opens
        // SetPayPassActivity.
        UserInfo.getInstance().setIsSetPassWord(null);
        tab(main, R.id.main_rb_finance).findViewById(R.id.iv_finance_yuncf).performClick();
        await(() -> "0".equals(UserInfo.getInstance().getIsSetPassWord()));
        answer(BUTTON_POSITIVE);
        next(main, SetPayPassActivity.class);
    }

    @Test
    public void yunCaiFuRegistersAfterAuthorizationThenOpensDirectly() throws Exception {
        // The member is verified and has a trade password but is not approved. The pay-password
        // flag is cleared so that the tile fetches it again.
        MainActivity main = loggedIn("13800000004", true, true, false);
        UserInfo.getInstance().setIsSetPassWord(null);
        clickItem(main.findViewById(R.id.gv_home_bar), 6);
        // On first use the authorization dialog shows. Confirming it with btn1 is followed by isBW
        // turning "1" and the YunCaiFu page opening.
        await(() -> ShadowDialog.getLatestDialog() instanceof AuthorizationDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
        await(() -> "1".equals(UserInfo.getInstance().getIsBW()));
        YunCaiFuWebActivity yun = next(main, YunCaiFuWebActivity.class);
        assertEquals(NetworkManager.yuncaifuUrl, url(yun));
        assertFalse(opensInside(yun, OTHER_SITE));
        assertEquals("云财富", title(NetworkManager.yuncaifuUrl, null));
        // A second open, from the finance tab, goes straight to the page.
        tab(main, R.id.main_rb_finance).findViewById(R.id.iv_finance_yuncf).performClick();
        next(main, YunCaiFuWebActivity.class);
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void weixinPayGetsAFactorThenPostsThePage() throws Exception {
        // The member is verified and approved, with no trade password.
        loggedIn("13800000005", true, false, true);
        // The trade flow reads the business type and amount from SwipeCardParams; the first method
        // in the list then leads to WeixinPayWebActivity.
        SwipeCardParams.getInstance().setBusinessType("9999");
        SwipeCardParams.getInstance().setTradeAmount("12.50");
        TradeMethodActivity method = Robolectric.buildActivity(TradeMethodActivity.class).setup().get();
        clickItem(method.findViewById(R.id.trade_method_listview), 0);
        method.findViewById(R.id.trade_typeinput_next).performClick();
        WeixinPayWebActivity pay = next(method, WeixinPayWebActivity.class);
        // The page is sent with postUrl rather than loaded, so the shadow's copy is where its body
        // and address can be read.
        PostingWebView web = Shadow.extract(pay.findViewById(R.id.wv_bills_web));
        // posted stays null until the page is POSTed, which happens only after the factor request
        // returns.
        await(() -> web.posted != null);
        assertTrue(web.posted.startsWith("jsonStr={\"memberId\":\"" + UserInfo.getInstance().getMemberId()));
        // The title is fetched by POSTing the same body to the same address, as the WebView did.
        assertEquals("微信收款", title(web.postedUrl, web.posted));
        assertFalse(opensInside(pay, OTHER_SITE));
        pay.onResume(); // back from WeChat: no new factor is asked for, so the page is not posted (ordered) again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        js(pay).closeNativeActivity();
        // closeNativeActivity returns to the amount screen with exactly FLAG_ACTIVITY_CLEAR_TOP
        // and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(pay, TradeAmountInputActivity.class).getFlags());
    }

    @Test
    public void helpProtocolCheckMachinePagesAndReLoginCalls() throws Exception {
        // The help, check-machine and protocol screens are each reached from their own launching
        // screen, with no login.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.iv_login_help).performClick();
        HelpWebActivity help = next(login, HelpWebActivity.class);
        assertEquals("http://www.support.example/?cat=6", url(help));
        ChoiceMachineActivity choice = Robolectric.buildActivity(ChoiceMachineActivity.class).setup().get();
        choice.findViewById(R.id.tv_checkmachine).performClick();
        assertEquals("https://c.paysite.example/default/index/jiju", url(next(choice, CheckMachineWebActivity.class)));
        RegisterFristActivity register = Robolectric.buildActivity(RegisterFristActivity.class).setup().get();
        register.findViewById(R.id.tv_register_user_protocol).performClick();
        String url = url(next(register, ProtocolTextActivity.class));
        // The protocol address is PROTOCOL1 followed by 4 and then the org_id string resource as a
        // query.
        assertEquals(NetworkManager.PROTOCOL1 + "4?org_id=" + login.getString(R.string.org_id), url);
        assertEquals("用户注册协议", title(url, null));

        assertNull(js(help)); // the help site is not the app's own

        // The screen is built directly, with no login or intent, only to reach its bridge.
        YunCaiFuWebActivity yun = Robolectric.buildActivity(YunCaiFuWebActivity.class).setup().get();
        onBridge(js(yun)::sessionTimeOut);
        // The session-timeout prompt is accepted, which opens LoginActivity and finishes the page.
        assertEquals("登录超时", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(BUTTON_POSITIVE);
        next(yun, LoginActivity.class);
        assertTrue(yun.isFinishing());
        YunCaiFuWebActivity other = Robolectric.buildActivity(YunCaiFuWebActivity.class).setup().get();
        onBridge(js(other)::remoteLogin);
        // Declining the remote-login prompt still opens LoginActivity.
        assertEquals("异地登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(BUTTON_NEGATIVE);
        next(other, LoginActivity.class);
    }

    @Test
    public void backGoesToThePreviousPageAndAPageMayHaveNoTitle() {
        // When its view has history, each screen must step back in the WebView instead of
        // finishing. Every screen is given the same flag and address extras.
        for (Class<? extends Activity> c : List.of(AccountWebActivity.class, CheckMachineWebActivity.class,
                HelpWebActivity.class, YunCaiFuWebActivity.class, HomeCommonWebActivity.class)) {
            Activity a = Robolectric.buildActivity(c, new Intent().putExtra("flag", "bills")
                    .putExtra("string_param", "https://c.paysite.example/default/index/jiju")).setup().get();
            // Tells the shadow WebView it has history, so onBackPressed should call goBack exactly
            // once.
            shadowOf(web(a)).setCanGoBack(true);
            a.onBackPressed();
            assertEquals(c.getSimpleName(), 1, shadowOf(web(a)).getGoBackInvocations());
            assertFalse(c.getSimpleName(), a.isFinishing());
            // Only screens that set a WebChromeClient are checked here; a null title must not
            // throw.
            if (shadowOf(web(a)).getWebChromeClient() != null) {
                shadowOf(web(a)).getWebChromeClient().onReceivedTitle(web(a), null);
            }
        }
    }

    @Test
    public void phoneRechargeChecksTheNumberTypedOrPickedFromContacts() throws Exception {
        // Registers Contacts under the contacts authority, so this provider answers the picker's
        // result URIs.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Convenience list item 1 is phone recharge.
        clickItem(tab(main, R.id.main_rb_convenience).findViewById(R.id.lv_conve_list), 1);
        PhoneRechargeActivity recharge = next(main, PhoneRechargeActivity.class);
        // Choosing the 100 amount moves the tick from the first option to the second.
        recharge.findViewById(R.id.rl_recharge_100).performClick();
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.iv_recharge_tick1).getVisibility());
        assertEquals(View.INVISIBLE, recharge.findViewById(R.id.iv_recharge_tick0).getVisibility());
        EditText number = recharge.findViewById(R.id.edt_recharge_input);
        View go = recharge.findViewById(R.id.btn_recharge_next);
        // Three clicks are made, with an empty field, 10 digits and then 11 digits. Only two
        // toasts are shown, and the last is the format message.
        go.performClick();
        for (String n : new String[] { "1391234567", "13912345678" }) {
            number.setText(n);
            go.performClick();
        }
        assertEquals("手机号码格式有误", toast());
        assertEquals(2, ShadowToast.shownToastCount());

        recharge.findViewById(R.id.iv_recharge_contact).performClick();
        // The contact button starts an ACTION_PICK, and the same intent is used to deliver both
        // results.
        Intent pick = shadowOf(recharge).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Contact 5 has a number, which fills the field. Contact 6 has none, so the field keeps
        // 13800138000 and a toast reports the missing number.
        for (int id = 5; id <= 6; id++) {
            shadowOf(recharge).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
        }
        assertEquals("13800138000", number.getText().toString());
        assertEquals("该联系人无电话记录", toast());
    }

    /** Keeps what the page is POSTed with (Robolectric's WebView drops postUrl). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Both fields stay null until postUrl is called; getUrl returns postedUrl.
         */
        String postedUrl, posted;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            // The body is decoded as UTF-8 so that title() can send the same bytes back.
            posted = new String(data, StandardCharsets.UTF_8);
        }

        @Implementation
        protected String getUrl() { // the posted page is the one shown, as on a device
            return postedUrl;
        }
    }

    /** The phone's contacts: contact 5 has a number, contact 6 none. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String where, String[] args, String order) {
            // The contact lookup hits a path under /contacts/, such as /contacts/5. Any other
            // query is taken as the phone lookup, whose data1 column is the number.
            boolean contact = uri.getPath().startsWith("/contacts/");
            // The cursor has a single column whatever projection is asked for: _id for a contact,
            // data1 for a phone.
            MatrixCursor c = new MatrixCursor(new String[] { contact ? "_id" : "data1" });
            // A contact always exists and returns its id from the URI. A phone row comes back only
            // when the selection ends in =5, so contact 6 has no number.
            if (contact || where.endsWith("=5")) {
                c.addRow(new Object[] { contact ? uri.getLastPathSegment() : "13800138000" });
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String w, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
    }

    /**
     * Registers a member through the stand-in's API (as asked: real-name verified, trade password 123456,
     * audit passed), then launches the app and logs in through LoginActivity from the Mine tab.
     */
    private static MainActivity loggedIn(String mobile, boolean verified, boolean payPwd, boolean approved) throws Exception {
        // The trade password is set to 123456 only when payPwd is true; null leaves it unset.
        member(mobile, PASSWORD, verified, payPwd ? "123456" : null);
        if (approved) {
            server.setAudit(mobile, "1", "9", "");
        }
        // HttpHelper is a single shared instance, so any logged-in state left by an earlier test
        // is cleared first.
        HttpHelper.getInstance().setLoginState(false);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Waits until the launch screen has a uid. It then advances the main looper's clock three
        // seconds, so work the launch screen posted with a delay runs before next() looks for
        // MainActivity.
        await(() -> UserInfo.getInstance().getUid() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = next(launch, MainActivity.class);
        loginFromMine(main, mobile, PASSWORD);
        return main;
    }

    /**
     * Idles after the click so the tab's views are in place, and returns main so callers can chain
     * findViewById.
     */
    private static MainActivity tab(MainActivity main, int tab) {
        main.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void clickItem(View list, int position) {
        // Idling first lets the list lay out its rows, since getChildAt sees only rows that exist.
        // The position doubles as the item id, and the second idle runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> a = (AdapterView<?>) list;
        a.performItemClick(a.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An address outside the app's own sites, which pages must not open in their WebView.
     */
    private static final String OTHER_SITE = "https://www.other.example/";

    /** Whether the screen's WebView itself opens a link its page follows to url. */
    private static boolean opensInside(Activity a, String url) {
        // shouldOverrideUrlLoading returns false when the WebView loads the link itself, so its
        // result is negated.
        return !shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
    }

    /** Calls the bridge as a page's script does, on the WebView's JavaBridge thread (no looper); runs what it posts. */
    private static void onBridge(Runnable call) throws Exception {
        // A one-slot array carries any exception out of the thread.
        Throwable[] thrown = new Throwable[1];
        Thread t = new Thread(call, "JavaBridge");
        t.setUncaughtExceptionHandler((th, e) -> thrown[0] = e);
        t.start();
        // join makes sure the call has finished before its posted work runs. A failure on the
        // thread is rethrown below, so the test fails with its cause.
        t.join();
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        // Runs whatever the call posted to the main looper, such as a dialog or an activity start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView web(Activity a) {
        // Finance and WeixinPay screens use their own WebView ids; every other screen here uses
        // wv_h_common_web.
        return a.findViewById(a instanceof FinanceWebActivity ? R.id.wv_finance_web
                : a instanceof WeixinPayWebActivity ? R.id.wv_bills_web : R.id.wv_h_common_web);
    }

    private static String url(Activity a) {
        // The last argument passed to loadUrl, which includes javascript: calls such as
        // setPassword.
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /** The bridge object the activity gave its WebView, as the page's script calls it. */
    private static JsInteraction js(Activity a) {
        // Null when the screen added no bridge under jsInjectedObj, as for outside sites.
        return (JsInteraction) shadowOf(web(a)).getJavascriptInterface("jsInjectedObj");
    }

    /** The title of the page the stand-in serves for the address, asked as a WebView would. */
    private static String title(String url, String post) throws Exception {
        // Quotes, spaces and braces in the jsonStr query are percent-encoded before the request is
        // made, so {"memberId" becomes %7B%22memberId.
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace("\"", "%22").replace(" ", "%20")
                .replace("{", "%7B").replace("}", "%7D")).openConnection();
        if (post != null) {
            // Sending a body turns the request into a POST.
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // 7 is the length of "<title>". If the page has no title, indexOf gives -1 and substring
        // throws.
        return html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
    }
}
