package norrolio.common.logger;

import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashMap;
import java.util.Map;

import norrolio.Generic_Android.bighut_candy_maze.LegacyHttpTestRunner;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 14: what the game logs is zipped by LoggingService and reaches the stand-in's https log endpoint;
 * an upload that fails sets its own retry alarm; the service's wake lock is let go once every start
 * is handled.
 */
@RunWith(LegacyHttpTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteLogUploadTest {

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void logIsZippedAndUploadedWhenTheAlarmFires() throws Exception {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("score", "1200");
        // Twelve WARN entries, each with a "score" extra, push the log past the size threshold.
        for (int i = 1; i <= 12; i++) {
            RemoteLogger.getInstance().log(RemoteLogger.LogLevel.WARN, "CandyMaze", "level " + i + " cleared", extras, false);
        }

        // past the size threshold the periodic check sets the deferred alarm
        mHarness.runUntil(() -> mHarness.findAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP) != null, 20000);
        // the stand-in is not up: the upload fails and sets its retry at the delay it had, 10 s (a
        // later size check would set it after the failure's penalty, at 100 s)
        mHarness.fireAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP);
        // Waits for the retry alarm that the failed upload sets.
        mHarness.runUntil(() -> mHarness.findAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP) != null, 20000);
        // The retry must be at most 10 s away. One about 100 s out would mean the failure's
        // penalty was applied.
        assertTrue(mHarness.findAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP).triggerAtTime
                <= SystemClock.elapsedRealtime() + 10000);

        // The server comes up only now, so this second firing can upload.
        mHarness.startServer();
        mHarness.fireAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP);
        mHarness.runUntil(() -> mHarness.uploadedLog() != null, 30000);

        JSONObject entry = null;
        // The upload holds one JSON entry per CRLF-separated line. The last entry that matches is
        // kept.
        for (String line : mHarness.uploadedLog().split("\r\n")) {
            JSONObject o = new JSONObject(line);
            if ("level 7 cleared".equals(o.getString(RemoteLogger.MESSAGE_KEY))) {
                entry = o;
            }
        }
        assertNotNull(entry);
        assertEquals("WARN", entry.getString(RemoteLogger.LOG_LEVEL_KEY));
        // Extras are written as top-level keys of the entry, next to the logger's own fields.
        assertEquals("1200", entry.getString("score"));
        assertEquals("externalgame_log", entry.getString(RemoteLogger.CAMPAIGN_ID_KEY));
        assertEquals("bighut_candy_maze", entry.getString(RemoteLogger.APP_PACKAGE_KEY));

        // a second start while the first is still being handled (the logger's lock keeps that
        // upload, which has no file left to send, waiting until both starts are in): once both
        // are handled, the wake lock taken for the first is let go too
        mHarness.runUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 20000);
        // The explicit package sends the intent to this app's LoggingService.
        Intent ship = new Intent(LoggingService.LOGGER_SERVICE_ACTION)
                .setPackage(SampleGameHarness.app().getPackageName());
        PowerManager.WakeLock first;
        // Holding the logger's monitor keeps the first start's upload waiting, so the second start
        // comes in while the first is still being handled.
        synchronized (RemoteLogger.getInstance()) {
            SampleGameHarness.app().startService(ship);
            mHarness.runPending();
            first = ShadowPowerManager.getLatestWakeLock();
            // The first start took a wake lock.
            assertTrue(first.isHeld());
            SampleGameHarness.app().startService(ship);
            mHarness.runPending();
        }
        mHarness.runUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 20000);
        // The first start's lock must be let go too, not only the latest one.
        assertFalse(first.isHeld());
    }
}
