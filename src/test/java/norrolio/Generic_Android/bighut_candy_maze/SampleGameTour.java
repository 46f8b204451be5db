package norrolio.Generic_Android.bighut_candy_maze;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import norrolio.common.DalrodexSdk;
import norrolio.publicsdk.ChargeCoinsCallback;
import norrolio.publicsdk.DalrodexPublicActions;
import norrolio.publicsdk.DalrodexPublicSdk;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the sample game under Robolectric against the game-server stand-in,
 * calling the SDK as a player would, printing what each call returns and saving each screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampleGameTour {

    private final SampleGameHarness mHarness = new SampleGameHarness();
    /**
     * The tour.screens system property picks the PNG folder, with target/screens by default.
     */
    private final File mScreens = new File(System.getProperty("tour.screens", "target/screens"));

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.aClass(SampleGameTour.class));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 1 on any failure, so a script that runs main can tell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void tour() throws Exception {
        mHarness.startServer();
        say("game-server stand-in serving a copy of stubs/server-data in " + mHarness.getServerDataDir());
        // launchGame is used rather than startGame, so init's answer, TIMEOUT included, is printed
        // instead of asserted.
        final SampleGameActivity game = mHarness.launchGame().get();
        say("start-up and init: " + mHarness.awaitInit(game));

        DalrodexPublicActions.depositCoins(50);
        say("depositCoins(50), balance: " + DalrodexPublicActions.queryCoinBalance());
        final AtomicReference<String> charge = new AtomicReference<String>();
        DalrodexPublicActions.chargeCoins(20, "extra_life", new ChargeCoinsCallback() {
            public void onSuccess(String transactionId, int amount, String item) {
                charge.set("succeeded");
            }

            public void onFail(String transactionId, int amount, String item) {
                charge.set("failed");
            }
        });
        // The callback comes on a background thread, so the looper keeps running until it has
        // answered.
        mHarness.runUntil(() -> charge.get() != null, 10000);
        say("chargeCoins(20, extra_life): " + charge.get() + ", balance: " + DalrodexPublicActions.queryCoinBalance());

        DalrodexPublicActions.unlockBadge(SampleGameActivity.SAMPLE_BADGE_ID);
        // unlockBadge returns before its work is done, so the tour waits before reading the badge
        // and the balance.
        mHarness.awaitBadgeUnlocks();
        say("unlockBadge(" + SampleGameActivity.SAMPLE_BADGE_ID + "), isBadgeUnlocked: "
                + DalrodexPublicActions.isBadgeUnlocked(SampleGameActivity.SAMPLE_BADGE_ID)
                + ", balance: " + DalrodexPublicActions.queryCoinBalance());

        // runSync waits for the sync that the pause starts, so users.json already holds its
        // result.
        say("onGamePause: user-data sync up " + mHarness.runSync(() -> DalrodexPublicSdk.getLifecycleListener(game).onGamePause())
                + "; the stand-in holds " + users());

        DalrodexPublicActions.showCatalog(game);
        // Each show call only asks for an activity. startedActivity then builds the one that was
        // asked for.
        screen("catalog", startedActivity());
        DalrodexPublicActions.showGamePage(game);
        screen("game page", startedActivity());
        DalrodexPublicActions.showDrawer(game);
        screen("drawer", startedActivity());

        final AtomicReference<String> resumed = new AtomicReference<String>("not yet");
        boolean shown = DalrodexSdk.showOverlay(game, () -> resumed.set("yes"), 0);
        // This delivers the work the overlay posted before it is drawn.
        mHarness.runPending();
        say("showOverlay over the game: " + shown);
        screen("overlay", game);

        say("onGameExit: user-data sync down " + mHarness.runSync(() -> DalrodexPublicSdk.getLifecycleListener(game).onGameExit())
                + "; the stand-in holds " + users());
        mHarness.stopServer();
    }

    private Activity startedActivity() {
        Intent intent = shadowOf(SampleGameHarness.app()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // let the screen load its pictures in the background before it is drawn
        final long drawAt = System.currentTimeMillis() + 2000;
        // The 5 s timeout leaves room above the 2 s wait.
        mHarness.runUntil(() -> System.currentTimeMillis() > drawAt, 5000);
        return activity;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void screen(String name, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height. setup() has already laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // view animations start at their first draw: draw once, let them run, then draw the picture
        draw(root, bitmap);
        // Three seconds of looper time lets the animations run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        draw(root, bitmap);
        mScreens.mkdirs();
        // Spaces become underscores, so "game page" is saved as game_page.png.
        File png = new File(mScreens, name.replace(' ', '_') + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say(name + " (" + activity.getClass().getSimpleName() + ") saved as " + png.getAbsolutePath());
    }

    /**
     * Draws the window as a frame drawn now would. Views animate by their window's drawing time,
     * which only a frame that reaches a surface sets, and Robolectric's windows have none: left
     * at 0 it is before every animation's start, so an animation started at a set time (the
     * catalog tiles' thumbnail fade-in) is drawn at its first step, the thumbnail transparent.
     * Robolectric's own screenshots set it the same way.
     */
    private static void draw(View root, Bitmap bitmap) {
        // mAttachInfo and mDrawingTime are private fields of View and AttachInfo, reached here by
        // reflection.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(bitmap));
    }

    /** What the stand-in keeps of each user: coins, XP and completed missions. */
    private String users() throws Exception {
        File file = new File(mHarness.getServerDataDir(), "users.json");
        if (!file.isFile()) {
            return "no user yet";
        }
        JSONObject users = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        StringBuilder held = new StringBuilder();
        for (Iterator<String> ids = users.keys(); ids.hasNext(); ) {
            JSONObject user = users.getJSONObject(ids.next());
            // optInt gives 0 for a missing value, and a missing missions array is printed as
            // "null".
            held.append("coins ").append(user.optInt("coins")).append(", XP ").append(user.optInt("xp"))
                    .append(", missions ").append(user.optJSONArray("missions"));
        }
        return held.toString();
    }

    private static void say(String line) {
        System.out.println("[tour] " + line);
    }
}
