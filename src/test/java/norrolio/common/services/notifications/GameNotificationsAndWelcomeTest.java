/*
 * Checks that once the game starts, one game notification is posted that opens the catalog for
 * another game, and that the catalog shows a welcome message only once. The test polls the
 * notification manager, then checks the notification's title, text and the saved intent behind its
 * content intent. It clicks the game's catalog button and builds the Catalog activity from the
 * intent that click recorded. It then waits until exactly one dialog with the welcome text is
 * shown. Finally the welcome manager from the game's injector is asked to check again and must
 * report nothing new.
 */
package norrolio.common.services.notifications;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.DalrodexSdk;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.views.impl.Catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 19: after start-up the game notifications are fetched from the stand-in and posted, each
 * opening the catalog for its game; the catalog's first start shows the stand-in's welcome message,
 * which is then no longer offered.
 */
@RunWith(RobolectricTestRunner.class)
public class GameNotificationsAndWelcomeTest {

    /**
     * Dialogs are matched against this text with equals, so it must match the shown message
     * character for character.
     */
    private static final String WELCOME = "Welcome to Dalrodex! Play the games, complete missions and earn coins.";

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void notificationsArePostedAndTheWelcomeMessageShownOnce() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);

        final NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 30000 ms until anything is posted; the count is asserted next, so a
        // second notification fails the test.
        mHarness.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 30000);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("New game: Bubble Pop", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pop every bubble before time runs out!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow returns the intent the PendingIntent was built from, so its component and
        // extras can be checked without sending it.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Catalog.class.getName(), open.getComponent().getClassName());
        assertEquals("norrolio.Generic_Android.bighut_bubble_pop", open.getStringExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY));

        game.findViewById(game.getResources().getIdentifier("sample_catalog", "id", game.getPackageName())).performClick();
        // The click only records the start request; building Catalog from getNextStartedActivity
        // and calling setup runs its create, start and resume.
        Robolectric.buildActivity(Catalog.class, shadowOf(SampleGameHarness.app()).getNextStartedActivity()).setup();
        // The wait is for exactly one; a duplicate dialog keeps the condition false until the
        // 20000 ms limit.
        mHarness.runUntil(() -> welcomeDialogs() == 1, 20000);

        IWelcomeNotificationManager welcome = MoDi.getInjector(game).getInstance(IWelcomeNotificationManager.class);
        // A fresh check after the dialog was shown must report no new notification.
        welcome.checkForNewNotification();
        assertFalse(welcome.isNewNotificationAvailable());
    }

    private static int welcomeDialogs() {
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The cast to ShadowAlertDialog is reached only after the instanceof check, since
            // getShownDialogs lists every kind of dialog.
            if (d instanceof android.app.AlertDialog && WELCOME.equals(((ShadowAlertDialog) shadowOf(d)).getMessage().toString())) {
                count++;
            }
        }
        return count;
    }
}
