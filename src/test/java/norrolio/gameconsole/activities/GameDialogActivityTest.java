/*
 * Plays the award flow end to end against the sample game and the harness's local server, building
 * each activity by hand from the intents the app starts. Round one unlocks a badge, opens the game
 * page and walks its dialog chain: mission, level up, the first-time tutorial and the go-to menu,
 * whose result is fed back to the page to open the catalog. Round two unlocks a second badge while
 * the catalog is shown and resumes it to get the next chain, which adds a rate prompt and skips
 * the tutorial. Last, the go-to menu is opened alone to check its remaining buttons and Back.
 */
package norrolio.gameconsole.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.publicsdk.DalrodexPublicActions;

import static norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: awards earned in the game are shown when the game page or the catalog resumes, one dialog
 * each, then the tutorial (first time only) and the go-to menu, whose buttons navigate by their
 * result codes.
 */
@RunWith(RobolectricTestRunner.class)
public class GameDialogActivityTest {

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void awardDialogsTutorialAndGoToMenu() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);

        // round 1: the first badge completes "Sweet Start" (50 XP) and lifts the player to level 2
        game.findViewById(id("sample_badge")).performClick();
        // Waits until the unlock is done so the game page, opened next, has the award to show.
        mHarness.awaitBadgeUnlocks();
        game.findViewById(id("sample_game_page")).performClick();
        // The page is built from the intent the game just started, so it gets the extras a real
        // start would give it.
        GamePageActivity page = Robolectric.buildActivity(GamePageActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // The dialog start may come after the page's setup returns, so the test waits for it
        // instead of reading the next intent at once.
        Intent dialogIntent = awaitStarted(GameDialogActivity.class);
        Activity dialog = Robolectric.buildActivity(GameDialogActivity.class, dialogIntent).setup().get();

        assertEquals("Mission completed!", text(dialog, "title_text"));
        assertEquals("Sweet Start", text(dialog, "mission_title_text"));
        assertEquals("You finished the first level!", text(dialog, "mission_desc_text"));
        assertEquals("50", text(dialog, "mission_xp_text"));
        assertEquals("10 +1 bonus (level +5%)", text(dialog, "mission_coins_text"));
        // Next keeps the same dialog activity and switches it to the level-up content, so the
        // following reads use the same dialog object.
        click(dialog, "next_button");
        assertEquals("Level up!", text(dialog, "title_text"));
        assertEquals("Level 2", text(dialog, "level_up_title_text"));
        assertEquals("New rank: Apprentice", text(dialog, "level_up_desc_text"));
        assertEquals("+5% coins for every mission", text(dialog, "level_up_coins_bonus_text"));
        click(dialog, "next_button");

        // first time: the tutorial's three slides, each tapped, then the go-to menu
        View tutorial = dialog.findViewById(id("gt_award_flipper"));
        assertNotNull(tutorial);
        // While the tutorial is up, the go-to menu's buttons are not in the layout.
        assertNull(dialog.findViewById(id("goto_menu_button_more_games")));
        for (int i = 0; i < 3; i++) {
            // Each tap goes to the tutorial's top layout; after the third the flipper is gone from
            // the dialog.
            tap(tutorial);
        }
        assertNull(dialog.findViewById(id("gt_award_flipper")));
        click(dialog, "goto_menu_button_more_missions_other_games");
        assertResult(dialog, 57601);
        // Hands the dialog's result to the page as if the dialog had returned, which makes the
        // page start the catalog with the mission wall flag.
        shadowOf(page).receiveResult(dialogIntent, 57601, shadowOf(dialog).getResultIntent());
        Intent wall = shadowOf(app()).getNextStartedActivity();
        assertEquals(Catalog.class.getName(), wall.getComponent().getClassName());
        assertTrue(wall.getBooleanExtra("openMissionWall", false));

        // round 2, in that catalog: the second badge reaches level 3, which also asks to rate the game
        ActivityController<Catalog> catalogController = Robolectric.buildActivity(Catalog.class, wall).setup();
        // Unlocked through the public API rather than the game's button, while the catalog is the
        // screen on top.
        DalrodexPublicActions.unlockBadge("candy_maze_ten_levels");
        mHarness.awaitBadgeUnlocks();
        // Pausing and resuming the catalog is what prompts it to show the new awards.
        catalogController.pause().resume();
        dialogIntent = awaitStarted(GameDialogActivity.class);
        dialog = Robolectric.buildActivity(GameDialogActivity.class, dialogIntent).setup().get();
        assertEquals("Sugar Rush", text(dialog, "mission_title_text"));
        click(dialog, "next_button");
        assertEquals("Level 3", text(dialog, "level_up_title_text"));
        click(dialog, "next_button");
        // Reaching level 3 adds a rate prompt; its OK opens the store page for this app's own
        // package.
        click(dialog, "redirect_ok_button");
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(app()).getNextStartedActivity().getDataString());
        // no tutorial the second time: the menu comes at once
        assertNull(dialog.findViewById(id("gt_award_flipper")));
        click(dialog, "goto_menu_button_back_to_game");
        assertResult(dialog, 57346);
        // As with the page, the catalog receives the result, and this time it starts the game
        // activity.
        shadowOf(catalogController.get()).receiveResult(dialogIntent, 57346, shadowOf(dialog).getResultIntent());
        assertEquals(SampleGameActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // the go-to menu on its own (as the catalog opens it): its other two buttons
        assertResult(goToMenuClick("goto_menu_button_more_games"), 57347);
        assertResult(goToMenuClick("goto_menu_button_more_missions"), 57600);
        // Back leaves the menu with no choice
        Activity menu = goToMenuClick(null);
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertResult(menu, Activity.RESULT_CANCELED);
    }

    private Intent awaitStarted(Class<?> cls) {
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity after
        // the wait still returns it.
        mHarness.runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 20000);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Activity goToMenuClick(String button) {
        // Builds the menu as the catalog opens it, with the GoToMenu dialog type and AfterTutorial
        // set, and click then expects its buttons right after setup.
        Intent intent = new Intent(app(), GameDialogActivity.class).putExtra("DialogType", "GoToMenu").putExtra("AfterTutorial", true);
        Activity menu = Robolectric.buildActivity(GameDialogActivity.class, intent).setup().get();
        if (button != null) {
            click(menu, button);
        }
        return menu;
    }

    private static void assertResult(Activity dialog, int resultCode) {
        // A button's choice must both finish the dialog and set its code; checking the code alone
        // would pass for a dialog that stayed open.
        assertTrue(dialog.isFinishing());
        assertEquals(resultCode, shadowOf(dialog).getResultCode());
    }

    /** A tap on the tutorial's layout, the child of the window's top view that holds the given view. */
    private static void tap(View inTutorial) {
        View view = inTutorial;
        // Climbs until the parent is the root view, so the touch goes to the root's direct child
        // that holds the tutorial.
        while (view.getParent() != inTutorial.getRootView()) {
            view = (View) view.getParent();
        }
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void click(Activity activity, String idName) {
        View view = activity.findViewById(id(idName));
        assertNotNull(idName, view);
        // A click on an activity that is already finishing fails here, so a dialog that closed too
        // early does not go unnoticed.
        assertFalse(activity.isFinishing());
        view.performClick();
    }

    private static int id(String name) {
        // getIdentifier gives 0 for a name that is not in the app's resources.
        return app().getResources().getIdentifier(name, "id", app().getPackageName());
    }

    private static String text(Activity activity, String idName) {
        return ((TextView) activity.findViewById(id(idName))).getText().toString();
    }
}
