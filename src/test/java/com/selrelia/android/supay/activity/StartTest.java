/*
 * Checks how the app starts under Robolectric: the splash leading home, the tabs, the first-run
 * guide, back handling and LaunchActivity.getHttpString. Tests build activities directly, read the
 * intents each one started and move the main looper on so that timed and posted steps run.
 */
package com.selrelia.android.supay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.app.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class StartTest extends AppTest {

    @Test
    public void launchLeadsHomeAndEachTabOpens() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The test waits until UserInfo holds a non-empty uid. Three seconds of looper time then
        // let the splash move on and finish.
        await(() -> UserInfo.getInstance().getUid() != null && !UserInfo.getInstance().getUid().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(launch.isFinishing());
        MainActivity main = next(launch, MainActivity.class);
        assertTrue(main.findViewById(R.id.gv_home_bar).isShown());
        // The first home screen also opens the guide mask, and a click on its content closes it.
        GuideMaskActivity guide = next(main, GuideMaskActivity.class);
        assertTrue(guide.findViewById(R.id.guide_my_order).isShown());
        ((android.view.ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(guide.isFinishing());

        main.findViewById(R.id.main_rb_finance).performClick();
        // Tab changes post work to the main looper, so the looper is idled before checking what is
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.iv_finance_tty).isShown());
        assertFalse(main.findViewById(R.id.gv_home_bar).isShown());
        main.findViewById(R.id.main_rb_convenience).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.lv_conve_list).isShown());

        // When logged out, the Mine tab starts LoginActivity with toAvtivityFlag longin_mine.
        main.findViewById(R.id.main_rb_mine).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("longin_mine", login.getStringExtra("toAvtivityFlag"));

        // The first back press leaves the home screen open, and the second one closes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Back is pressed and the activity torn down during the splash, so its timer must start
        // nothing.
        launch.get().onBackPressed();
        launch.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(launch.get()).getNextStartedActivity());
    }

    @Test
    public void requestTextIsClosedWhenAValueIsMissing() {
        LaunchActivity base = Robolectric.buildActivity(LaunchActivity.class).get();
        // Pairs are written in order until the first null value, which ends the text. Here c is
        // dropped after b is null, and a null first value gives {}.
        assertEquals("{\"a\":\"1\"}", base.getHttpString(new String[][] { { "a", "1" }, { "b", null }, { "c", "3" } }));
        assertEquals("{}", base.getHttpString(new String[][] { { "a", null }, { "b", "2" } }));
    }

    @Test
    public void reinstallShowsTheGuideAgain() {
        // The guide starts only from the first home screen; a later build starts nothing.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(GuideMaskActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());

        // The package-replaced broadcast makes the next home screen start the guide again.
        again.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity reinstalled = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(GuideMaskActivity.class.getName(),
                shadowOf(reinstalled).getNextStartedActivity().getComponent().getClassName());
    }
}
