package norrolio.gameconsole.views.impl;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.publicsdk.DalrodexPublicActions;

import static norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness.app;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.pickFromMenu;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.text;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sample game is a debug build: a long press on the catalog's logo opens the debug menu,
 * whose items refresh the catalog from the server, unlock a badge, show an award dialog or the
 * go-to menu and crash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-port")
public class CatalogDebugMenuTest {

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void debugMenuItemsWork() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);
        DalrodexPublicActions.showCatalog(game);
        // The catalog is built from the intent that showCatalog started, so it receives the same
        // extras.
        ActivityController<Catalog> controller = Robolectric.buildActivity(Catalog.class, shadowOf(app()).getNextStartedActivity()).setup();
        final Catalog catalog = controller.get();
        final ViewGroup grid = (ViewGroup) view(catalog, "gridview");
        // Before the refresh, only the two local games are listed.
        awaitTiles(grid, "Candy Maze", "Jelly Jump");

        // Refresh: the catalog syncs from the server and shows its games
        assertEquals(Arrays.asList("Refresh catalog", "Award dialog", "Award dialog with level up", "Crash",
                "GoTo menu", "GoTo menu (mini)", "Unlock a badge"), debugMenu(catalog, "Refresh catalog"));
        assertEquals("Refreshing the catalog…", ShadowToast.getTextOfLatestToast());
        // Bubble Pop comes from the server, so its tile shows that the refresh really synced.
        awaitTiles(grid, "Bubble Pop", "Candy Maze", "Jelly Jump");

        // Unlock a badge: the first open mission is completed in the background; back on the
        // catalog, its XP shows in the personal bar and its award dialog opens
        assertEquals("100", text(catalog, "pb_xpValueTextView"));
        debugMenu(catalog, "Unlock a badge");
        assertEquals("Unlocking mission Sweet Start badge = candy_maze_first_level", ShadowToast.getTextOfLatestToast());
        final IMissionRepository missions = MoDi.getInjector(app()).getInstance(IMissionRepository.class);
        // The mission is completed in the background, so the test polls until the repository shows
        // it.
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                try {
                    return missions.getAll().get(0).isCompleted();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, 10000);
        // The award dialog opens only when the catalog comes back, which the pause and resume
        // stand in for.
        controller.pause().resume();
        awaitAwardDialog(catalog);
        // 150 XP is the threshold of rank 2, so the personal bar must show both the new XP and the
        // new rank.
        assertEquals("150", text(catalog, "pb_xpValueTextView"));
        assertEquals("2", text(catalog, "pb_rankTextView"));

        debugMenu(catalog, "Award dialog");
        awaitAwardDialog(catalog);

        // the catalog of a game that the catalog does not list: the go-to menu's "more missions"
        // has no game page to open, and the catalog stays
        DalrodexPublicActions.showCatalog(game);
        // The package name given here is not in the catalog, so "more missions" has no game page
        // to open.
        Catalog other = Robolectric.buildActivity(Catalog.class, shadowOf(app()).getNextStartedActivity()
                .putExtra(ShowCatalogTest.PNK, "norrolio.Generic_Android.bighut_unlisted")).setup().get();
        debugMenu(other, "GoTo menu");
        ShadowActivity.IntentForResult menu = shadowOf(other).getNextStartedActivityForResult();
        assertEquals("GoToMenu", menu.intent.getStringExtra("DialogType"));
        // Activities already started are drained, so the null check below sees only what the
        // menu's answer starts.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // what was started before the menu's answer
        }
        shadowOf(other).receiveResult(menu.intent, 57600, new Intent());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(other.isFinishing());

        try {
            // The item's exception escapes synchronously through runPending, inside debugMenu.
            debugMenu(catalog, "Crash");
            fail("no crash");
        } catch (RuntimeException e) {
            assertEquals("Simulating Exception", e.getMessage());
        }
    }

    private List<String> debugMenu(Catalog catalog, String item) {
        // The first runPending lets the menu appear. The second runs the chosen item's action.
        view(catalog, "top_toolbar_playbox").performLongClick();
        mHarness.runPending();
        List<String> items = pickFromMenu(item);
        mHarness.runPending();
        return items;
    }

    private void awaitAwardDialog(final Catalog catalog) {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // skips what was started before (the catalog itself)
                started[0] = shadowOf(catalog).getNextStartedActivityForResult();
                // Anything else started, such as the go-to menu, is passed over until the award
                // dialog appears.
                return started[0] != null && started[0].intent.getComponent().getClassName().equals(GameDialogActivity.class.getName());
            }
        }, 10000);
        assertEquals("AwardDialog", started[0].intent.getStringExtra("DialogType"));
    }

    private void awaitTiles(ViewGroup grid, String... names) {
        ShowCatalogTest.awaitTiles(mHarness, grid, Arrays.asList(names));
    }
}
