package norrolio.Generic_Android.bighut_candy_maze;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
    private final File mScreens = new File(System.getProperty("tour.screens", "target/screens"));

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.aClass(SampleGameTour.class));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void tour() throws Exception {
        mHarness.startServer();
        say("game-server stand-in serving a copy of stubs/server-data in " + mHarness.getServerDataDir());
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
        mHarness.runUntil(() -> charge.get() != null, 10000);
        say("chargeCoins(20, extra_life): " + charge.get() + ", balance: " + DalrodexPublicActions.queryCoinBalance());

        DalrodexPublicActions.unlockBadge(SampleGameActivity.SAMPLE_BADGE_ID);
        mHarness.runUntil(() -> DalrodexPublicActions.isBadgeUnlocked(SampleGameActivity.SAMPLE_BADGE_ID), 10000);
        say("unlockBadge(" + SampleGameActivity.SAMPLE_BADGE_ID + "), isBadgeUnlocked: "
                + DalrodexPublicActions.isBadgeUnlocked(SampleGameActivity.SAMPLE_BADGE_ID)
                + ", balance: " + DalrodexPublicActions.queryCoinBalance());

        DalrodexPublicSdk.getLifecycleListener(game).onGamePause();
        mHarness.runPending();
        say("onGamePause: user data sent up; the stand-in holds " + users());

        DalrodexPublicActions.showCatalog(game);
        screen("catalog", startedActivity());
        DalrodexPublicActions.showGamePage(game);
        screen("game page", startedActivity());
        DalrodexPublicActions.showDrawer(game);
        screen("drawer", startedActivity());

        final AtomicReference<String> resumed = new AtomicReference<String>("not yet");
        boolean shown = DalrodexSdk.showOverlay(game, () -> resumed.set("yes"), 0);
        mHarness.runPending();
        say("showOverlay over the game: " + shown);
        screen("overlay", game);

        DalrodexPublicSdk.getLifecycleListener(game).onGameExit();
        mHarness.runPending();
        say("onGameExit: user data synced down; the stand-in holds " + users());
        mHarness.stopServer();
    }

    private Activity startedActivity() {
        Intent intent = shadowOf(SampleGameHarness.app()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        mHarness.runPending();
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
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        mScreens.mkdirs();
        File png = new File(mScreens, name.replace(' ', '_') + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say(name + " (" + activity.getClass().getSimpleName() + ") saved as " + png.getAbsolutePath());
    }

    private String users() throws IOException {
        File users = new File(mHarness.getServerDataDir(), "users.json");
        return users.isFile() ? new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8) : "no user yet";
    }

    private static void say(String line) {
        System.out.println("[tour] " + line);
    }
}
