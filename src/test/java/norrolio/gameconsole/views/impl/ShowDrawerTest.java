/*
 * Drives the sample game through the SDK call that opens the catalog with its mission drawer, then
 * checks the drawer's rows under each sort order and what a tap on a row starts. The harness runs
 * a local server and the game, and a forced catalog sync fills the mission repository. The catalog
 * activity is then built from the intent the SDK started. Rows are read by resource name through
 * helpers shared with ShowCatalogTest, and each wait goes through the harness's runUntil with a
 * time limit.
 */
package norrolio.gameconsole.views.impl;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.publicsdk.DalrodexPublicActions;

import static norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness.app;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.HOST;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.find;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.pickFromMenu;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.text;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the game opens the catalog with the mission drawer open; its four sort orders and a tap
 * on a mission, which launches an installed game or shows a remote one in the market.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-port")
public class ShowDrawerTest {

    /**
     * One harness per test instance; stopServer shuts its server down after each test.
     */
    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void drawerShowsAndSortsTheMissions() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);
        // the server's catalog and missions (a newer mission for Bubble Pop among them)
        app().sendBroadcast(new Intent("FORCE_SYNC").setPackage(HOST).putExtra("adapters", "Catalog"));
        // The poll reads the repository the app's injector hands out, so it sees what the forced
        // sync writes. Any exception from getAll fails the test at once rather than being retried.
        final IMissionRepository missions = MoDi.getInjector(app()).getInstance(IMissionRepository.class);
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                try {
                    return missions.getAll().size() == 4;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, 30000);
        // The badge is unlocked before the drawer opens, so the catalog is built with that mission
        // already unlocked.
        DalrodexPublicActions.unlockBadge(SampleGameActivity.SAMPLE_BADGE_ID);

        DalrodexPublicActions.showDrawer(game);
        // showDrawer only starts an activity and Robolectric does not run it, so the test builds
        // Catalog itself from the next started intent and takes it through setup.
        final Catalog catalog = Robolectric.buildActivity(Catalog.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        final GridView rows = (GridView) view(catalog, "MissionWallListView");
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // Waits until the drawer is shown and the grid has created a child view for all
                // four missions, since the checks below index children directly.
                return view(catalog, "mission_wall").isShown() && rows.getChildCount() == 4;
            }
        }, 10000);
        // The handle's image must be the host package's opened-state drawable, so the drawer
        // starts opened, not collapsed.
        assertEquals(catalog.getResources().getIdentifier("handle_up_opened", "drawable", HOST),
                shadowOf(((android.widget.ImageView) view(catalog, "mission_wall_drawer_handle")).getDrawable()).getCreatedFromResId());
        assertEquals("Featured", text(catalog, "SortOptionTextView"));
        // Featured is the starting order; here all four names are given, so the whole order is
        // checked.
        awaitRows(rows, "Pop Star", "First Bounce", "Sugar Rush", "Sweet Start");
        // Under Featured, row 2 is Sugar Rush and row 0 is Pop Star, so one row belongs to the
        // local Candy Maze game and one to the remote Bubble Pop.
        assertEquals("Play Candy Maze and Finish ten levels of Candy Maze.", rowText(rows, 2, "MissionDescriptionTextView"));
        assertEquals("Install Bubble Pop and Pop your first bubble in Bubble Pop.", rowText(rows, 0, "MissionDescriptionTextView"));
        assertEquals("150", rowText(rows, 2, "MissionWallXpValue"));
        // The coin value is the base reward with the player's bonus percentage in brackets.
        assertEquals("30 (+5%)", rowText(rows, 2, "MissionWallCoinValue"));

        // Each sortBy names only as many leading rows as that order fixes; Completed names all
        // four.
        sortBy(catalog, rows, "Newest", "Pop Star");
        sortBy(catalog, rows, "Most rewarding", "Sugar Rush", "Pop Star");
        sortBy(catalog, rows, "Completed", "Sweet Start", "Pop Star", "First Bounce", "Sugar Rush");
        // After the Completed sort, the first row's completed marker is visible and the second
        // row's is gone.
        assertEquals(View.VISIBLE, find(rows.getChildAt(0), "mw_completed_imageView").getVisibility());
        assertEquals(View.GONE, find(rows.getChildAt(1), "mw_completed_imageView").getVisibility());
        sortBy(catalog, rows, "Featured", "Pop Star", "First Bounce", "Sugar Rush", "Sweet Start");

        // a mission of the installed game launches it; one of a remote game shows it in the market
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // what the catalog started before (the award dialog for the unlocked badge)
        }
        // Row 2 is the installed Candy Maze game's mission, so its click must start the game's
        // activity. runPending lets queued main-looper work run before the started intent is read.
        rows.performItemClick(rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
        mHarness.runPending();
        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertEquals(SampleGameActivity.class.getName(), launch.getComponent().getClassName());
        // Row 0 is Bubble Pop's mission, a game that is not installed, so the click must open its
        // market page.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        mHarness.runPending();
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=norrolio.Generic_Android.bighut_bubble_pop", market.getDataString());
    }

    /** Opens the sort bar's menu, picks an order by its title and awaits the first rows. */
    private void sortBy(Catalog catalog, GridView rows, String order, String... firstRows) {
        // The sort bar's click opens the menu. pickFromMenu picks the given title and returns the
        // menu's item titles, which must be the four orders in this order.
        view(catalog, "mission_wall_sort_bar").performClick();
        mHarness.runPending();
        assertEquals(Arrays.asList("Featured", "Newest", "Most rewarding", "Completed"), pickFromMenu(order));
        mHarness.runPending();
        assertEquals(order, text(catalog, "SortOptionTextView"));
        awaitRows(rows, firstRows);
    }

    private void awaitRows(final GridView rows, String... expected) {
        // Only a prefix is compared, because the grid may hold more rows than names given.
        final List<String> names = Arrays.asList(expected);
        try {
            mHarness.runUntil(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    List<String> shown = titles(rows);
                    return shown.size() >= names.size() && shown.subList(0, names.size()).equals(names);
                }
            }, 10000);
        } catch (AssertionError e) {
            // On a timeout, the check is repeated as a plain equals on all titles, so the failure
            // message shows the rows actually on screen.
            assertEquals(names, titles(rows));
        }
    }

    /**
     * Reads the title of every child view the grid has created, in child order.
     */
    private static List<String> titles(GridView rows) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(rowText(rows, i, "MissionTitleTextView"));
        }
        return titles;
    }

    private static String rowText(GridView rows, int row, String id) {
        return ((TextView) find(rows.getChildAt(row), id)).getText().toString();
    }
}
