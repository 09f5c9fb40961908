/*
 * Launches the app from its first screen. It builds LaunchActivity and prints what it shows, then
 * runs three seconds of looper time so the splash opens MainActivity. After one more second it
 * prints that screen as well. print walks the window's view tree through collect, which appends
 * the non-empty text of every shown TextView in brackets, depth first.
 */
package com.selrelia.android.supay.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrelia.android.supay.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The start command (README): runs the app as its host does and prints what each screen shows. */
public class RunApp extends AppTest {

    @Test
    public void run() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        print(launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = next(launch, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print(main);
    }

    private static void print(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:" + text);
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden view is skipped with its whole subtree, and isShown is false for anything under
        // a hidden parent.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
