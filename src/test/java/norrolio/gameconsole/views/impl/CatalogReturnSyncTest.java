/*
 * Robolectric test of the catalog's personal bar and of the sync that runs when the player returns
 * to the catalog. The test deposits 25 coins before the catalog opens and checks the bar's coins,
 * XP and rank. It then touches the bar twice to open and close the mission drawer. Finally it
 * stops the catalog, deposits 20 more coins, and restarts it through the kept controller. It
 * expects a progress dialog during the sync, the bar showing 45 at once, and the server's
 * users.json holding 45 coins once the dialog closes.
 */
package norrolio.gameconsole.views.impl;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.publicsdk.DalrodexPublicActions;

import static norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness.app;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.text;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalog's personal bar shows the player's coins, XP and rank, and hands its touch to the
 * mission drawer; coming back to the catalog runs the user-data sync behind a progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogReturnSyncTest {

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void personalBarAndSyncOnReturn() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);
        // The deposit comes before the catalog opens, so the bar's first coin value, 25, comes
        // from it.
        DalrodexPublicActions.depositCoins(25);

        DalrodexPublicActions.showCatalog(game);
        // The controller is kept so the same catalog can later be paused, stopped and restarted
        // instead of built anew.
        ActivityController<Catalog> controller = Robolectric.buildActivity(Catalog.class, shadowOf(app()).getNextStartedActivity()).setup();
        final Catalog catalog = controller.get();
        // The bar's values are filled in by queued work, so that work runs before they are read.
        mHarness.runPending();
        assertEquals("25", text(catalog, "pb_coinsValueTextView"));
        assertEquals("100", text(catalog, "pb_xpValueTextView"));
        assertEquals("1", text(catalog, "pb_rankTextView"));

        // a touch on the bar opens the mission drawer, the next one closes it
        touchBar(catalog);
        assertTrue(view(catalog, "mission_wall").isShown());
        touchBar(catalog);
        assertFalse(view(catalog, "mission_wall").isShown());

        // the player leaves for the game, earns coins there and comes back
        controller.pause().stop();
        // The deposit happens while the catalog is stopped, making 25 + 20 = 45 coins expected on
        // return.
        DalrodexPublicActions.depositCoins(20);
        // The restart, start, resume path is what the test relies on to trigger the sync and show
        // its progress dialog.
        controller.restart().start().resume();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Syncing", shadowOf((ProgressDialog) progress).getTitle().toString());
        assertEquals("Updating your coins and XP…", shadowOf((ProgressDialog) progress).getMessage().toString());
        // The bar already shows 45 while the sync is still running.
        assertEquals("45", text(catalog, "pb_coinsValueTextView"));
        // The sync talks to the harness's server, so this waits up to 30000 ms for its dialog to
        // close.
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !progress.isShowing();
            }
        }, 30000);
        JSONObject users = new JSONObject(new String(Files.readAllBytes(
                new File(mHarness.getServerDataDir(), "users.json").toPath()), StandardCharsets.UTF_8));
        // The first key's object in users.json is read as the player's record, and its coins must
        // now match the local total.
        assertEquals(45, users.getJSONObject(users.keys().next()).getInt("coins"));
        // Still 45 after the sync, so the sync's result did not bring back the older balance of
        // 25.
        assertEquals("45", text(catalog, "pb_coinsValueTextView"));
    }

    /**
     * Only a down event is sent; the bar reacts to it alone. The helper then waits up to 5000 ms
     * for the drawer's animation to stop, so isShown reflects its final state.
     */
    private void touchBar(Catalog catalog) {
        view(catalog, "PersonalBarContainer").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !((android.widget.SlidingDrawer) view(catalog, "mission_wall_drawer")).isMoving();
            }
        }, 5000);
        mHarness.runPending();
    }
}
