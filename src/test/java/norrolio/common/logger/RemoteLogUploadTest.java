package norrolio.common.logger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import norrolio.Generic_Android.bighut_candy_maze.LegacyHttpTestRunner;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 14: what the game logs is zipped by LoggingService and reaches the stand-in's https log endpoint. */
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
        mHarness.startServer();
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("score", "1200");
        for (int i = 1; i <= 12; i++) {
            RemoteLogger.getInstance().log(RemoteLogger.LogLevel.WARN, "CandyMaze", "level " + i + " cleared", extras, false);
        }

        // past the size threshold the periodic check sets the deferred alarm
        mHarness.runUntil(() -> mHarness.findAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP) != null, 20000);
        mHarness.fireAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP);

        final File logs = new File(mHarness.getServerDataDir(), "logs");
        mHarness.runUntil(() -> uploadedLog(logs) != null, 30000);

        JSONObject entry = null;
        for (String line : uploadedLog(logs).split("\r\n")) {
            JSONObject o = new JSONObject(line);
            if ("level 7 cleared".equals(o.getString(RemoteLogger.MESSAGE_KEY))) {
                entry = o;
            }
        }
        assertNotNull(entry);
        assertEquals("WARN", entry.getString(RemoteLogger.LOG_LEVEL_KEY));
        assertEquals("1200", entry.getString("score"));
        assertEquals("externalgame_log", entry.getString(RemoteLogger.CAMPAIGN_ID_KEY));
        assertEquals("bighut_candy_maze", entry.getString(RemoteLogger.APP_PACKAGE_KEY));
    }

    /** The log.txt of the one zip the stand-in stored, once it is there whole. */
    private static String uploadedLog(File logs) {
        File[] zips = logs.listFiles();
        if (zips == null || zips.length != 1) {
            return null;
        }
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            ZipEntry e = zip.getNextEntry();
            if (e == null || !"log.txt".equals(e.getName())) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            zip.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
