package norrolio.Generic_Android.bighut_candy_maze;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import norrolio.stubs.server.GameServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part around the sample game under Robolectric: starts the game-server stand-in
 * on the ports the sample's settings name, launches the game's activity, and runs the services
 * that the SDK starts while the main looper is idled.
 */
public class SampleGameHarness {

    private GameServerStandIn mHttp;
    private GameServerStandIn mHttps;
    private File mDataDir;

    /** Starts the stand-in on a copy of stubs/server-data, so a run never writes into the repo. */
    public SampleGameHarness startServer() throws IOException {
        mDataDir = Files.createTempDirectory("server-data").toFile();
        Path from = new File(System.getProperty("user.dir"), "stubs/server-data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = mDataDir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        mHttp = GameServerStandIn.start(settingPort("UserDataUpdateUrl"), mDataDir);
        mHttps = GameServerStandIn.startHttps(settingPort("RemoteLoggerUrl"), mDataDir,
                new File(mDataDir, "standin-keystore.p12"), "standin".toCharArray());
        return this;
    }

    /** The port of a URL in the sample game's settings, where the SDK looks for its server. */
    private static int settingPort(String key) {
        Application app = app();
        return Uri.parse(app.getString(app.getResources().getIdentifier(key, "string", app.getPackageName()))).getPort();
    }

    public File getServerDataDir() {
        return mDataDir;
    }

    public void stopServer() {
        if (mHttp != null) {
            mHttp.stop();
            mHttps.stop();
            mHttp = null;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the game's main activity, which starts the SDK's session and its init. */
    public ActivityController<SampleGameActivity> launchGame() {
        // a device has an Android id; Robolectric's settings start without one
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e0d7b1f2468");
        return Robolectric.buildActivity(SampleGameActivity.class).setup();
    }

    /** Runs the game's init to its end, as Android would while the game waits for it. */
    public Object awaitInit(final SampleGameActivity game) {
        runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return game.getInitResult() != null;
            }
        }, 30000);
        return game.getInitResult();
    }

    /** Starts each service that has been asked for, and delivers what the main looper holds. */
    public void runPending() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            startService(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            runPending();
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        runPending();
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The alarms set with AlarmManager so far, as Android holds them. */
    public java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> scheduledAlarms() {
        return shadowOf((android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Fires an alarm as AlarmManager does when it is due: a service alarm asks for its service. */
    public void fireAlarm(org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf((android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE)).fireAlarm(alarm);
    }

    /** Restarts the stand-in on the same data folder, so it reads back what a test changed there. */
    public void restartServer() throws IOException {
        stopServer();
        mHttp = GameServerStandIn.start(settingPort("UserDataUpdateUrl"), mDataDir);
        mHttps = GameServerStandIn.startHttps(settingPort("RemoteLoggerUrl"), mDataDir,
                new File(mDataDir, "standin-keystore.p12"), "standin".toCharArray());
    }
}
