package norrolio.common.analytics;

import android.content.Intent;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.utils.FilePref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 15: the SDK's page views and the analytics manager's events reach the tracker; the install
 * referrer broadcast is stored, given to the tracker and reported.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndReferrerTest {

    /**
     * The referrer is expected unchanged in the stored pref, in the tracker and at the end of the
     * reported page view.
     */
    private static final String REFERRER = "utm_source=candy_ads&utm_campaign=spring";

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void pageViewsEventsAndReferrerReachTheTracker() throws Exception {
        mHarness.startServer();
        final SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);
        // the first sync's outcome is reported as a page view
        mHarness.runUntil(() -> hasPageView("bighut_candy_maze/PS2/Sync/Preroll/"), 30000);

        // the game unlocks a badge: the analytics manager reports the completed mission
        game.findViewById(game.getResources().getIdentifier("sample_badge", "id", game.getPackageName())).performClick();
        // The page view path ends with the game's package and the badge id.
        mHarness.runUntil(() -> hasPageView("bighut_candy_maze/PS2/Missions/MissionCompleted/bighut_candy_maze/"
                + SampleGameActivity.SAMPLE_BADGE_ID), 20000);

        // Play's install referrer arrives
        SampleGameHarness.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", REFERRER));
        // Lets the receiver handle the broadcast before the checks below.
        mHarness.runPending();
        // The receiver's copy is kept in the "installation" file pref under
        // MARKET_REFERRER_PREF_KEY.
        assertEquals(REFERRER, new FilePref(SampleGameHarness.app(), "installation")
                .getString(MarketReferrerReceiver.MARKET_REFERRER_PREF_KEY, null));
        assertEquals(REFERRER, GoogleAnalyticsTracker.getInstance().getReferrer());
        assertTrue(hasPageView("game_bighut_candy_maze/Install_Referrer_Intent/" + REFERRER));
    }

    /**
     * This is a prefix match, so whatever follows the expected path does not matter. It scans
     * every page view the tracker recorded.
     */
    private static boolean hasPageView(String prefix) {
        for (String view : GoogleAnalyticsTracker.getInstance().getPageViews()) {
            if (view.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
