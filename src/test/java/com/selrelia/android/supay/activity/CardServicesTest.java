/*
 * Tests the card services on the home grid: balance enquiry, transfer, credit-card repayment and
 * utility bills, all paid through the same keyboard reader. logIn prepares the member once per
 * class, and before each test it logs in again, builds MainActivity and drains what it started. It
 * then points SwipeCardParams at the reader address and clears any PAN override. home opens a grid
 * item, payee and payer fill the two transfer pages, and postbe waits for an event the app
 * reported to the server. A PAN override set in a test is cleared by logIn before the next one.
 */
package com.selrelia.android.supay.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.webkit.WebView;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.app.JsInteraction;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.util.Map;

import standin.StandinCard;

/** Balance enquiry, card-to-card transfer, credit-card repayment, utility bill (itron keyboard reader, tag 17). */
public class CardServicesTest extends AppTest {
    /**
     * Static because JUnit makes a new instance for each test; the count runs the member, reader
     * and audit setup only before the first test.
     */
    private static int n;
    private MainActivity main;

    /** One member for the class: reader SN00000001 (tag 17) bound, audit passed; logged in before each test. */
    @Before
    public void logIn() throws Exception {
        if (n++ == 0) {
            bindReader(member("13900000008", PASSWORD, true, null), StandinCard.readerSn(), "17");
            server.setAudit("13900000008", "1", "9", "");
        }
        login("13900000008", PASSWORD);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each call removes one started activity, so the loop empties the queue before the test
        // looks for its own.
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue; // the first-run guide
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SwipeCardParams.getInstance().setDeviceToConnect(StandinCard.readerMac());
        // Reset so each test begins with the reader not connected, whatever an earlier test left.
        SwipeCardParams.getInstance().isDeviceConnect = false;
        // Removes a PAN an earlier test set, so the card's own number is read.
        System.clearProperty("standin.card.pan");
    }

    /**
     * Grid positions used: 0 transfer, 1 credit repayment, 2 utility bills; balance enquiry, at 5,
     * is clicked directly.
     */
    private <T extends Activity> T home(int item, Class<T> cls) {
        ((GridView) main.findViewById(R.id.gv_home_bar)).performItemClick(null, item, item);
        return next(main, cls);
    }

    @Test
    public void balanceEnquiryShowsTheFailedPageOnAnErrorThenTheBalance() throws Exception {
        System.setProperty("standin.card.pan", "62220202001"); // too short for the bank
        ((GridView) main.findViewById(R.id.gv_home_bar)).performItemClick(null, 5, 5);
        // Built from the intent main started, so the test holds a controller and can pause and
        // resume the page.
        ActivityController<BalanceEnquiryActivity> c = Robolectric.buildActivity(BalanceEnquiryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        BalanceEnquiryResultActivity res = awaitNext(c.get(), BalanceEnquiryResultActivity.class);
        assertEquals("请求参数错误", toast());
        // The failed result page has no balance view, which tells it apart from the success page.
        assertNull(res.findViewById(R.id.tv_balres_bal));
        System.clearProperty("standin.card.pan");
        c.pause().resume(); // back from the result page: new factor, new read
        res = awaitNext(c.get(), BalanceEnquiryResultActivity.class);
        assertEquals("中国工商银行", text(res, R.id.tv_balres_bankName));
        assertEquals("借记卡", text(res, R.id.tv_balres_cardType));
        assertEquals("正常", text(res, R.id.tv_balres_state));
        // The balance shows at least one digit, a dot and two decimals.
        assertTrue(text(res, R.id.tv_balres_bal).matches("\\d+\\.\\d\\d"));
    }

    /** Transfer from the home grid: payee card, name and amount typed. */
    private TransAccountActivity payee(String amount) {
        TransAccountActivity t = home(0, TransAccountActivity.class);
        // Appends one digit at a time, so each edit reaches the field's listeners as separate
        // keystrokes would.
        for (char c : "6225880112233445".toCharArray()) {
            ((EditText) t.findViewById(R.id.edt_trans_inbankcard)).append(String.valueOf(c));
        }
        ((EditText) t.findViewById(R.id.edt_trans_inname)).setText("李四");
        ((EditText) t.findViewById(R.id.edt_trans_inamount)).setText(amount);
        return t;
    }

    /** Taps Next on the payee page and types the payer's name and ID. */
    private TransAccountNextActivity payer(TransAccountActivity t, String id) {
        t.findViewById(R.id.btn_trans_next).performClick();
        TransAccountNextActivity nx = next(t, TransAccountNextActivity.class);
        ((EditText) nx.findViewById(R.id.edt_trans_outname)).setText("张三");
        ((EditText) nx.findViewById(R.id.edt_trans_outIdcard)).setText(id);
        return nx;
    }

    /** The extras of the last postbe event with this id that reached the stand-in. */
    private static Map<String, String> postbe(String event) throws Exception {
        // Waits until at least one event with that id has arrived; reduce then keeps the last
        // match.
        await(() -> server.postbeEvents().stream().anyMatch(e -> event.equals(e.get("event"))));
        return server.postbeEvents().stream().filter(e -> event.equals(e.get("event"))).reduce((a, b) -> b).get();
    }

    @Test
    public void transferChecksItsInputAndPaysThePayee() throws Exception {
        TransAccountActivity t = payee("2.99");
        t.findViewById(R.id.btn_trans_next).performClick();
        // 2.99 is one cent under the 3.00 minimum.
        assertEquals("最低转账金额为3.00元", toast());
        ((EditText) t.findViewById(R.id.edt_trans_inamount)).setText("100");
        // A 16-character ID leaves Next disabled; the 18-character one ending in X enables it.
        TransAccountNextActivity nx = payer(t, "1101011990010112");
        // The 16-digit payee card keeps its first six and last four digits, with six stars
        // between.
        assertEquals("622588******3445", postbe("1000009").get("card_id")); // the payee, masked
        // The name is masked to all but its last character.
        assertEquals("*四", postbe("1000009").get("usr_name"));
        assertFalse(nx.findViewById(R.id.btn_trans_next).isEnabled());
        ((EditText) nx.findViewById(R.id.edt_trans_outIdcard)).setText("11010119900101123X");
        nx.findViewById(R.id.btn_trans_next).performClick();
        TransAccountResultActivity res = awaitNext(sign(next(nx, TransAccountSwipeCardActivity.class)),
                TransAccountResultActivity.class);
        assertEquals("交易成功", text(res, R.id.swipecardresult_tradeResult));
        assertEquals("转账成功，收款卡622588******3445", text(res, R.id.swipecardresult_TradeDesc));
    }

    @Test
    public void transferSwipedAgainWithTheReaderUnpluggedHasNoCardToGoOn() throws Exception {
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        audio.setWiredHeadsetOn(true);
        SwipeCardParams.getInstance().setDeviceTypeTag(10); // the bound reader, on the audio jack
        TransAccountNextActivity nx = payer(payee("100"), "11010119900101123X");
        nx.findViewById(R.id.btn_trans_next).performClick();
        TransAccountSwipeCardActivity sw = next(nx, TransAccountSwipeCardActivity.class);
        // Waits until the first read has put a card number on the page before the reader is
        // unplugged.
        await(() -> text(sw, R.id.trade_swipecard_card).length() > 0);
        audio.setWiredHeadsetOn(false);
        sw.findViewById(R.id.trade_swipecard_swipeAction).performClick(); // swipe again, reader unplugged
        // Dismisses the dialog raised by swiping with the reader unplugged.
        answer(BUTTON_POSITIVE);
        type(sw, R.id.trade_swipecard_cardpasswordEdittext, "123456");
        // A typed PIN is not enough: with no card read, Next stays disabled.
        assertFalse(sw.findViewById(R.id.trade_swipecard_nextbt).isEnabled());
    }

    @Test
    public void transferOverTheCardBalanceIsDeclinedWithTheServersMessage() throws Exception {
        // 99999 is more than the card holds, so the server's decline is shown in a dialog.
        TransAccountNextActivity nx = payer(payee("99999"), "11010119900101123X");
        nx.findViewById(R.id.btn_trans_next).performClick();
        sign(next(nx, TransAccountSwipeCardActivity.class));
        assertEquals("余额不足", answer(BUTTON_POSITIVE));
    }

    @Test
    public void creditRepayReadsTheCreditCardThenPaysItFromAnother() throws Exception {
        // A 16-digit card number, used for the credit card read first.
        System.setProperty("standin.card.pan", "4270200112233445");
        CreditRefundActivity cr = home(1, CreditRefundActivity.class);
        // Idling half a second lets the page start its own card read without a tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // reads on its own
        await(() -> text(cr, R.id.tv_refund_card).length() > 0);
        // Cleared once the credit card is read, so the paying card read later is the default one,
        // shown as 借记卡 on the result.
        System.clearProperty("standin.card.pan");
        // The page groups the number in fours.
        assertEquals("4270 2001 1223 3445", text(cr, R.id.tv_refund_card).trim());
        cr.findViewById(R.id.tv_refund_banklist).performClick();
        FinanceWebActivity web = next(cr, FinanceWebActivity.class);
        String page = shadowOf((WebView) web.findViewById(R.id.wv_finance_web)).getLastLoadedUrl();
        // The bank list is a bundled asset; opening it from the assets checks that it exists.
        assertEquals("file:///android_asset/banklist.html", page.trim());
        web.getAssets().open("banklist.html").close();
        ((EditText) cr.findViewById(R.id.edt_refund_name)).setText("张三");
        ((EditText) cr.findViewById(R.id.edt_refund_amt)).setText(".");
        ((EditText) cr.findViewById(R.id.edt_refund_id)).setText("11010119900101123X");
        // "." alone fails the amount format check before any minimum check.
        cr.findViewById(R.id.btn_refund_next).performClick();
        assertEquals("金额格式错误", toast());
        ((EditText) cr.findViewById(R.id.edt_refund_amt)).setText("9.99");
        cr.findViewById(R.id.btn_refund_next).performClick();
        // 9.99 is under the repayment minimum; 200 passes.
        assertEquals("最低还款金额必须大于10元", toast());
        ((EditText) cr.findViewById(R.id.edt_refund_amt)).setText("200");
        ((EditText) cr.findViewById(R.id.edt_refund_id)).setText("1101011990010112");
        // A 16-character ID keeps Next disabled.
        assertFalse(cr.findViewById(R.id.btn_refund_next).isEnabled());
        ((EditText) cr.findViewById(R.id.edt_refund_id)).setText("11010119900101123Y");
        // Eighteen characters ending in Y, where the valid number ends in X, enable Next but fail
        // the ID check on click.
        cr.findViewById(R.id.btn_refund_next).performClick();
        assertEquals("请输入正确的身份证号", toast());
        ((EditText) cr.findViewById(R.id.edt_refund_id)).setText("11010119900101123X");
        cr.findViewById(R.id.btn_refund_next).performClick();
        TradeSwipeCardActivity sw = next(cr, TradeSwipeCardActivity.class);
        assertEquals("427020******3445", postbe("3000003").get("card_id"));
        assertEquals("*三", postbe("3000003").get("usr_name"));
        CreditResultActivity res = awaitNext(sign(sw), CreditResultActivity.class);
        assertEquals("交易成功", text(res, R.id.tv_credit_result));
        assertEquals("200.00元", text(res, R.id.tv_credit_amt));
        assertEquals("借记卡", text(res, R.id.tv_credit_ctype));
        // The credit-card number keeps its first six and last four digits, grouped in fours.
        assertEquals("信用卡卡号:\n4270 20** **** 3445 \n还款成功", text(res, R.id.tv_credit_desc));
    }

    @Test
    public void utilityBillFromThePagePaysTheBillByCard() throws Exception {
        FinanceWebActivity web = home(2, FinanceWebActivity.class);
        ShadowWebView wv = shadowOf((WebView) web.findViewById(R.id.wv_finance_web));
        String url = wv.getLastLoadedUrl();
        // The bill page address starts with SDM_WEB followed by the session id.
        assertTrue(url.startsWith(NetworkManager.SDM_WEB + HttpHelper.getInstance().getSession()));
        // the user picks water, Shanghai, account 88001234 on the page and asks for the bill
        String bill = new String(new URL(url.replace("/index/index?", "/index/bill?")
                + "&type=water&city=310000&billKey=88001234").openStream().readAllBytes(), "UTF-8");
        // Takes the object literal after "var bill=" up to the first "};", which is the bill JSON
        // the page would hand over.
        String json = bill.replaceAll("(?s).*var bill=(\\{.*?\\});.*", "$1");
        ((JsInteraction) wv.getJavascriptInterface("jsInjectedObj")).payBySwipeCard(json);
        // Paying through the injected interface opens the swipe screen from the web page, as the
        // page's own button would.
        TradeSwipeCardActivity sw = next(web, TradeSwipeCardActivity.class);
        SdmResultActivity res = awaitNext(sign(sw), SdmResultActivity.class);
        assertEquals("收款成功，缴费处理中", text(res, R.id.tv_sdm_result));
        // The amount shown starts with the bill's ordAmt, and the web page closes once payment
        // begins.
        assertTrue(text(res, R.id.tv_sdm_amt).startsWith(new JSONObject(json).getString("ordAmt")));
        assertTrue(web.isFinishing());
    }
}
