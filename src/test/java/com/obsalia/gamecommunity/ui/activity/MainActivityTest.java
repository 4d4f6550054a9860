/*
 * Robolectric test of the main screen: at setup it starts the splash screen for result, taps
 * switch among four tab fragments, and a splash result naming a default tab selects that tab.
 * visibleTab checks that exactly one tab fragment is shown, and click spaces taps apart.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.fragment.FollowFragment;
import com.obsalia.gamecommunity.ui.fragment.GuildFragment;
import com.obsalia.gamecommunity.ui.fragment.StrategyFragment;
import com.obsalia.gamecommunity.ui.fragment.UserFragment;

import com.obsalia.gamecommunity.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        BackendServer.start();
    }

    /**
     * Counts only the four tab fragment types that are not hidden, ignoring other fragments; zero
     * or two visible tabs fail the assert.
     */
    private static Fragment visibleTab(MainActivity activity) {
        Fragment shown = null;
        int count = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            boolean tab = fragment instanceof StrategyFragment || fragment instanceof FollowFragment
                    || fragment instanceof GuildFragment || fragment instanceof UserFragment;
            if (tab && !fragment.isHidden()) {
                shown = fragment;
                count++;
            }
        }
        assertEquals(1, count);
        return shown;
    }

    /** Taps as a user would: xUtils drops a tap that comes within 300 ms of the last one. */
    private static void click(MainActivity activity, int id) throws InterruptedException {
        // 350 ms is above the 300 ms window, so the tap is not dropped.
        Thread.sleep(350);
        activity.findViewById(id).performClick();
    }

    @Test
    public void startsSplashForResultAndSwitchesTabs() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult splash = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), splash.intent.getComponent().getClassName());

        assertTrue(visibleTab(activity) instanceof StrategyFragment);

        click(activity, R.id.tabFollowRl);
        assertTrue(visibleTab(activity) instanceof FollowFragment);
        assertTrue(activity.findViewById(R.id.tabFollowRl).isSelected());
        assertFalse(activity.findViewById(R.id.tabStrategyRl).isSelected());
        click(activity, R.id.tabGuildRl);
        assertTrue(visibleTab(activity) instanceof GuildFragment);
        click(activity, R.id.tabUserRl);
        assertTrue(visibleTab(activity) instanceof UserFragment);

        // Even with the user tab shown, a splash result whose defaultTab extra is "1" switches to
        // the follow tab.
        shadowOf(activity).receiveResult(splash.intent, Activity.RESULT_OK,
                new Intent().putExtra("defaultTab", "1"));
        assertTrue(visibleTab(activity) instanceof FollowFragment);
    }
}
