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
import android.widget.EditText;

import com.calmeza.safeinputlib.SafeEditView;
import com.selrelia.android.supay.activity.LoginActivity;
import com.selrelia.android.supay.activity.MainActivity;
import com.selrelia.android.supay.utils.MD5Hash;

import com.selrelia.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Runs the app in Robolectric against the backend stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static {
        if (System.getProperty("supay.server") == null) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("supay.server", "http://127.0.0.1:" + s.getLocalPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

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
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the activity that {@code from} started last, which must be of class {@code cls}. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Types into a SafeEditView as a user does: a tap opens its in-app keyboard, then one key click per character. */
    protected static void type(SafeEditView field, String text) {
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = (ViewGroup) field.getRootView().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View board = content.getChildAt(i);
            if (board.getId() == R.id.keyboard_view && board.getVisibility() == View.VISIBLE) {
                for (char c : text.toCharArray()) {
                    key((ViewGroup) board, String.valueOf(c)).performClick();
                }
                key((ViewGroup) board, "完成").performClick();
                return;
            }
        }
        throw new AssertionError("no keyboard shown");
    }

    private static View key(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            View k = v instanceof ViewGroup ? key((ViewGroup) v, label)
                    : v instanceof Button && label.equals(((Button) v).getText().toString()) ? v : null;
            if (k != null) {
                return k;
            }
        }
        return null;
    }

    /** Posts jsonStr to the stand-in's apiUrl path as the app does; returns the answer's text. */
    protected static String api(String path, String... kv) throws Exception {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            json.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/supayfront" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("jsonStr=" + URLEncoder.encode(json + "}", "UTF-8")).getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    protected static String field(String json, String key) {
        int i = json.indexOf('"' + key + "\":\"") + key.length() + 4;
        return json.substring(i, json.indexOf('"', i));
    }

    /**
     * Registers a real-name verified member (password abc123) through the stand-in's API, binds
     * the reader devsId of type devId unless devsId is null.
     */
    protected static void member(String mobile, String devsId, String devId) throws Exception {
        String pw = new MD5Hash().getMD5ofStr("abc123SELRELIA");
        api("/auth/register", "loginId", mobile, "password", pw, "stepFlag", "0");
        String r = api("/auth/register", "loginId", mobile, "password", pw, "stepFlag", "1",
                "validateCode", server.smsCode(mobile));
        String[] a3 = { "memberId", field(r, "memberId"), "shareSessionId", field(r, "shareSessionId"),
                "tokenId", field(r, "tokenId") };
        api("/controller4004/doEstablishAcct", a3[0], a3[1], "idNo", "110101199003071230", "legalName", "张三",
                "loginId", mobile, a3[2], a3[3], a3[4], a3[5]);
        if (devsId != null) {
            api("/controller4014/bindToMerchant", a3[0], a3[1], "devsId", devsId, "devId", devId, a3[2], a3[3],
                    a3[4], a3[5]);
        }
    }

    /** Opens the home screen (it loads the response-code table), then logs in (password abc123). */
    protected static void login(String mobile) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_login_phonenum)).setText(mobile);
        type(login.findViewById(R.id.edt_login_psd), "abc123");
        login.findViewById(R.id.btn_login_submit).performClick();
        await(() -> login.isFinishing());
        while (shadowOf(login).getNextStartedActivity() != null) {
            // the screens started so far (guide, home) are not under test
        }
    }

    /** Waits until from starts an activity; returns its intent. */
    protected static Intent started(Activity from) throws Exception {
        final Intent[] i = new Intent[1];
        await(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Waits for a message dialog, taps its OK button and returns its message. */
    protected static String ok() throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(d).getMessage().toString();
    }
}
