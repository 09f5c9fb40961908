/*
 * Drives the onboarding screens under Robolectric against the test server that AppTest provides as
 * server. Each test registers a new member through register(), may verify the real name with
 * verify(), and then walks the merchant audit, photo and audit-status screens by clicking views
 * and checking texts, toasts and started intents. The helpers share the phone field and the
 * UserInfo singleton, which the app fills as replies arrive, so tests poll with await instead of
 * asserting at once. Screens are chained through next and routes, which read the activity a screen
 * started. takePhoto answers the camera by writing a JPEG where the app asked and returning
 * RESULT_OK.
 */
package com.selrelia.android.supay.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.utils.ImagePicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Real-name verification, user info, merchant audit with photos, audit status. */
public class OnboardingTest extends AppTest {
    /**
     * Mobile number of the member that the current test registers; newMember gives it a new value
     * before each test.
     */
    private String phone;

    @Before
    public void newMember() throws Exception {
        // The camera steps write their pictures to the file the app names, so external storage is
        // reported as mounted before any screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This builds an 11-digit number from 139 and the low eight decimal digits of nanoTime,
        // zero padded. floorMod keeps the value in 0..99999999 even for a negative nanoTime. For
        // example, nanoTime 1234567890123 gives 67890123 and the phone 13967890123.
        phone = String.format("139%08d", Math.floorMod(System.nanoTime(), 100000000L));
        if (UserInfo.getInstance().getRespCodeMap() == null) { // the home screen loads the response texts
            // This is built only while the map is unset, because UserInfo outlives a test. The
            // intents the home screen started are then dropped, so a later next or routes does not
            // read them.
            shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).clearNextStartedActivities();
        }
    }

    /** Registers through RegisterNextActivity: the app re-sends the code, the stand-in tells it. */
    private RegisterNextActivity register() throws Exception {
        // RegisterNextActivity gets the number and the password as these extras, so no earlier
        // registration screen is built.
        Intent in = new Intent().putExtra("user_phonenumber", phone).putExtra("user_password", "abc12345");
        RegisterNextActivity reg = Robolectric.buildActivity(RegisterNextActivity.class, in).setup().get();
        // The looper is moved on 61 seconds so that any resend countdown started on create has run
        // out and the get-code view takes the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        reg.findViewById(R.id.tv_get_identifying_code).performClick();
        // The code arrives asynchronously, so the test polls the server until it holds a code for
        // this phone. It then types that code into edt_register_phonenum.
        await(() -> server.smsCode(phone) != null);
        setText(reg, R.id.edt_register_phonenum, server.smsCode(phone));
        reg.findViewById(R.id.btn_register_next).performClick();
        // Registration counts as done only once UserInfo holds this phone number.
        await(() -> phone.equals(UserInfo.getInstance().getMobileNo()));
        return reg;
    }

    /** Real-name verification on IdentityVerificationFillInfoActivity, as a new member. */
    private IdentityVerificationFillInfoActivity verify(Activity from) throws Exception {
        // The verification screen must have been started by from, which is either the registration
        // prompt or the user-info row.
        IdentityVerificationFillInfoActivity fill = next(from, IdentityVerificationFillInfoActivity.class);
        setText(fill, R.id.ed_username, "张三");
        setText(fill, R.id.ed_credit_num, "11010119900307123x");
        // With both fields filled, the commit button stays disabled until the agreement checkbox
        // is ticked.
        assertFalse(fill.findViewById(R.id.btn_ver_commit).isEnabled());
        fill.findViewById(R.id.iv_checkbox).performClick();
        assertTrue(fill.findViewById(R.id.btn_ver_commit).isEnabled());
        fill.findViewById(R.id.btn_ver_commit).performClick();
        // The screen finishes itself once the verification is accepted, so isFinishing marks
        // success.
        await(fill::isFinishing);
        return fill;
    }

    /** Clicks a view whose screen starts an activity once the stand-in answered; returns its intent. */
    private static Intent routes(Activity a, int view, Class<?> cls) throws Exception {
        // Older intents are dropped first, so started() reads the one this click causes and not a
        // leftover.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(view).performClick();
        return started(a, cls);
    }

    /** Shoots with the camera of a photo screen: the test hands back the picture where the app asked. */
    private static void takePhoto(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        // The click must start the camera for a result with request code 3022. The killed-app test
        // feeds the same code back.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(3022, camera.requestCode);
        // The output URI the app put in the camera intent decides where the test writes a 40x30
        // JPEG at quality 90. The app then finds a real file when the result comes.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(new File(out.getPath()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        // The result is RESULT_OK with no data, so the app has to read the picture from the file
        // it named. The photo screen must then finish.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    /**
     * Clicks the button and requires the latest toast to have exactly this text. It is used for
     * the input checks that stop a submit.
     */
    private static void clickShowsToast(View button, String text) {
        button.performClick();
        assertEquals(text, toast());
    }

    @Test
    public void realNameVerificationLeadsToTheAuditStep() throws Exception {
        RegisterNextActivity reg = register();
        answer(BUTTON_POSITIVE); // "实名认证可享受更多服务！": "立即认证"
        IdentityVerificationFillInfoActivity fill = verify(reg);
        // After verification, UserInfo holds auth state 1 and the ID number with its final x
        // upper-cased, although verify typed it in lower case.
        assertEquals("1", UserInfo.getInstance().getAuthStat());
        assertEquals("11010119900307123X", UserInfo.getInstance().getIdNo());
        IdentityVerResultActivity result = next(fill, IdentityVerResultActivity.class);
        // The result screen masks the 18-character ID. It keeps the first three characters and the
        // last one and shows the 14 in between as asterisks.
        assertEquals("110**************X", text(result, R.id.tv_creditnum));
        routes(result, R.id.btn_next, UserAduitActivity.class);
    }

    @Test
    public void verificationChecksNameAndIdNumber() throws Exception {
        // No member is registered here; every bad input must be refused with a toast.
        IdentityVerificationFillInfoActivity fill = Robolectric.buildActivity(IdentityVerificationFillInfoActivity.class)
                .setup().get();
        fill.findViewById(R.id.iv_checkbox).performClick();
        // A name made of one space still lets the button enable once the box is ticked. Submitting
        // it shows the real-name toast, so the name is checked on click and not by enabling.
        setText(fill, R.id.ed_username, " ");
        setText(fill, R.id.ed_credit_num, "110101199003071234");
        assertTrue(fill.findViewById(R.id.btn_ver_commit).isEnabled());
        clickShowsToast(fill.findViewById(R.id.btn_ver_commit), "请输入您的真实姓名");
        setText(fill, R.id.ed_username, "张三");
        // An ID with letters before its final character is refused with the ID-number toast.
        setText(fill, R.id.ed_credit_num, "1101011990030712AB");
        clickShowsToast(fill.findViewById(R.id.btn_ver_commit), "请输入正确的身份证号");
        fill.findViewById(R.id.btn_serverpage).performClick();
        // The service-terms link opens ProtocolTextActivity with htmlName 1.
        assertEquals("1", next(fill, ProtocolTextActivity.class).getIntent().getStringExtra("htmlName"));
    }

    @Test
    public void userInfoShowsStateRefreshesOnBroadcastAndRoutesItsRows() throws Exception {
        register();
        UserInfomationActivity info = Robolectric.buildActivity(UserInfomationActivity.class).setup().get();
        await(() -> "未认证".equals(text(info, R.id.tv_identityver_status)));
        // The phone is shown as its first three digits, four asterisks and its last four digits,
        // so 13967890123 shows as 139****0123.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(info, R.id.tv_userphone));
        assertEquals("未审核", text(info, R.id.tv_useraduit_status));
        assertEquals("未绑定", text(info, R.id.tv_machine_status));
        info.findViewById(R.id.lin_go_useraduit).performClick();
        // Opening the audit while unverified asks for real-name verification first instead of
        // routing.
        assertEquals("您没有实名认证，是否需要完成实名认证?", message());

        info.findViewById(R.id.lin_go_identifiver).performClick();
        verify(info); // its broadcast refreshes the page
        await(() -> "已认证".equals(text(info, R.id.tv_identityver_status)));
        assertEquals("张三", text(info, R.id.tv_username));

        // Each pair holds the two audit state values set on the server, matched by index with the
        // screen the audit row must then open. Only the second case, 9 and 1, passes turnflag 0;
        // the others pass none.
        String[][] states = { { "0", "0" }, { "9", "1" }, { "0", "2" }, { "0", "9" }, { "3", "2" } };
        Class<?>[] to = { UserAduitActivity.class, ChoiceMachineActivity.class, TestTransactionActivity.class,
                UserAduitResultActivity.class, UserAduitResultActivity.class };
        for (int i = 0; i < to.length; i++) {
            // The state changes on the server before each click, so each click of the row reads
            // the new state.
            server.setAudit(phone, states[i][0], states[i][1], "");
            Intent step = routes(info, R.id.lin_go_useraduit, to[i]);
            assertEquals(i == 1 ? "0" : null, step.getStringExtra("turnflag"));
        }
        // After the last case, with 3 and 2 set, the audit label reads as in review.
        assertEquals("审核中", text(info, R.id.tv_useraduit_status));
        Intent rebind = routes(info, R.id.lin_machine_info, ChoiceMachineActivity.class);
        // The machine row opens the machine choice with turnflag 1, while the audit path passes 0.
        assertEquals("1", rebind.getStringExtra("turnflag"));
    }

    @Test
    public void merchantAuditSendsPhotosAndCashCardThenIsInReview() throws Exception {
        RegisterNextActivity reg = register();
        answer(BUTTON_POSITIVE); // "实名认证可享受更多服务！": "立即认证"
        verify(reg);
        UserAduitActivity audit = Robolectric.buildActivity(UserAduitActivity.class).setup().get();
        View commit = audit.findViewById(R.id.btn_commit);
        // Commit stays disabled until the shop name, the ID photo, the checkbox and the self photo
        // are all given.
        assertFalse(commit.isEnabled());
        setText(audit, R.id.ed_shopname, "张三小店");
        audit.findViewById(R.id.lin_credit_photo).performClick();
        takePhoto(next(audit, CreditPhotoActivity.class), R.id.btn_start_takephoto);
        // Back on the audit screen, the ID photo slot now offers a retake.
        assertEquals("可点击重新拍摄", text(audit, R.id.tv_addphoto1));
        audit.findViewById(R.id.iv_checkbox).performClick();
        assertFalse(commit.isEnabled()); // no self photo yet
        audit.findViewById(R.id.tv_addphoto2).performClick();
        takePhoto(next(audit, YourSelfPhotoActivity.class), R.id.btn_start_photo);
        assertTrue(commit.isEnabled());
        commit.performClick();

        // Committing opens the cash-card screen. Its next button refuses to send, with one toast
        // per gap, until the bank, the card number, the province and city, and the card photo are
        // given, in that order.
        BangEnashmentBankCardActivity bang = next(audit, BangEnashmentBankCardActivity.class);
        View send = bang.findViewById(R.id.btn_next);
        clickShowsToast(send, "请选择开户银行");
        // The bank list opens in a popup window, and clicking its row 0 picks the first bank.
        bang.findViewById(R.id.lin_bank).performClick();
        ((ListView) shadowOf(bang.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_banklist)).performItemClick(null, 0, 0);
        assertEquals("中国工商银行", text(bang, R.id.tv_bank_text));
        clickShowsToast(send, "银行卡号为空");
        setText(bang, R.id.ed_bankcard_num, "6222021234567890123");
        clickShowsToast(send, "请选择开户省市");
        bang.findViewById(R.id.lin_procity).performClick();
        // The province picker is started for a result. The test builds it from that same intent,
        // picks an item and hands its result code and intent back to the card screen.
        ShadowActivity.IntentForResult pick = shadowOf(bang).getNextStartedActivityForResult();
        SelectProvinceActivity area = Robolectric.buildActivity(SelectProvinceActivity.class, pick.intent).setup().get();
        ((ExpandableListView) area.findViewById(R.id.expandablelist)).performItemClick(null, 0, 0); // one city
        shadowOf(bang).receiveResult(pick.intent, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        // Province and city show joined by one space.
        assertEquals("北京市 北京市", text(bang, R.id.tv_pro_city));
        clickShowsToast(send, "请拍摄银行卡照片");
        bang.findViewById(R.id.fl_photo).performClick();
        takePhoto(next(bang, CardPhotoActivity.class), R.id.btn_start_takephoto);
        bang.findViewById(R.id.fl_photo_again).performClick(); // look at it and shoot again
        // The retake popup's take button starts the card camera screen again, so a second photo
        // replaces the first.
        shadowOf(bang.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ppw_take)
                .performClick();
        takePhoto(next(bang, CardPhotoActivity.class), R.id.btn_start_takephoto);
        // The final click sends the audit and opens the status page. It also closes the audit
        // screen and stores the shop name in UserInfo.
        Intent status = routes(bang, R.id.btn_next, UserAduitResultActivity.class);
        assertTrue(audit.isFinishing());
        assertEquals("张三小店", UserInfo.getInstance().getMerchName());
        // The status page is built from the intent the card screen started, so it gets the same
        // extras.
        UserAduitResultActivity review = Robolectric.buildActivity(UserAduitResultActivity.class, status).setup().get();
        // While the audit is in review, the second tab's info line is INVISIBLE.
        await(() -> review.findViewById(R.id.tv_tab2_info).getVisibility() == View.INVISIBLE);
        MyBankCardActivity cards = Robolectric.buildActivity(MyBankCardActivity.class).setup().get();
        // The card sent with the audit is listed as a debit card ending in 0123, the last four
        // digits typed.
        await(() -> "借记卡 尾号0123".equals(text(cards, R.id.tv_card_einfo)));
    }

    @Test
    public void photoReturnedAfterTheAppWasKilledClosesThePhotoScreens() throws Exception {
        CreditPhotoActivity.setInterface(null); // the callbacks and the picker are gone with the process
        YourSelfPhotoActivity.setInterface(null);
        CardPhotoActivity.setInterface(null);
        CreditPhotoActivity credit = Robolectric.buildActivity(CreditPhotoActivity.class).setup().get();
        ImagePicker.createInstance(credit, "temp_credit.jpg").close();
        // Each result is fed straight to onActivityResult with request code 3022 and no data.
        // Every photo screen must then finish rather than wait.
        credit.onActivityResult(3022, Activity.RESULT_OK, null);
        YourSelfPhotoActivity self = Robolectric.buildActivity(YourSelfPhotoActivity.class).setup().get();
        self.onActivityResult(3022, Activity.RESULT_OK, null);
        CardPhotoActivity card = Robolectric.buildActivity(CardPhotoActivity.class).setup().get();
        card.onActivityResult(3022, Activity.RESULT_OK, null);
        assertTrue(credit.isFinishing() && self.isFinishing() && card.isFinishing());
    }

    @Test
    public void auditStatusPassedThenRejectedWithReasonAndResubmit() throws Exception {
        register();
        // Audit state 1 and 0 gives the passed text and hides the resubmit button.
        server.setAudit(phone, "1", "0", "");
        UserAduitResultActivity page = Robolectric.buildActivity(UserAduitResultActivity.class).setup().get();
        await(() -> "恭喜您已通过审核".equals(text(page, R.id.tv_tab2_info)));
        assertEquals(View.GONE, page.findViewById(R.id.btn_recommit).getVisibility());
        server.setAudit(phone, "2", "9", "身份证照片不清晰");
        // The refresh broadcast makes the page ask again. With 2 and 9 set, it shows the reject
        // reason and a resubmit button that opens UserAduitActivity.
        page.sendBroadcast(new Intent("com.selrelia.android.supay.activity.receive.function.refresh"));
        await(() -> "身份证照片不清晰".equals(text(page, R.id.tv_tab2_info)));
        assertEquals("未通过审核", text(page, R.id.tv_second_tab));
        page.findViewById(R.id.btn_recommit).performClick();
        next(page, UserAduitActivity.class);
    }
}
