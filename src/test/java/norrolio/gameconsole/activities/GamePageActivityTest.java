/*
 * Opens the game page from the sample game and checks what it shows and where each part leads,
 * then opens a second page for a catalog game that is not installed. Each page activity is built
 * by hand from its intent, and the mission wall is awaited because its items arrive after setup.
 * The action button's background colour, read from the drawable the button currently shows, tells
 * the installed case from the install case.
 */
package norrolio.gameconsole.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.gameconsole.views.impl.Catalog;

import static norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the game's page opened from the game (showGamePage), what it shows and what its parts do. */
@RunWith(RobolectricTestRunner.class)
public class GamePageActivityTest {

    /**
     * Expected fill colours of the action button for an installed game and for one still to be
     * installed, compared as whole ARGB ints.
     */
    private static final int PLAY_COLOR = 0xFF2E9E3E;
    private static final int INSTALL_COLOR = 0xFFE08A1E;

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void gamePageShowsTheGameAndEachPartActs() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);

        game.findViewById(id("sample_game_page")).performClick();
        Intent pageIntent = shadowOf(app()).getNextStartedActivity();
        assertEquals(GamePageActivity.class.getName(), pageIntent.getComponent().getClassName());
        final GamePageActivity page = Robolectric.buildActivity(GamePageActivity.class, pageIntent).setup().get();
        final GridView wall = (GridView) page.findViewById(id("MissionWallListView"));
        // The wall fills after setup returns; waiting for both missions keeps the later assertions
        // from reading an empty adapter.
        mHarness.runUntil(() -> wall.getAdapter().getCount() == 2, 20000);

        assertEquals("Candy Maze", text(page, "game_page_game_title"));
        assertEquals("Find your way through the candy maze.", text(page, "game_page_game_description"));
        assertTrue(((ImageView) page.findViewById(id("game_page_image"))).getDrawable() instanceof BitmapDrawable);
        assertEquals(PLAY_COLOR, actionColor(page));
        // Sugar Rush is expected at position 0 and Sweet Start at 1, so the order is part of what
        // is checked.
        assertEquals("Sugar Rush", missionTitle(wall, 0));
        assertEquals("Sweet Start", missionTitle(wall, 1));
        assertEquals("100", text(page, "pb_xpValueTextView"));
        assertEquals("1", text(page, "pb_rankTextView"));

        // "all games" and the logo open the catalog
        page.findViewById(id("all_games_button")).performClick();
        assertEquals(Catalog.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(id("logo")).performClick();
        assertEquals(Catalog.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // a mission of this game plays it: the page closes back to the game
        assertFalse(page.isFinishing());
        // Position 0 is Sugar Rush, a mission of this game, so the click closes the page back to
        // the game.
        wall.performItemClick(null, 0, 0);
        assertTrue(page.isFinishing());
        // so does the action button, on a fresh page
        Activity again = Robolectric.buildActivity(GamePageActivity.class, pageIntent).setup().get();
        again.findViewById(id("game_page_action")).performClick();
        assertTrue(again.isFinishing());

        // the page of a game that is not installed (as the catalog opens it) offers to install it
        Intent other = new Intent(app(), GamePageActivity.class).putExtra(
                "norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY", "norrolio.Generic_Android.bighut_jelly_jump");
        // The extra names the Jelly Jump package, which is not installed, so the page shows that
        // catalog game with the install colour.
        GamePageActivity jelly = Robolectric.buildActivity(GamePageActivity.class, other).setup().get();
        assertEquals("Jelly Jump", text(jelly, "game_page_game_title"));
        assertEquals(INSTALL_COLOR, actionColor(jelly));
        jelly.findViewById(id("game_page_action")).performClick();
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=norrolio.Generic_Android.bighut_jelly_jump", market.getDataString());
        // Unlike the installed case, sending the player to the store leaves the page open.
        assertFalse(jelly.isFinishing());
    }

    private static int id(String name) {
        return app().getResources().getIdentifier(name, "id", app().getPackageName());
    }

    private static String text(Activity activity, String idName) {
        return ((TextView) activity.findViewById(id(idName))).getText().toString();
    }

    private static int actionColor(Activity activity) {
        // getCurrent picks the drawable for the button's present state, which the test expects to
        // be a GradientDrawable; the default of its colour state list is the fill compared above.
        GradientDrawable shape = (GradientDrawable) activity.findViewById(id("game_page_action")).getBackground().getCurrent();
        return shape.getColor().getDefaultColor();
    }

    private static String missionTitle(GridView wall, int position) {
        // Asks the adapter for a fresh item view, so the title can be read without the grid having
        // laid out its children.
        View item = wall.getAdapter().getView(position, null, wall);
        return ((TextView) item.findViewById(id("MissionTitleTextView"))).getText().toString();
    }
}
