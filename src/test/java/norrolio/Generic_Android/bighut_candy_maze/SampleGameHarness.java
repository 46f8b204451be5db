package norrolio.Generic_Android.bighut_candy_maze;

import android.app.Activity;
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
        // The path is resolved against the working directory, so the run must start from the
        // module root.
        Path from = new File(System.getProperty("user.dir"), "stubs/server-data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = mDataDir.toPath().resolve(from.relativize(p).toString());
                // Files.walk lists a directory before its contents, so each file's folder exists
                // before the file is copied into it.
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        listen();
        return this;
    }

    private void listen() throws IOException {
        mHttp = GameServerStandIn.start(settingPort("UserDataUpdateUrl"), mDataDir);
        mHttps = GameServerStandIn.startHttps(settingPort("RemoteLoggerUrl"), mDataDir,
                new File(mDataDir, "standin-keystore.p12"), "standin".toCharArray());
    }

    /** The port of a URL in the sample game's settings, where the SDK looks for its server. */
    private static int settingPort(String key) {
        Application app = app();
        // Uri.getPort returns -1 when the URL names no port, so these settings must carry an
        // explicit port.
        return Uri.parse(app.getString(app.getResources().getIdentifier(key, "string", app.getPackageName()))).getPort();
    }

    public File getServerDataDir() {
        return mDataDir;
    }

    public void stopServer() {
        if (mHttp != null) {
            mHttp.stop();
            mHttps.stop();
            // mHttp is cleared so that a second stopServer does nothing.
            mHttp = null;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the game's main activity, which starts the SDK's session and its init. */
    public ActivityController<SampleGameActivity> launchGame() {
        // Robolectric loads Android's window and view classes the first time they are used, which
        // can take longer than the 6 s init gives its first sync: load them before the game starts
        Activity warmUp = Robolectric.buildActivity(Activity.class).setup().get();
        for (String layout : new String[] {"dalrodex_game_layout_container", "sample_game"}) {
            warmUp.getLayoutInflater().inflate(app().getResources().getIdentifier(layout, "layout", app().getPackageName()), null);
        }
        // a device has an Android id; Robolectric's settings start without one
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e0d7b1f2468");
        // setup() runs create, start, resume and visible, so the game's init is under way when
        // this returns.
        return Robolectric.buildActivity(SampleGameActivity.class).setup();
    }

    /** Runs the game's init to its end, as Android would while the game waits for it. */
    public Object awaitInit(final SampleGameActivity game) {
        // Init depends on the looper and on started services, so it is driven here rather than
        // simply waited on.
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
        // Under Robolectric a started service is only recorded. Each one is run here, and it may
        // start more, hence the loop.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            startService(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void runUntil(BooleanSupplier done, long timeoutMs) {
        // The timeout uses wall-clock time, because the SDK also works on real background threads.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            runPending();
            // This moves the looper's clock 10 ms so that delayed posts come due. The sleep gives
            // background threads real time to run.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass after the condition holds delivers whatever the last step posted.
        runPending();
    }

    /** The services started so far: as on Android, one instance per service takes every later start. */
    private final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<? extends Service>> mServices =
            new java.util.HashMap<Class<?>, org.robolectric.android.controller.ServiceController<? extends Service>>();
    /**
     * Each start gets a new, increasing start ID.
     */
    private int mStartId;

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            String name = serviceClassName(intent);
            if (name == null) {
                return; // another app's service, bound to the binder a test gave it
            }
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            org.robolectric.android.controller.ServiceController<? extends Service> service = mServices.get(cls);
            // The service is created once. Later starts only run onStartCommand again on the same
            // instance.
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create();
                mServices.put(cls, service);
            }
            // Flag 0 marks a plain start, neither a redelivery nor a retry.
            service.withIntent(intent).startCommand(0, ++mStartId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The service an intent names, or for an implicit one (action and package) the one the manifest
     * declares for it; null for another app's service.
     */
    private static String serviceClassName(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        android.content.pm.ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        // An implicit intent that is unresolved and aimed at another package is left alone.
        if (info == null && !app().getPackageName().equals(intent.getPackage())) {
            return null;
        }
        // If it is unresolved in this app's own package, the manifest lacks the service, and the
        // test fails to show it.
        if (info == null) {
            throw new AssertionError("No service in the manifest for " + intent);
        }
        return info.serviceInfo.name;
    }

    /** The alarm the app has set whose broadcast carries this action, or null. */
    public org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm findAlarm(String action) {
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : scheduledAlarms()) {
            // Alarms set with a listener instead of a PendingIntent have no operation and are
            // skipped.
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires that alarm as AlarmManager would when it is due, then runs what it started. */
    public void fireAlarm(String action) {
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = findAlarm(action);
        if (alarm == null) {
            throw new AssertionError("No alarm set for " + action);
        }
        fireAlarm(alarm);
        runPending();
    }

    /**
     * Delivers a broadcast to each receiver the manifest declares for it, as Android does. Used for
     * intents with data (package added/removed): Robolectric's sendBroadcast matches manifest
     * receivers by action alone, so a receiver whose filter names a data scheme never gets them.
     */
    public void deliverToManifestReceivers(Intent intent) {
        java.util.List<android.content.pm.ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers.isEmpty()) {
            throw new AssertionError("No receiver in the manifest for " + intent);
        }
        for (android.content.pm.ResolveInfo info : receivers) {
            // A new receiver is made for each delivery, as for a manifest receiver. onReceive runs
            // on this thread.
            try {
                ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app(), intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        runPending();
    }

    /**
     * Launches the game and runs it until its first user-data sync is over. Init waits 6 s for that
     * sync and answers TIMEOUT on a busy machine, while the sync goes on behind it and would later
     * set the player's coins and XP to the server's; this waits for it either way.
     */
    public SampleGameActivity startGame() {
        final java.util.concurrent.atomic.AtomicReference<SampleGameActivity> game =
                new java.util.concurrent.atomic.AtomicReference<SampleGameActivity>();
        String end = runSync(() -> {
            game.set(launchGame().get());
            awaitInit(game.get());
        });
        // A timeout or failure would leave coins and XP to be overwritten later by the ongoing
        // sync, so only success lets a test go on.
        if (!"succeeded".equals(end)) {
            throw new AssertionError("the game's first user-data sync " + end);
        }
        return game.get();
    }

    /** Runs what the game does, then Android until the first sync after it ends; says how it ended. */
    public String runSync(Runnable gameCall) {
        final java.util.concurrent.atomic.AtomicReference<String> end =
                new java.util.concurrent.atomic.AtomicReference<String>();
        // The listener is added before gameCall runs, so a sync that ends at once is not missed.
        norrolio.common.DalrodexSdk.getSyncService().addListener(new norrolio.common.services.sync.SyncListener() {
            public void onSyncStarted(int syncId) {
            }

            public void onSyncSuccess(int syncId) {
                // compareAndSet keeps only the first ending, so a later sync cannot change the
                // answer.
                end.compareAndSet(null, "succeeded");
            }

            public void onSyncFailure(int syncId) {
                end.compareAndSet(null, "failed");
            }

            public void onSyncTimeout(int syncId) {
                end.compareAndSet(null, "timed out");
            }

            public void onAdapterStart(int syncId, Class<?> adapterClass) {
            }

            public void onAdapterSuccess(int syncId, Class<?> adapterClass) {
            }

            public void onAdapterFailure(int syncId, Class<?> adapterClass) {
            }
        });
        gameCall.run();
        runUntil(() -> end.get() != null, 30000);
        return end.get();
    }

    /**
     * Waits until the badge unlocks the game asked for are done: an unlock holds the overlay
     * manager's badge lock until its background work (mission, XP, coins, award messages) ends.
     */
    public void awaitBadgeUnlocks() {
        final norrolio.gameconsole.views.OverlayManager overlays = norrolio.common.DalrodexSdk.getOverlayManager();
        // This runs on its own thread because unlockingBadge(true) blocks while an unlock holds
        // the lock. The main looper must keep running here for the unlock to finish.
        final Thread waiter = new Thread(new Runnable() {
            public void run() {
                overlays.unlockingBadge(true);
                // The lock is released at once, since the waiter only needs to have obtained it.
                overlays.unlockingBadge(false);
            }
        }, "badge-unlock-waiter");
        waiter.start();
        runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !waiter.isAlive();
            }
        }, 20000);
    }

    /** The alarms set with AlarmManager so far, as Android holds them. */
    public java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> scheduledAlarms() {
        return shadowOf((android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Fires an alarm as AlarmManager does when it is due: a service alarm asks for its service. */
    public void fireAlarm(org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf((android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE)).fireAlarm(alarm);
    }

    /** The log.txt of the one zip the stand-in's log endpoint stored, once it is there whole; else null. */
    public String uploadedLog() {
        // The result is null until exactly one zip is stored. listFiles returns null while logs/
        // does not exist.
        File[] zips = new File(mDataDir, "logs").listFiles();
        if (zips == null || zips.length != 1) {
            return null;
        }
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zips[0]))) {
            java.util.zip.ZipEntry e = zip.getNextEntry();
            // log.txt must be the zip's first entry.
            if (e == null || !"log.txt".equals(e.getName())) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            zip.transferTo(out);
            return out.toString(java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Restarts the stand-in on the same data folder, so it reads back what a test changed there. */
    public void restartServer() throws IOException {
        // listen reuses mDataDir, so what a test changed there is served back.
        stopServer();
        listen();
    }
}
