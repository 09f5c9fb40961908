/*
 * Base class for Robolectric tests that drive the app's screens against a local StandInServer. The
 * static block picks a free port and publishes it as the supay.server property; startServer reads
 * the port back and starts the server once per test class. The await helpers pump the main looper
 * until a condition holds, since HTTP answers arrive as looper tasks. The other helpers step
 * between activities by the intents they start, type on the app's own keyboard, answer dialogs,
 * and set up members directly through the server's JSON API before a test exercises the UI.
 */
package com.selrelia.android.supay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selrelia.android.supay.activity.ESignatrueActivity;
import com.selrelia.android.supay.activity.LoginActivity;
import com.selrelia.android.supay.activity.MainActivity;
import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.standin.StandInServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Runs the app in Robolectric against the backend stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static {
        // A property that is set already is left as it is, and its port is then the one used.
        if (System.getProperty("supay.server") == null) {
            // Binding port 0 makes the system choose a free port; the socket is closed right away
            // so the server can take that port.
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("supay.server", "http://127.0.0.1:" + s.getLocalPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The member's login password, real name and ID number. */
    protected static final String PASSWORD = "abc123", NAME = "张三", ID = "11010519491231002X";

    /**
     * Shared by every test in a class; its settings persist between those tests unless a test
     * resets them.
     */
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() {
        String url = System.getProperty("supay.server");
        server = StandInServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where loopj delivers its answers, until the condition holds. */
    protected static void await(Callable<Boolean> done) throws Exception {
        // A fifteen-second deadline, checked only after each failed look at the condition.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The condition is checked only after the queue is drained, so callbacks just
            // delivered are already applied.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // Fails once the deadline has passed; otherwise it sleeps briefly so network threads
            // can progress.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the activity that {@code from} started last, which must be of class {@code cls}. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Removes the intent from the queue, so a second call sees the activity started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building with the intent passes on its extras, and setup then runs the lifecycle from
        // create to resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until {@code from} starts its next screen, of class {@code cls}, and starts it. */
    protected static <T extends Activity> T awaitNext(Activity from, Class<T> cls) throws Exception {
        // Peeking leaves the intent queued so that next can take it.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, cls);
    }

    /** Waits until from starts an activity, which must be of class cls; returns its intent. */
    protected static Intent started(Activity from, Class<?> cls) throws Exception {
        // A one-slot array lets the lambda store the intent it took.
        final Intent[] i = new Intent[1];
        await(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        // A disabled control fails the test instead of being clicked silently.
        assertTrue(activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
    }

    /** Taps the SafeEditView id and types the text on the in-app keyboard it opens (keys are Buttons). */
    protected static void type(Activity activity, int id, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double tap
        View field = activity.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at (1,1) inside the field, both at the same time, form a tap.
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The keyboard is looked for by id among the content view's direct children, and it must
        // be visible.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View keyboard = content.getChildAt(i);
            if (keyboard.getId() == R.id.keyboard_view && keyboard.getVisibility() == View.VISIBLE) {
                for (char c : text.toCharArray()) {
                    // Each character must match a key's label exactly; no match gives null and the
                    // click throws.
                    key((ViewGroup) keyboard, String.valueOf(c)).performClick();
                }
                return;
            }
        }
        throw new AssertionError("no keyboard shown");
    }

    private static View key(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Depth-first: nested groups are searched before later siblings, and the first Button
            // with the label wins.
            View found = v instanceof ViewGroup ? key((ViewGroup) v, label)
                    : v instanceof Button && label.equals(((Button) v).getText().toString()) ? v : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the toast, then forgets the toasts shown so the same text can be awaited again. */
    protected static void awaitToast(String text) throws Exception {
        await(() -> text.equals(toast()));
        // Without the reset, the latest toast would still match and a second wait for the same
        // text would pass at once.
        ShadowToast.reset();
    }

    /** The message of the alert shown last. */
    protected static String message() {
        // String.valueOf turns a missing message into the text "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The message dialog showing (not the progress dialog), or null. */
    private static AlertDialog alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, hence the explicit exclusion; a dismissed dialog
        // also counts as none.
        return d != null && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
    }

    /** Waits for a message dialog, taps its button {@code which} and returns its message. */
    protected static String answer(int which) throws Exception {
        await(() -> alert() != null);
        String message = message();
        // which is a DialogInterface button constant such as BUTTON_POSITIVE.
        alert().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // AlertDialog runs its listener through the main looper
        return message;
    }

    /** Posts jsonStr to the stand-in's apiUrl path as the app does; returns the answer, whose respCode must be 000. */
    protected static JSONObject post(String path, String... kv) throws Exception {
        JSONObject json = new JSONObject();
        // Arguments alternate key and value, and every value is put as a string.
        for (int i = 0; i < kv.length; i += 2) {
            json.put(kv[i], kv[i + 1]);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/supayfront" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The whole JSON goes URL-encoded as the single form field jsonStr.
            out.write(("jsonStr=" + URLEncoder.encode(json.toString(), "UTF-8")).getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next read the whole body as one token.
            JSONObject r = new JSONObject(in.useDelimiter("\\A").next());
            // The path is the failure message, so a failing setup call names its endpoint.
            assertEquals(path, "000", r.getString("respCode"));
            return r;
        }
    }

    /**
     * Registers a member through the stand-in's API: real-name verified (NAME, ID) if asked, with the pay
     * password unless null. Returns the register answer (its session).
     */
    protected static JSONObject member(String mobile, String password, boolean verified, String payPassword)
            throws Exception {
        MD5Hash md5 = new MD5Hash();
        // Both passwords are sent as the MD5 of the text with a fixed suffix appended.
        String pw = md5.getMD5ofStr(password + "SELRELIA");
        // Registration takes two calls to one path: stepFlag 0, then stepFlag 1 with the code the
        // server recorded for that mobile.
        post("/auth/register", "loginId", mobile, "password", pw, "stepFlag", "0");
        JSONObject r = post("/auth/register", "loginId", mobile, "password", pw, "stepFlag", "1",
                "validateCode", server.smsCode(mobile));
        // The session pair from registration authorizes every later call.
        String sid = r.getString("shareSessionId"), tok = r.getString("tokenId");
        if (verified) {
            post("/controller4004/doEstablishAcct", "shareSessionId", sid, "tokenId", tok, "idNo", ID, "legalName", NAME);
        }
        if (payPassword != null) {
            // An SMS code is requested first, and setPayPwd then sends the code that
            // server.smsCode returns.
            post("/controller4017/getMobileValidNum", "shareSessionId", sid, "tokenId", tok, "mobileNo", mobile,
                    "chkType", "3");
            post("/controller4010/setPayPwd", "shareSessionId", sid, "tokenId", tok, "idNo", ID,
                    "userTxpass", md5.getMD5ofStr(payPassword + "SELRELIA"), "validateCode", server.smsCode(mobile));
        }
        return r;
    }

    /** Binds the reader devsId of type devId to the member, in the session of its register answer. */
    protected static void bindReader(JSONObject member, String devsId, String devId) throws Exception {
        post("/controller4014/bindToMerchant", "devsId", devsId, "devId", devId,
                "shareSessionId", member.getString("shareSessionId"), "tokenId", member.getString("tokenId"));
    }

    /** Types mobile and password into the login screen and taps its button. */
    protected static LoginActivity submitLogin(LoginActivity login, String mobile, String password) {
        setText(login, R.id.edt_login_phonenum, mobile);
        type(login, R.id.edt_login_psd, password);
        click(login, R.id.btn_login_submit);
        return login;
    }

    /**
     * Opens the home screen (it loads the response-code table), then logs in on a LoginActivity of its own;
     * waits until it finished or asks something (a stale login, a weak password).
     */
    protected static LoginActivity login(String mobile, String password) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = submitLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), mobile, password);
        await(() -> login.isFinishing() || alert() != null);
        // Each call removes one started intent, so the empty loop drains them all and later next
        // calls see only new screens.
        while (shadowOf(login).getNextStartedActivity() != null) {
            // the screens started so far (guide, home) are not under test
        }
        return login;
    }

    /** Taps Mine on main (logged out) and logs in on the LoginActivity it starts; returns that, finished. */
    protected static LoginActivity loginFromMine(MainActivity main, String mobile, String password) throws Exception {
        main.findViewById(R.id.main_rb_mine).performClick();
        // Tapping Mine on a logged-out home must start LoginActivity, which next checks.
        LoginActivity login = submitLogin(next(main, LoginActivity.class), mobile, password);
        await(login::isFinishing);
        return login;
    }

    /** Waits for from to open the signature screen, signs and confirms; returns that screen. */
    protected static ESignatrueActivity sign(Activity from) throws Exception {
        ESignatrueActivity es = awaitNext(from, ESignatrueActivity.class);
        View pad = es.findViewById(R.id.mSignature);
        long t = SystemClock.uptimeMillis();
        // Draws one stroke on the pad, down, move and up, before the confirm button is tapped.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 120, 60, 0));
        es.findViewById(R.id.esignatrue_ensureBt).performClick();
        return es;
    }
}
