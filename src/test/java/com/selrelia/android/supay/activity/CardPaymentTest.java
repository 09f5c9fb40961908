/*
 * Runs card transactions from their first screen to the result page. The reader and card are set
 * through system properties. ready makes a member with a bound reader and an audit set, logs in,
 * writes the reader serial, chip flag and expiry, enables Bluetooth and names the reader address.
 * putCardBack clears every such property after each test, so no card carries over. pay goes from
 * amount input through the method list to the swipe screen. Each test then signs and checks the
 * result page, or checks the message that stopped the trade.
 */
package com.selrelia.android.supay.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.SimpleTransferListener;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.device.SwipeCardResult;
import com.selrelia.android.supay.device.itron.ToolStatic;
import com.selrelia.android.supay.http.HttpHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The test transaction and the card payment, from their first screen to the result. */
public class CardPaymentTest extends AppTest {
    /**
     * Nineteen digits. The payment result masks the middle nine (622202*********3446), while the
     * test-transaction result shows only six stars (622202******3446).
     */
    private static final String PAN = "6222020200112233446";

    /** A logged-in member with its reader (type tag, serial sn) bound and at hand, holding the card. */
    private static void ready(String mobile, String tag, String sn, boolean chip, String expiry) throws Exception {
        bindReader(member(mobile, PASSWORD, true, null), sn, tag);
        server.setAudit(mobile, "1", "9", "");
        login(mobile, PASSWORD);
        // The reader serial is matched against the one bound on the server, so a different value
        // gives the mismatch error seen at the end.
        System.setProperty("standin.reader.sn", sn);
        System.setProperty("standin.card.ic", String.valueOf(chip));
        System.setProperty("standin.card.expiry", expiry);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ToolStatic.clearLinkInfo(); // as the last member's logout did
        SwipeCardParams.getInstance().setDeviceToConnect("00:11:22:33:44:55"); // the reader picked before
    }

    @After
    public void putCardBack() {
        // Also clears standin.card.pin, which only one test sets, so every property any test
        // writes is removed.
        for (String p : new String[] { "standin.reader.sn", "standin.card.ic", "standin.card.expiry", "standin.card.pin" }) {
            System.clearProperty(p);
        }
    }

    /** Types the amount, takes the default business type and card payment; returns the swipe screen. */
    private static TradeSwipeCardActivity pay(String amount) throws Exception {
        TradeAmountInputActivity in = Robolectric.buildActivity(TradeAmountInputActivity.class).setup().get();
        // The amount is typed only after the business type is filled in, since the type list has
        // to arrive from the server first.
        await(() -> text(in, R.id.trade_amountinput_type).length() > 0);
        ((EditText) in.findViewById(R.id.trade_amountinput_amountEditext)).setText(amount);
        in.findViewById(R.id.trade_amountinput_next).performClick();
        TradeMethodActivity m = next(in, TradeMethodActivity.class);
        ListView list = (ListView) m.findViewById(R.id.trade_method_listview);
        // Picks the first method row before Next; per the javadoc, that row is card payment.
        list.performItemClick(list.getChildAt(0), 0, 0);
        m.findViewById(R.id.trade_typeinput_next).performClick();
        return next(m, TradeSwipeCardActivity.class);
    }

    @Test
    public void testTransactionWithNewlandReaderAndMagneticCard() throws Exception {
        ready("13900000018", "18", "SNME15002", false, "3012");
        TestTransactionActivity tt = Robolectric.buildActivity(TestTransactionActivity.class).setup().get();
        // A magnetic card shows its number on the page and takes a typed PIN before paying. The
        // chip-card test below goes straight to signing.
        await(() -> text(tt, R.id.tv_bankcardnum).equals(PAN));
        type(tt, R.id.ed_bank_password, "123456");
        tt.findViewById(R.id.btn_surepay).performClick();
        ESignatrueActivity es = sign(tt);
        started(es, UserAduitResultActivity.class);
        // Reads the member's channel through the API; the amount traded in the test transaction
        // must equal its avlBal.
        JSONObject channel = post("/controller4001/myChannel", "memberId", UserInfo.getInstance().getMemberId(),
                "shareSessionId", HttpHelper.getInstance().getSession(), "tokenId", HttpHelper.getInstance().getTokenId());
        assertEquals(text(tt, R.id.tv_trading_volume), channel.getString("avlBal"));
    }

    @Test
    public void declinedTestTransactionWithItronReaderAndChipCardLeadsBackToBinding() throws Exception {
        // Same path as above, but with expiry 1201 the trade is declined as 卡片已过期, where 3012 goes
        // through.
        ready("13900000017", "17", "SNKB00002", true, "1201");
        TestTransactionActivity tt = Robolectric.buildActivity(TestTransactionActivity.class).setup().get();
        ESignatrueActivity es = sign(tt);
        TestTransactionResultActivity r = awaitNext(es, TestTransactionResultActivity.class);
        assertEquals("交易失败", text(r, R.id.swipecardresult_tradeResult));
        assertEquals("卡片已过期", text(r, R.id.swipecardresult_tradeDesc));
        assertEquals(text(tt, R.id.tv_trading_volume), text(r, R.id.swipecardresult_amount));
        assertEquals("622202******3446", text(r, R.id.swipecardresult_cardNum));
        r.findViewById(R.id.swipecardtraderesult_ensureBt).performClick();
        // Confirming a failed test trade leads back to the binding result page, so the test trade
        // can be run again.
        assertEquals("交易失败，需重新进行刷卡测试交易！", answer(BUTTON_POSITIVE));
        started(r, BangMachineResultActivity.class);
    }

    @Test
    public void cardPaymentWithNewlandReaderAndChipCard() throws Exception {
        ready("13900000011", "11", "SNME30002", true, "3012");
        TradeSwipeCardActivity sw = pay("12.34");
        ESignatrueActivity es = sign(sw);
        SwipeTradeResultActivity r = awaitNext(es, SwipeTradeResultActivity.class);
        assertEquals("交易成功", text(r, R.id.swipecardresult_tradeResult));
        assertEquals("12.34", text(r, R.id.swipecardresult_amount));
        // Nine stars here, against six on the test-transaction result for the same PAN.
        assertEquals("622202*********3446", text(r, R.id.swipecardresult_cardNum));
        assertEquals("中国工商银行", text(r, R.id.swipecardresult_bankName));
        assertFalse(text(r, R.id.swipecardresult_serialNum).isEmpty());
        r.findViewById(R.id.swipecardtraderesult_ensureBt).performClick();
        started(r, MainActivity.class);
    }

    @Test
    public void cardPaymentWithItronReaderAndMagneticCard() throws Exception {
        ready("13900000016", "16", "SNI2100002", false, "3012");
        TradeSwipeCardActivity sw = pay("56.78");
        // The magnetic card is read before the PIN field is filled and Next is pressed.
        await(() -> text(sw, R.id.trade_swipecard_card).equals(PAN));
        type(sw, R.id.trade_swipecard_cardpasswordEdittext, "123456");
        sw.findViewById(R.id.trade_swipecard_nextbt).performClick();
        SwipeTradeResultActivity r = awaitNext(sign(sw), SwipeTradeResultActivity.class);
        assertEquals("交易成功", text(r, R.id.swipecardresult_tradeResult));
        assertEquals("56.78", text(r, R.id.swipecardresult_amount));
    }

    @Test
    public void keyboardReaderGetsTheAmountInWholeCents() throws Exception {
        ready("13900000032", "17", "SNKB00004", true, "3012");
        awaitNext(pay("1.15"), ESignatrueActivity.class);
        // 1.15 becomes 115 cents, padded to twelve digits under EMV tag 9F02 with length 06, which
        // gives 9F0206000000000115.
        assertTrue(SwipeCardResult.getInstance().getIccData().contains("9F0206000000000115")); // amount in field 55
    }

    @Test
    public void newlandReaderReportsAFailedPinEntryButNoSuccessfulChipReadAsFailed() throws Exception {
        ready("13900000033", "11", "SNME30004", false, "3012");
        System.setProperty("standin.card.pin", "12"); // too short: the reader refuses it
        TradeSwipeCardActivity sw = pay("1.00");
        await(() -> text(sw, R.id.trade_swipecard_cover_content).equals("输密码操作失败，请重试"));
        List<Integer> states = new ArrayList<>();
        // A bare listener with states::add as its state callback. A successful EMV end reports
        // nothing and a failed one reports 2009, so the list ends with that single code.
        SimpleTransferListener l = new SimpleTransferListener(null, states::add);
        l.onEmvFinished(true, null);
        l.onEmvFinished(false, null);
        assertEquals(Arrays.asList(2009), states);
    }

    @Test
    public void businessTypesOpenOnlyOnceTheirListIsIn() throws Exception {
        member("13900000028", PASSWORD, true, null);
        login("13900000028", PASSWORD);
        TradeAmountInputActivity in;
        synchronized (server) { // the stand-in answers nothing while the test holds it
            in = Robolectric.buildActivity(TradeAmountInputActivity.class).setup().get();
            in.findViewById(R.id.trade_amountinput_typeRel).performClick();
        }
        // The first tap came while no answer could arrive. Only after the type has loaded does a
        // second tap open the business-type dialog.
        await(() -> text(in, R.id.trade_amountinput_type).length() > 0);
        in.findViewById(R.id.trade_amountinput_typeRel).performClick();
        assertEquals("请选择业务类型", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void amountMustBeAboveZeroAndWithinLimitAndTheCardMustCoverIt() throws Exception {
        ready("13900000027", "17", "SNKB00003", false, "3012");
        TradeAmountInputActivity in = Robolectric.buildActivity(TradeAmountInputActivity.class).setup().get();
        ((EditText) in.findViewById(R.id.trade_amountinput_amountEditext)).setText("0");
        // Zero is refused with a toast, before any limit check.
        in.findViewById(R.id.trade_amountinput_next).performClick();
        assertEquals("请输入大于0的金额", toast());
        ((EditText) in.findViewById(R.id.trade_amountinput_amountEditext)).setText("200000.01");
        // 200000.01 is one cent over the 200000 limit and is refused with a dialog; 199999.99
        // passes input but is declined for lack of balance.
        in.findViewById(R.id.trade_amountinput_next).performClick();
        assertEquals("收款金额不能大于20万", answer(BUTTON_POSITIVE));
        sign(pay("199999.99"));
        awaitToast("余额不足");
    }

    @Test
    public void readerMustBeBoundAndBeTheBoundOne() throws Exception {
        member("13900000030", PASSWORD, true, null);
        login("13900000030", PASSWORD);
        // A member with no bound reader is stopped as soon as the test-transaction page opens.
        Robolectric.buildActivity(TestTransactionActivity.class).setup();
        assertEquals("您还没有绑定刷卡器", answer(BUTTON_POSITIVE));
        ready("13900000031", "11", "SNME30003", false, "3012");
        // Set after ready, so the reader reports a serial other than the bound SNME30003.
        System.setProperty("standin.reader.sn", "SNOTHER01");
        TradeSwipeCardActivity sw = pay("1.00");
        await(() -> text(sw, R.id.trade_swipecard_cover_content).equals("该设备与您已绑定的设备不匹配"));
    }
}
