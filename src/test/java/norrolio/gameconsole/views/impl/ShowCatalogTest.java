package norrolio.gameconsole.views.impl;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.publicsdk.DalrodexPublicActions;

import static norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the game opens the catalog with the games synced from the server: its three tabs, the
 * category carousel (also after a turn, and with the promoted category alone), a tile's flip and
 * badges, and taps that open the game page or launch the game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-port")
public class ShowCatalogTest {
    /**
     * The host package: resources are looked up in it and the sync broadcast is limited to it.
     */
    static final String HOST = "norrolio.Generic_Android.bighut_candy_maze";
    static final String PNK = "norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY";

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void catalogShowsTheSyncedGames() throws Exception {
        mHarness.startServer();
        // the server's catalog: six categories, no longer with the bundled Arcade, and Candy Maze
        // as a game of the console's own (an APK address, not a market listing)
        File data = mHarness.getServerDataDir();
        // A HashMap gives no fixed category order, so the order served to the server is
        // unspecified; the tab checks below compare sets and read the centre tab instead of
        // assuming one.
        Map<String, List<String>> categories = new HashMap<String, List<String>>();
        categories.put("Featured", Arrays.asList("Bubble Pop", "Candy Maze", "Jelly Jump"));
        categories.put("Puzzle", Arrays.asList("Candy Maze"));
        categories.put("Racing", Arrays.asList("Jelly Jump"));
        categories.put("Bubbles", Arrays.asList("Bubble Pop"));
        categories.put("Sweets", Arrays.asList("Candy Maze", "Bubble Pop"));
        categories.put("Jumping", Arrays.asList("Jelly Jump", "Candy Maze"));
        StringBuilder json = new StringBuilder("{\"d\":[");
        for (Map.Entry<String, List<String>> c : categories.entrySet()) {
            // "{\"d\":[" is 6 characters, so a comma goes before every category but the first.
            json.append(json.length() > 6 ? "," : "").append("{\"Name\":\"").append(c.getKey()).append("\",\"Apps\":[");
            for (int i = 0; i < c.getValue().size(); i++) {
                // App ids are "bighut_" plus the lower-cased name with spaces as underscores:
                // "Candy Maze" becomes "bighut_candy_maze".
                json.append(i > 0 ? "," : "").append("\"bighut_").append(c.getValue().get(i).toLowerCase().replace(' ', '_')).append('"');
            }
            json.append("]}");
        }
        write(new File(data, "categories.json"), json.append("]}").toString());
        for (File catalogFile : data.listFiles()) {
            if (catalogFile.getName().startsWith("catalog_")) {
                // Matches only this exact text, with AppUri right before Name and no spaces; any
                // other layout leaves Candy Maze a market game.
                write(catalogFile, read(catalogFile).replace("\"AppUri\":null,\"Name\":\"Candy Maze\"",
                        "\"AppUri\":\"file:///sdcard/candy_maze.apk\",\"Name\":\"Candy Maze\""));
            }
        }

        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);
        // the catalog sync runs (debug builds sync on this broadcast)
        app().sendBroadcast(new Intent("FORCE_SYNC").setPackage(HOST).putExtra("adapters", "Catalog"));
        final IAppRepository repo = MoDi.getInjector(app()).getInstance(IAppRepository.class);
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                try {
                    // Seven rows: the six served categories plus the bundled Arcade, which the
                    // sync does not remove.
                    return repo.getCategoriesCount() == 7; // Arcade's row stays
                } catch (Exception e) {
                    // A checked exception from the repository ends the wait as a failure instead
                    // of being retried.
                    throw new AssertionError(e);
                }
            }
        }, 30000);

        DalrodexPublicActions.showCatalog(game);
        ActivityController<Catalog> catalogController =
                Robolectric.buildActivity(Catalog.class, shadowOf(app()).getNextStartedActivity()).setup();
        final Catalog catalog = catalogController.get();
        final ViewGroup grid = (ViewGroup) view(catalog, "gridview");

        // promoted games, in the promoted category's order
        awaitTiles(grid, categories.get("Featured"));
        assertEquals(drawable(catalog, "logo_selected"), imageOf(catalog, "top_toolbar_playbox"));

        // my games: the installed ones
        view(catalog, "top_toolbar_my_games").performClick();
        awaitTiles(grid, Arrays.asList("Candy Maze"));
        assertEquals(drawable(catalog, "link_my_games_selected"), imageOf(catalog, "top_toolbar_my_games"));
        assertEquals(drawable(catalog, "logo_idle"), imageOf(catalog, "top_toolbar_playbox"));

        // categories: the carousel drops down; the grid shows the centre tab's category
        view(catalog, "top_toolbar_categories").performClick();
        assertEquals(View.VISIBLE, view(catalog, "categories_toolbar").getVisibility());
        assertEquals(drawable(catalog, "link_cats_selected"), imageOf(catalog, "top_toolbar_categories"));
        // its five tabs: each category with games but the promoted one, and not Arcade
        Set<String> shown = new HashSet<String>();
        // Tabs are numbered 1 to 5, and tab 3 is the centre whose category fills the grid.
        for (int i = 1; i <= 5; i++) {
            shown.add(text(catalog, "category_tab" + i + "_text"));
        }
        assertEquals(new HashSet<String>(Arrays.asList("Puzzle", "Racing", "Bubbles", "Sweets", "Jumping")), shown);
        String centre = text(catalog, "category_tab3_text");
        awaitTiles(grid, categories.get(centre));
        // a tap on the right of the bar turns the next category to the centre
        View tabs = view(catalog, "categories_tabs");
        // Only a down event, 5 px from the right edge and 5 px from the top, is sent; it lands on
        // the bar's right side.
        tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tabs.getWidth() - 5, 5, 0));
        String next = text(catalog, "category_tab4_text");
        assertNotEquals(centre, next);
        awaitTiles(grid, categories.get(next));

        // back to the promoted games; a swipe flips Jelly Jump's tile to its description
        view(catalog, "top_toolbar_playbox").performClick();
        awaitTiles(grid, categories.get("Featured"));
        // Child 2 is Jelly Jump, by the Featured order above.
        final ViewGroup jellyJump = (ViewGroup) grid.getChildAt(2);
        // The play button shows once the tile's thumbnail is in; the swipe is sent only after
        // that.
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return find(jellyJump, "PlayBtn").getVisibility() == View.VISIBLE;
            }
        }, 10000);
        View face = ((ViewGroup) jellyJump.getChildAt(0));
        // A 240 px rightward drag, from x 20 to 260 in 50 ms, all on one row, to flip the tile.
        long t = SystemClock.uptimeMillis();
        face.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        face.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 100, 0));
        face.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 220, 100, 0));
        face.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 260, 100, 0));
        assertEquals(View.VISIBLE, find(jellyJump, "game_catalog_flipped").getVisibility());
        assertEquals("Jelly Jump", ((TextView) find(jellyJump, "txtGameTitle")).getText().toString());
        assertEquals("Jump from jelly to jelly.", ((TextView) find(jellyJump, "txtGameDescription")).getText().toString());

        // a tap on a market game opens its game page
        tap(jellyJump);
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(GamePageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("norrolio.Generic_Android.bighut_jelly_jump", page.getStringExtra(PNK));
        // a tap on an installed game of the console's own launches it
        tap((ViewGroup) grid.getChildAt(1));
        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertEquals(SampleGameActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(HOST, launch.getStringExtra("game.launch.source"));

        // a locked game's tile shows the locked badge, not the play button, once its thumbnail is in
        Application jelly = repo.getByPackage("norrolio.Generic_Android.bighut_jelly_jump");
        // A tile built outside the grid; the thumbnail is set first because the locked badge and
        // play button show only once a thumbnail is in.
        GameCatalogView tile = new GameCatalogView(catalog, null, null);
        tile.setThumbnail(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        tile.setApp(AppPresentation.fromApplication(jelly, AppPresentation.Availability.Locked, jelly.getState()));
        assertEquals(View.VISIBLE, find(tile, "LockedBtn").getVisibility());
        assertEquals(View.INVISIBLE, find(tile, "PlayBtn").getVisibility());
        tile.setApp(AppPresentation.fromApplication(jelly, AppPresentation.Availability.Available, jelly.getState()));
        assertEquals(View.INVISIBLE, find(tile, "LockedBtn").getVisibility());
        assertEquals(View.VISIBLE, find(tile, "PlayBtn").getVisibility());

        // turned while the category bar is hidden: the bar opened afterwards names each category
        // once, and the grid shows the centre tab's category
        Configuration land = new Configuration(catalog.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        catalogController.configurationChange(land);
        view(catalog, "top_toolbar_categories").performClick();
        shown.clear();
        for (int i = 1; i <= 5; i++) {
            shown.add(text(catalog, "category_tab" + i + "_text"));
        }
        assertEquals(new HashSet<String>(Arrays.asList("Puzzle", "Racing", "Bubbles", "Sweets", "Jumping")), shown);
        awaitTiles((ViewGroup) view(catalog, "gridview"), categories.get(text(catalog, "category_tab3_text")));
        view(catalog, "top_toolbar_playbox").performClick();

        // the server now lists two categories beside the promoted one, while all seven rows stay:
        // the categories button shows the bar and the first of the two
        syncCategories(data, repo, "Bubbles", "{\"d\":[{\"Name\":\"Featured\","
                + "\"Apps\":[\"bighut_bubble_pop\",\"bighut_candy_maze\",\"bighut_jelly_jump\"]},"
                + "{\"Name\":\"Puzzle\",\"Apps\":[\"bighut_candy_maze\"]},{\"Name\":\"Racing\",\"Apps\":[\"bighut_jelly_jump\"]}]}");
        view(catalog, "top_toolbar_categories").performClick();
        assertEquals(View.VISIBLE, view(catalog, "categories_toolbar").getVisibility());
        // Which of Puzzle and Racing comes first depends on the stored order, so it is read back,
        // not assumed.
        List<String> stored = repo.getCategories();
        awaitTiles((ViewGroup) view(catalog, "gridview"),
                categories.get(stored.indexOf("Puzzle") < stored.indexOf("Racing") ? "Puzzle" : "Racing"));
        view(catalog, "top_toolbar_playbox").performClick();

        // the server now lists the promoted category alone: the categories button leaves the
        // promoted games showing
        syncCategories(data, repo, "Puzzle", "{\"d\":[{\"Name\":\"Featured\","
                + "\"Apps\":[\"bighut_bubble_pop\",\"bighut_candy_maze\",\"bighut_jelly_jump\"]}]}");
        view(catalog, "top_toolbar_categories").performClick();
        assertEquals(View.INVISIBLE, view(catalog, "categories_toolbar").getVisibility());
        awaitTiles((ViewGroup) view(catalog, "gridview"), categories.get("Featured"));
    }

    /** Serves these categories, runs the catalog sync and waits until the dropped one has no games. */
    private void syncCategories(File data, final IAppRepository repo, final String dropped, String json) throws Exception {
        // The dropped category having no games is the sign the new categories were applied; its
        // row stays.
        write(new File(data, "categories.json"), json);
        app().sendBroadcast(new Intent("FORCE_SYNC").setPackage(HOST).putExtra("adapters", "Catalog"));
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return repo.getByCategory(dropped).isEmpty();
            }
        }, 30000);
    }

    private void tap(ViewGroup tile) {
        View face = tile.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        face.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        face.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 50, 0));
        mHarness.runPending();
    }

    private void awaitTiles(ViewGroup grid, List<String> names) {
        awaitTiles(mHarness, grid, names);
    }

    /** Waits until the grid shows these games' tiles, in this order. */
    static void awaitTiles(SampleGameHarness harness, final ViewGroup grid, final List<String> names) {
        try {
            harness.runUntil(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return tileTitles(grid).equals(names);
                }
            }, 30000);
        } catch (AssertionError e) {
            assertEquals(names, tileTitles(grid));
        }
    }

    private static List<String> tileTitles(ViewGroup grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) find(grid.getChildAt(i), "txtGameTitle")).getText().toString());
        }
        return titles;
    }

    /** Picks an item by its title from the context menu on screen; returns the menu's titles. */
    static List<String> pickFromMenu(String title) {
        // The menu must be the latest alert dialog on screen.
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        // Fails with a clear message when the title is absent, instead of clicking item -1.
        assertNotEquals(-1, items.indexOf(title));
        shadowOf(menu).clickOnItem(items.indexOf(title));
        return items;
    }

    static View find(View root, String id) {
        // Ids are resolved in the host package, for views of the catalog and of the tiles alike.
        return root.findViewById(root.getResources().getIdentifier(id, "id", HOST));
    }

    static View view(Catalog catalog, String id) {
        return find(catalog.getWindow().getDecorView(), id);
    }

    static String text(Catalog catalog, String id) {
        return ((TextView) view(catalog, id)).getText().toString();
    }

    private static int imageOf(Catalog catalog, String id) {
        // Compares the drawable's resource id, so a tab's state is checked by which image was set
        // on it.
        return shadowOf(((ImageView) view(catalog, id)).getDrawable()).getCreatedFromResId();
    }

    private static int drawable(Catalog catalog, String name) {
        return catalog.getResources().getIdentifier(name, "drawable", HOST);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
