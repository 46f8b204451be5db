/*
 * Robolectric test that opens the sample game's catalog three times and checks that the server's
 * welcome dialog appears only once and the tutorial only once. The first catalog comes from the
 * game's showCatalog call; the second and third come from answering the go-to menu with "more
 * games". The second catalog shows a three-slide tutorial that the test taps through; its end
 * starts the go-to menu. Each step reads the next activity Robolectric recorded as started, and
 * counts dialogs across the whole run, so the order of launches and taps matters.
 */
package norrolio.gameconsole.views.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.publicsdk.DalrodexPublicActions;

import static norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness.app;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.pickFromMenu;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.text;
import static norrolio.gameconsole.views.impl.ShowCatalogTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalog's first start shows the server's welcome message, once; the first catalog opened
 * from the go-to menu shows the first-run tutorial, whose end opens the go-to menu, once.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogFirstStartTest {

    /**
     * A new harness comes with each test instance; stopServer runs after each test, even a failing
     * one, so the server never outlives the test.
     */
    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void welcomeMessageThenTutorial() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);

        DalrodexPublicActions.showCatalog(game);
        // Robolectric only records the intent showCatalog started, so the catalog is built from it
        // here; setup() runs create, start and resume.
        Catalog catalog = Robolectric.buildActivity(Catalog.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // The welcome dialog appears asynchronously, so this polls for up to 10000 ms until
        // exactly one welcome dialog has been shown.
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return welcomeMessagesShown() == 1;
            }
        }, 10000);
        // Once the count reaches one, the welcome is taken to be the most recent dialog.
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome to Dalrodex! Play the games, complete missions and earn coins.",
                shadowOf(welcome).getMessage().toString());
        // a "more games" launch from the game shows no tutorial
        assertNull(view(catalog, "gt_award_flipper"));

        // the go-to menu's "more games" opens the catalog the tutorial shows in
        Catalog next = moreGamesFromGoToMenu(catalog);
        // The tutorial's flipper is added after the catalog starts, so this waits for it instead
        // of asserting at once.
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return view(next, "gt_award_flipper") != null;
            }
        }, 10000);
        assertTrue(text(next, "gt_welcome_text").contains("Play more games here!"));
        ViewFlipper slides = (ViewFlipper) view(next, "gt_award_flipper");
        // Each tap on the overlay moves the flipper on by one slide (0 to 1, then 1 to 2). The
        // third tap, on the last slide, removes the flipper and opens the go-to menu.
        tap(view(next, "gt_award_overlay"));
        assertEquals(1, slides.getDisplayedChild());
        assertEquals("This is your XP, it tells you how experienced you are.", text(next, "gt_xp_text"));
        tap(view(next, "gt_award_overlay"));
        assertEquals(2, slides.getDisplayedChild());
        assertTrue(text(next, "gt_coins_text").startsWith("This is how rich you are."));
        tap(view(next, "gt_award_overlay"));
        assertNull(view(next, "gt_award_flipper"));
        ShadowActivity.IntentForResult menu = shadowOf(next).getNextStartedActivityForResult();
        assertEquals(GameDialogActivity.class.getName(), menu.intent.getComponent().getClassName());
        assertEquals("GoToMenu", menu.intent.getStringExtra("DialogType"));

        // neither shows again
        final Catalog third = moreGamesFromGoToMenu(next);
        // This waits until the third catalog's window is on screen. runPending then lets any
        // delayed welcome or tutorial appear before their absence is asserted.
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return third.getWindow().getDecorView().isShown();
            }
        }, 5000);
        mHarness.runPending();
        assertNull(view(third, "gt_award_flipper"));
        // The count covers every dialog shown during the test, so 1 here means the welcome never
        // came back.
        assertEquals(1, welcomeMessagesShown());
    }

    /** Opens the go-to menu (the debug menu's item) and answers it with "more games". */
    private Catalog moreGamesFromGoToMenu(Catalog catalog) {
        // A long click on the toolbar logo opens a context menu. runPending lets it show before
        // pickFromMenu reads the latest alert dialog.
        view(catalog, "top_toolbar_playbox").performLongClick();
        mHarness.runPending();
        pickFromMenu("GoTo menu");
        mHarness.runPending();
        ShadowActivity.IntentForResult menu = shadowOf(catalog).getNextStartedActivityForResult();
        assertEquals("GoToMenu", menu.intent.getStringExtra("DialogType"));
        // This answers the go-to menu request with an empty data intent and this result code. The
        // catalog reacts by starting a new catalog, whose launch event is checked below.
        shadowOf(catalog).receiveResult(menu.intent, 57347, new Intent());
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals("launchEvent_gotoMenuMoreGames",
                intent.getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY"));
        // The new catalog is built alongside the old one, which is not finished here.
        return Robolectric.buildActivity(Catalog.class, intent).setup().get();
    }

    /**
     * This counts matches instead of checking only the latest dialog, because later dialogs may
     * sit on top. String.valueOf turns a missing title into "null", so untitled dialogs never
     * match.
     */
    private static int welcomeMessagesShown() {
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "Welcome".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * A down at (10,10) and an up 10 ms later at the same point make a tap. Running pending work
     * afterwards applies its effect, such as the next slide or the menu, before the caller
     * asserts.
     */
    private void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        mHarness.runPending();
    }
}
