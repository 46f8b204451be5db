package norrolio.gameconsole.views.impl;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.DalrodexSdk;
import norrolio.publicsdk.DalrodexPublicActions;

import static norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: DalrodexSdk.showOverlay over the game shows the award overlay, one at a time, for each
 * award not yet shown; its close button and Back go back to the game, its action button opens the
 * catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayManagerImplTest {

    private final SampleGameHarness mHarness = new SampleGameHarness();

    /**
     * Counts the resume callback's runs; each overlay that closes should add exactly one.
     */
    private final AtomicInteger mResumed = new AtomicInteger();
    private final Runnable mOnResume = mResumed::incrementAndGet;

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void overlayShowsNewAwardsAndClosesBackToTheGame() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);
        // The game's first content child is the container; an open overlay is added as its second
        // child, so the child count tells whether one is showing.
        ViewGroup container = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);

        // nothing new: no overlay
        assertFalse(DalrodexSdk.showOverlay(game, mOnResume, 1));
        assertEquals(1, container.getChildCount());

        // the first badge completes a mission and levels up: the level-up overlay, counting both
        unlock(SampleGameActivity.SAMPLE_BADGE_ID);
        assertTrue(DalrodexSdk.showOverlay(game, mOnResume, 1));
        assertEquals(2, container.getChildCount());
        View overlay = container.getChildAt(1);
        assertEquals("Level up!", text(overlay, "overlay_title"));
        assertEquals(View.VISIBLE, overlay.findViewById(id("overlay_level_counter")).getVisibility());
        assertEquals("1", text(overlay, "overlay_notification_counterText"));
        // A second call while one overlay is open is turned down.
        assertFalse("one overlay at a time", DalrodexSdk.showOverlay(game, mOnResume, 1));

        // the game's activity is created again (as when turned): the open overlay moves over it
        game = mHarness.launchGame().get();
        ViewGroup again = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, again.getChildCount());
        assertEquals(overlay, again.getChildAt(1));

        overlay.findViewById(id("close_btn")).performClick();
        // The overlay's removal is not immediate, so the test waits for it.
        mHarness.runUntil(() -> again.getChildCount() == 1, 5000);
        assertEquals(1, mResumed.get());
        // the mission, recorded with the level up, has its own overlay next; Back closes it
        assertTrue(DalrodexSdk.showOverlay(game, mOnResume, 1));
        View missionOverlay = again.getChildAt(1);
        assertEquals("Mission completed!", text(missionOverlay, "overlay_title"));
        assertEquals("1", text(missionOverlay, "overlay_notification_counterText"));
        // Focus is given by posted work, so it is run before hasFocus is checked.
        mHarness.runPending();
        assertTrue(missionOverlay.hasFocus());
        // Back is sent as a down and an up, as a key press would be.
        missionOverlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        missionOverlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        mHarness.runUntil(() -> again.getChildCount() == 1, 5000);
        assertEquals(2, mResumed.get());
        // Both awards from the first badge have now been shown, so nothing is left to show.
        assertFalse("the same awards are not shown twice", DalrodexSdk.showOverlay(game, mOnResume, 1));

        // the next badge: its overlay's action button opens the catalog, and the game resumes
        unlock("candy_maze_ten_levels");
        assertTrue(DalrodexSdk.showOverlay(game, mOnResume, 1));
        again.getChildAt(1).findViewById(id("lup_ok")).performClick();
        Intent catalog = shadowOf(app()).getNextStartedActivity();
        assertEquals(Catalog.class.getName(), catalog.getComponent().getClassName());
        assertEquals("launchEvent_overlay",
                catalog.getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY"));
        // The action button also closes the overlay, so the game resumes a third time.
        mHarness.runUntil(() -> again.getChildCount() == 1, 5000);
        assertEquals(3, mResumed.get());
    }

    private void unlock(String badge) {
        DalrodexPublicActions.unlockBadge(badge);
        mHarness.awaitBadgeUnlocks();
    }

    /**
     * Ids are resolved by name in the app's own package.
     */
    private static int id(String name) {
        return app().getResources().getIdentifier(name, "id", app().getPackageName());
    }

    private static String text(View root, String idName) {
        return ((TextView) root.findViewById(id(idName))).getText().toString();
    }
}
