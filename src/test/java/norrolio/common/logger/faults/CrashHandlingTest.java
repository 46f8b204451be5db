package norrolio.common.logger.faults;

import android.app.Application;
import android.util.Log;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import norrolio.Generic_Android.bighut_candy_maze.LegacyHttpTestRunner;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.DalrodexSdk;
import norrolio.common.logger.OnLogAlarmReceiver;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.utils.FileUtils;
import norrolio.common.utils.Ln;
import norrolio.publicsdk.DalrodexPublicSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 14, crash handling: an uncaught exception in the started SDK is logged at ASSERT, the remote log
 * is flushed and its dump scheduled, which ships the crash, user-data up-sync is blocked, the game's
 * crash action runs and the process ends; a second crash within 3 s is handed on to the handler that
 * was there before the SDK.
 */
@RunWith(LegacyHttpTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application.class)
public class CrashHandlingTest {

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void crashIsLoggedAndARepeatedCrashIsHandedOn() throws Exception {
        mHarness.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Synchronized because the handler runs on the crashing thread, not on the test thread.
        final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<Throwable>());
        // Set before the SDK starts, so this becomes the handler that was there before the SDK.
        // Crashes handed on are recorded here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        final AtomicInteger crashActions = new AtomicInteger();
        // Counts the game's crash action calls. The first crash must make exactly one.
        DalrodexSdk.setOnCrashAction(crashActions::incrementAndGet);
        // started as the game's Application starts it
        DalrodexPublicSdk.getLifecycleListener(app).onApplicationCreate();
        // Up-sync is not blocked yet, so the block asserted later comes from the crash.
        assertFalse(DalrodexSdk.getSyncService().getBlockedCategories().contains(SyncAdapterCategory.UserDataUp));
        // This is logged before the crash. Finding it in the log file afterwards shows the crash
        // flushed the log.
        RemoteLogger.getInstance().log(RemoteLogger.LogLevel.INFO, "CandyMaze", "level 2 started", null, false);

        // The crash runs on its own thread, so the uncaught handler fires while the test thread
        // goes on.
        crashIn("candy overflow");

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(app.getPackageName())) {
            // The match is on the app-package tag, ASSERT level and the message prefix. Text after
            // the message may vary.
            logged |= item.type == Log.ASSERT && item.msg.startsWith("CRASH - UNCAUGHT EXCEPTION message = candy overflow");
        }
        assertTrue(logged);
        File log = FileUtils.getFile(app, RemoteLogger.mLogFileName, false);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("level 2 started"));
        assertNotNull(mHarness.findAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP));
        // Only UserDataUp is blocked, nothing else.
        assertEquals(Collections.singletonList(SyncAdapterCategory.UserDataUp), DalrodexSdk.getSyncService().getBlockedCategories());
        assertEquals(1, crashActions.get());
        // Robolectric records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // A first crash is handled by the SDK and is not handed on.
        assertTrue(handedOn.isEmpty());

        // the second crash follows within 3 s in the restarted game, whose handler is a fresh
        // one: a crash loop, left to the earlier handler
        ShadowProcess.clearKilledProcesses();
        Thread.setDefaultUncaughtExceptionHandler(new LoggedExceptionHandlerImpl(app, new Ln.Print()));
        crashIn("candy overflow again");
        // Exactly one crash is handed on, and it is the second one.
        assertEquals(1, handedOn.size());
        assertEquals("candy overflow again", handedOn.get(0).getMessage());
        // A crash that is handed on does not kill the process.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // the dump that the first crash scheduled ships its text at ASSERT
        mHarness.fireAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP);
        mHarness.runUntil(() -> mHarness.uploadedLog() != null, 30000);
        boolean shipped = false;
        for (String line : mHarness.uploadedLog().split("\r\n")) {
            JSONObject entry = new JSONObject(line);
            shipped |= "ASSERT".equals(entry.getString(RemoteLogger.LOG_LEVEL_KEY))
                    && entry.getString(RemoteLogger.MESSAGE_KEY).startsWith("CRASH - UNCAUGHT EXCEPTION message = candy overflow");
        }
        assertTrue(shipped);
    }

    /**
     * join() waits until the handler has finished, so the asserts see all of its effects.
     */
    private static void crashIn(final String message) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        t.start();
        t.join();
    }
}
