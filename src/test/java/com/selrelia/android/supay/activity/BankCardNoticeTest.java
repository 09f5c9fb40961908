/*
 * Drives the bank-card and notice screens end to end under Robolectric, against the server that
 * AppTest provides. Each test gets a fresh logged-in MainActivity from loggedIn, which seeds the
 * member and, if asked, a cash card. The tests then move on through openCards or openNotices. Both
 * helpers click an entry on the main screen, take the activity it started and wait until its
 * fragment or list has loaded, so no assertion runs on a half-filled page. Each test uses its own
 * phone number, so no two tests share a member on the server.
 */
package com.selrelia.android.supay.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.view.SlideView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** My cards, add a quick-pay card, delete it, notices. */
public class BankCardNoticeTest extends AppTest {

    /**
     * CARD ends in 3445, which is why the card rows and the seeded cash card read "尾号3445".
     */
    private static final String PWD = "abc12345", CARD = "6222020200112233445";

    @Test
    public void addButtonNeedsCashCardOfPayBank() throws Exception {
        // A null bankId seeds no cash card, so the add row has to refuse with the binding prompt.
        MainActivity main = loggedIn("13900000001", null);
        MyBankCardActivity cards = openCards(main);
        cards.findViewById(R.id.rl_card_add).performClick();
        assertEquals("请先绑定取现银行卡", message());

        server.seedCashCard("13900000001", "6217990000001234", "0403"); // postal bank: cash only
        // The card page is opened again so that it loads after the card was seeded; the earlier
        // instance is not reused.
        cards = openCards(main);
        assertEquals("中国邮政储蓄银行", text(cards, R.id.tv_card_ename));
        cards.findViewById(R.id.rl_card_add).performClick();
        // Confirming the dialog also closes the card page, as the isFinishing check below shows.
        assertTrue(answer(BUTTON_POSITIVE).startsWith("您使用的取现卡所属银行不支持支付功能"));
        assertTrue(cards.isFinishing());
    }

    @Test
    public void addQuickPayCard() throws Exception {
        // Bank 0102 passes the pay-bank check that 0403 fails, so here the add row opens
        // AddBankCardActivity.
        MainActivity main = loggedIn("13900000002", "0102");
        MyBankCardActivity cards = openCards(main);
        assertEquals("借记卡 尾号3445", text(cards, R.id.tv_card_einfo));
        cards.findViewById(R.id.rl_card_add).performClick();
        AddBankCardActivity add = next(cards, AddBankCardActivity.class);
        View btn = add.findViewById(R.id.btn_add_next);
        ((CheckBox) add.findViewById(R.id.cb_addcard_check)).setChecked(true);
        assertFalse(btn.isEnabled()); // reserved phone still empty
        // "1380013800" has ten digits, one short of eleven. The button is enabled once some text
        // is present, so the format error comes as a toast on click rather than as a disabled
        // button.
        EditText phone = (EditText) add.findViewById(R.id.edt_addcard_mobile);
        phone.setText("1380013800");
        btn.performClick();
        assertEquals("手机号码格式不正确", toast());
        phone.setText("13800138000");
        btn.performClick();

        SetPassMessageCheckActivity sms = next(add, SetPassMessageCheckActivity.class);
        // The code is read from the server only after the request has reached it; reading too
        // early would give null.
        await(() -> server.smsCode("13900000002") != null);
        EditText code = (EditText) sms.findViewById(R.id.edt_register_phonenum);
        // Picks a code that must differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        code.setText("000000".equals(server.smsCode("13900000002")) ? "111111" : "000000");
        sms.findViewById(R.id.btn_register_next).performClick();
        awaitToast("短信验证码错误或已过期");
        code.setText(server.smsCode("13900000002"));
        sms.findViewById(R.id.btn_register_next).performClick();
        awaitToast("银行卡绑定成功");
        // A successful bind closes the SMS, add and card screens together, so the card list has to
        // be reopened from main.
        assertTrue(sms.isFinishing() && add.isFinishing() && cards.isFinishing());

        cards = openCards(main);
        // With one quick-pay card bound, the list holds that card and the add row is hidden.
        assertEquals(1, payList(cards).getCount());
        assertFalse(cards.findViewById(R.id.rl_card_add).isShown());
        // A second card page is built from the same intent and allowed to load its fragment before
        // recreate, so the recreation starts from a filled list.
        ActivityController<MyBankCardActivity> turned = Robolectric.buildActivity(MyBankCardActivity.class, cards.getIntent()).setup();
        await(() -> turned.get().getSupportFragmentManager().findFragmentById(R.id.ly_card_pay) != null);
        turned.recreate();
        await(() -> payList(turned.get()).getCount() == 1); // the screen turns: the list comes back
    }

    @Test
    public void deleteQuickPayCard() throws Exception {
        MainActivity main = loggedIn("13900000003", "0102");
        // The session id and token of the logged-in member let the direct API posts below act as
        // that member, so the card is bound without the UI.
        String sid = HttpHelper.getInstance().getSession(), tok = HttpHelper.getInstance().getTokenId();
        // Asks for the validation code that the addBankCard post passes on through server.smsCode.
        post("/controller4017/getMobileValidNum", "mobileNo", "13900000003", "chkType", "2", "shareSessionId", sid, "tokenId", tok);
        post("/controller4012/addBankCard", "cardId", CARD, "bankId", "0102", "mobileNo", "13800138000",
                "validateCode", server.smsCode("13900000003"), "shareSessionId", sid, "tokenId", tok);
        MyBankCardActivity cards = openCards(main);
        ListView list = payList(cards);
        SlideView row = (SlideView) list.getChildAt(0);
        assertEquals("借记卡 尾号3445", ((TextView) row.findViewById(R.id.tv_mycard_info)).getText().toString());
        // Drags the row left along y=20: down at x=300, moves to 250 and then 100, up at 100, a
        // 200-pixel swipe.
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 250 },
                { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_UP, 100 } }) {
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 20, 0));
        }
        // Idling one second lets the row finish its scroll before the offset is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(row.findViewById(R.id.rl_holder).getWidth(), row.getScrollX()); // delete area shown
        // Tapping the revealed holder deletes the card. The list empties in place, and reopening
        // the page shows the server no longer returns it.
        row.findViewById(R.id.rl_holder).performClick();
        await(() -> list.getCount() == 0);
        assertEquals(0, payList(openCards(main)).getCount());
    }

    @Test
    public void notices() throws Exception {
        MainActivity main = loggedIn("13900000004", null);
        // Without notices, the empty tip shows instead of list rows.
        server.clearNotices();
        assertTrue(openNotices(main).findViewById(R.id.tv_notice_tip).isShown()); // 暂无公告
        for (int i = 1; i <= 45; i++) {
            // The date has month 1 + i/28 and day 1 + i%28, so the day stays in 1..28. For i=1
            // that gives 20240102; for i=45 it gives month 2, day 18, so 20240218, which the
            // detail shows as 2024-02-18.
            server.addNotice("B" + i, String.format("2024%02d%02d", 1 + i / 28, 1 + i % 28), "公告" + i, "正文" + i);
        }
        NoticeActivity notices = openNotices(main);
        ListView lv = (ListView) notices.findViewById(R.id.lv_notice_list);
        // Row 0 is notice B45, the last one added, as the detail title below proves.
        assertTrue(lv.getChildAt(0).findViewById(R.id.iv_notice_read).isShown()); // unread
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        NoticeDetailActivity detail = next(notices, NoticeDetailActivity.class);
        await(() -> "公告45".equals(text(detail, R.id.tv_ndetail_title)));
        assertEquals("2024-02-18 正文45", text(detail, R.id.tv_ndetail_date) + " " + text(detail, R.id.tv_ndetail_content));
        // Idling after the detail opens lets the list redraw row 0 without its unread mark.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lv.getChildAt(0).findViewById(R.id.iv_notice_read).isShown());

        assertEquals(1, lv.getFooterViewsCount()); // 20 a page, more to come
        lv.setSelection(20); // the loading row shows; a tap on it opens nothing
        shadowOf(Looper.getMainLooper()).idle();
        // The footer is the last child and sits at position 20, right after rows 0..19.
        View footer = lv.getChildAt(lv.getChildCount() - 1);
        assertEquals(20, lv.getPositionForView(footer));
        // Clearing the queue means any activity the footer tap starts would show up as the next
        // started activity.
        shadowOf(notices).clearNextStartedActivities();
        // Taps 5 pixels below the footer's top at x=100, inside the loading row.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, footer.getTop() + 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(notices).getNextStartedActivity() == null && !notices.isFinishing());
        for (int rows : new int[] { 40, 45 }) { // each page once, one footer while more come
            // Each fling reaches the list end and loads one page: 20 + 20 gives 40, then the last
            // 5 give 45.
            lv.fling(50000);
            await(() -> lv.getCount() - lv.getFooterViewsCount() == rows);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Once all 45 are in, the footer is removed and the count holds only notice rows.
        assertEquals(0, lv.getFooterViewsCount());
        assertEquals(45, lv.getCount());
        // Clicking rows 1..44 with a null view, together with row 0 earlier, has every notice
        // opened once.
        for (int i = 1; i < 45; i++) {
            lv.performItemClick(null, i, i);
        }
        notices.onBackPressed();
        // Read marks persist in a preferences file named after the member's phone, with one flag
        // per notice id plus readAll.
        SharedPreferences read = notices.getSharedPreferences("notice_flag13900000004", Context.MODE_PRIVATE);
        assertTrue(read.getBoolean("B45", false) && read.getBoolean("readAll", false));
    }

    private static NoticeActivity openNotices(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_message).performClick();
        NoticeActivity a = next(main, NoticeActivity.class);
        // Loading is over once the tip is no longer INVISIBLE (empty case) or the list has rows.
        await(() -> a.findViewById(R.id.tv_notice_tip).getVisibility() != View.INVISIBLE
                || ((ListView) a.findViewById(R.id.lv_notice_list)).getCount() > 0);
        return a;
    }

    private static MyBankCardActivity openCards(MainActivity main) throws Exception {
        main.findViewById(R.id.lin_bankcard_manager).performClick();
        MyBankCardActivity a = next(main, MyBankCardActivity.class);
        // The pay-card list lives in the ly_card_pay fragment, which appears only after the page
        // has loaded.
        await(() -> a.getSupportFragmentManager().findFragmentById(R.id.ly_card_pay) != null);
        return a;
    }

    private static ListView payList(MyBankCardActivity a) {
        // The fragment's ListView carries the platform id android.R.id.list.
        return (ListView) a.findViewById(R.id.ly_card_pay).findViewById(android.R.id.list);
    }

    /**
     * A member registered and verified through the server API, with a cash card of bankId, logged in
     * through Mine and LoginActivity; answers the main screen showing Mine.
     */
    private static MainActivity loggedIn(String mobile, String bankId) throws Exception {
        member(mobile, PWD, true, null);
        if (bankId != null) {
            server.seedCashCard(mobile, CARD, bankId);
        }
        // Starting logged out makes MainActivity show Mine, where loginFromMine begins.
        HttpHelper.getInstance().setLoginState(false);
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        // Drops activities main started on creation, so the main queue holds only what the login
        // flow adds.
        shadowOf(main).clearNextStartedActivities();
        LoginActivity login = loginFromMine(main, mobile, PWD);
        // Delivers the intent that LoginActivity started back to the same main screen, then idles
        // so main handles it before returning.
        mc.newIntent(shadowOf(login).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
