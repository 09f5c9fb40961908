package com.selrelia.android.supay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selrelia.android.supay.activity.R;
import com.selrelia.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;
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

    /** Taps a SafeEditView and types the text on the in-app keyboard it opens (keys are Buttons). */
    protected static void type(Activity activity, View field, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double tap
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View keyboard = content.getChildAt(i);
            if (keyboard.getId() == R.id.keyboard_view && keyboard.getVisibility() == View.VISIBLE) {
                for (char c : text.toCharArray()) {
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
            View found = v instanceof ViewGroup ? key((ViewGroup) v, label)
                    : v instanceof Button && label.equals(((Button) v).getText().toString()) ? v : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
