package com.selrelia.android.supay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.utils.MD5Hash;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandinCard;

/** Issue 8: balance enquiry, card-to-card transfer, credit-card repayment, utility bill (itron keyboard reader, tag 17). */
public class CardServicesTest extends AppTest {
    private static int n;
    private MainActivity main;

    /** A member with reader SN00000001 (tag 17) bound and audit passed, logged in through LoginActivity. */
    @Before
    public void login() throws Exception {
        String mobile = "1390000000" + n++;
        server.seedMember(mobile, new MD5Hash().getMD5ofStr("abc12345SELRELIA"), "张三", "11010119900101123X",
                StandinCard.readerSn(), "17");
        HttpHelper.getInstance().setLoginState(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_login_phonenum)).setText(mobile);
        type(login, R.id.edt_login_psd, "abc12345");
        login.findViewById(R.id.btn_login_submit).performClick();
        await(() -> HttpHelper.getInstance().getLoginState());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SwipeCardParams.getInstance().setDeviceToConnect(StandinCard.readerMac());
        SwipeCardParams.getInstance().isDeviceConnect = false;
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue; // the first-run guide
        }
    }

    /** Types text on a SafeEditView's in-app keyboard. */
    static void type(Activity a, int id, String text) {
        View field = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (char c : text.toCharArray()) {
            key((ViewGroup) a.findViewById(android.R.id.content), String.valueOf(c)).performClick();
        }
    }

    private static Button key(ViewGroup g, String label) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof Button && v.isShown() && label.equals(((Button) v).getText().toString())) {
                return (Button) v;
            }
            Button b = v instanceof ViewGroup ? key((ViewGroup) v, label) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void balanceEnquiryShowsTheCardsBalance() throws Exception {
        ((GridView) main.findViewById(R.id.gv_home_bar)).performItemClick(null, 5, 5);
        BalanceEnquiryActivity act = next(main, BalanceEnquiryActivity.class);
        await(() -> shadowOf(act).peekNextStartedActivity() != null);
        BalanceEnquiryResultActivity res = next(act, BalanceEnquiryResultActivity.class);
        assertEquals("中国工商银行", text(res, R.id.tv_balres_bankName));
        assertEquals("借记卡", text(res, R.id.tv_balres_cardType));
        assertEquals("正常", text(res, R.id.tv_balres_state));
        assertTrue(text(res, R.id.tv_balres_bal).matches("\\d+\\.\\d\\d"));
    }

    @Test
    public void transferChecksItsInputAndPaysThePayee() throws Exception {
        ((GridView) main.findViewById(R.id.gv_home_bar)).performItemClick(null, 0, 0);
        TransAccountActivity t = next(main, TransAccountActivity.class);
        for (char c : "6225880112233445".toCharArray()) {
            ((EditText) t.findViewById(R.id.edt_trans_inbankcard)).append(String.valueOf(c));
        }
        ((EditText) t.findViewById(R.id.edt_trans_inname)).setText("李四");
        ((EditText) t.findViewById(R.id.edt_trans_inamount)).setText("2.99");
        t.findViewById(R.id.btn_trans_next).performClick();
        assertEquals("最低转账金额为3.00元", ShadowToast.getTextOfLatestToast());
        ((EditText) t.findViewById(R.id.edt_trans_inamount)).setText("100");
        t.findViewById(R.id.btn_trans_next).performClick();
        TransAccountNextActivity nx = next(t, TransAccountNextActivity.class);
        ((EditText) nx.findViewById(R.id.edt_trans_outname)).setText("张三");
        ((EditText) nx.findViewById(R.id.edt_trans_outIdcard)).setText("1101011990010112");
        assertTrue(!nx.findViewById(R.id.btn_trans_next).isEnabled());
        ((EditText) nx.findViewById(R.id.edt_trans_outIdcard)).setText("11010119900101123X");
        nx.findViewById(R.id.btn_trans_next).performClick();
        TransAccountSwipeCardActivity sw = next(nx, TransAccountSwipeCardActivity.class);
        TransAccountResultActivity res = next(sign(sw), TransAccountResultActivity.class);
        assertEquals("交易成功", text(res, R.id.swipecardresult_tradeResult));
        assertEquals("转账成功，收款卡622588******3445", text(res, R.id.swipecardresult_TradeDesc));
    }

    /** Waits for the card read to open the signature screen, signs, confirms and waits for the answer. */
    private ESignatrueActivity sign(Activity swipe) throws Exception {
        await(() -> shadowOf(swipe).peekNextStartedActivity() != null);
        ESignatrueActivity es = next(swipe, ESignatrueActivity.class);
        View pad = es.findViewById(R.id.mSignature);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 120, 60, 0));
        es.findViewById(R.id.esignatrue_ensureBt).performClick();
        await(() -> shadowOf(es).peekNextStartedActivity() != null);
        return es;
    }
}
