/*
 * The SDK's start-up is checked to schedule a single repeating alarm for SyncIntentService, and
 * firing that alarm is checked to sync the catalog and missions from the harness server into the
 * repositories. ResultListener records only the automatic sync, and the test waits on its lists
 * through runUntil. syncAlarms picks the sync alarms out of the scheduled ones. The xhdpi
 * qualifier doubles 360x640 dp to a 720x1280 screen, and the 480x800 catalog file is deleted, so
 * the sync must request the file that matches the screen.
 */
package norrolio.gameconsole.sync;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12 through the periodic alarm: the SDK's start-up sets a repeating alarm; when it fires, the
 * sync service stores the stand-in's categories, apps, thumbnails and missions, including the game
 * (Bubble Pop) and mission that only the server has. The screen is 720x1280 and the stand-in has
 * only that catalog, so the best resolution must be chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CatalogSyncTest {

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void thePeriodicAlarmSyncsTheServersCatalogAndMissions() throws Exception {
        mHarness.startServer();
        File data = mHarness.getServerDataDir();
        Files.delete(new File(data, "catalog_480x800.json").toPath());
        MoDi injector = MoDi.getInjector(SampleGameHarness.app());
        // the sample sets no random delay: none here either, and time enough for a loaded machine
        injector.getInstance(SyncIntentService.Configurator.class).setConfiguration(2, 1.5f, 300, 0, 0, 2, 1500, 10080, 60);
        final List<String> ended = new ArrayList<String>();
        final List<String> succeeded = new ArrayList<String>();
        // The listener is registered before any alarm fires, so the sync started by the alarm is
        // recorded.
        DalrodexSdk.getSyncService().addListener(new ResultListener(ended, succeeded));

        // Waits up to 20 seconds for start-up to schedule exactly one sync alarm.
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return syncAlarms().size() == 1;
            }
        }, 20000);
        // scheduling again replaces the alarm instead of adding one
        final ScheduledAlarm first = syncAlarms().get(0);
        // Scheduling again must drop the first alarm; the count checked after the wait shows it
        // was replaced, not added to.
        DalrodexSdk.schedulePeriodicSync(SampleGameHarness.app());
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !syncAlarms().contains(first);
            }
        }, 20000);
        List<ScheduledAlarm> alarms = syncAlarms();
        assertEquals(1, alarms.size());

        // Firing the alarm starts the automatic sync; the wait below ends on success, failure or
        // timeout, each of which ResultListener records.
        mHarness.fireAlarm(alarms.get(0));
        mHarness.runUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !ended.isEmpty();
            }
        }, 60000);
        // the user-data adapters wait for the game's first bootstrap, which has not run here
        assertEquals(Arrays.asList("CatalogSyncAdapter", "MissionsSyncAdapter"), succeeded);

        IAppRepository apps = injector.getInstance(IAppRepository.class);
        List<String> ids = new ArrayList<String>();
        for (Application app : apps.getAll()) {
            ids.add(app.getExternalId());
        }
        // Bubble Pop is present only on the server, so its presence shows the catalog was fetched;
        // getAll returns the apps in this order.
        assertEquals(Arrays.asList("bighut_bubble_pop", "bighut_candy_maze", "bighut_jelly_jump"), ids);
        Application bubblePop = apps.getByExternalId("bighut_bubble_pop");
        Map<String, Integer> categories = new HashMap<String, Integer>();
        categories.put("Featured", 0);
        categories.put("Puzzle", 1);
        // Bubble Pop's category positions as the server's catalog gives them.
        assertEquals(categories, bubblePop.getCategories());
        // The stored thumbnail must match the server's image file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(data, "images/bubble_pop.png").toPath()), apps.getThumbnail(bubblePop.getID()));

        IMissionRepository missions = injector.getInstance(IMissionRepository.class);
        // Four missions are stored, one of them known only to the server.
        assertEquals(4, missions.getAll().size());
        Mission pop = missions.get("bighut_bubble_pop", "bubble_pop_first_pop");
        assertNotNull(pop);
        assertEquals(60, pop.getXp());
        assertArrayEquals(Files.readAllBytes(new File(data, "images/mission_first_pop.png").toPath()), missions.getMissionIcon(pop.getID()));
    }

    /**
     * Keeps only the alarms whose pending intent starts SyncIntentService; alarms with no
     * operation are skipped.
     */
    private List<ScheduledAlarm> syncAlarms() {
        List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : mHarness.scheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).isServiceIntent()
                    && SyncIntentService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /**
     * Only events for SyncService.AUTOMATIC_SYNC_ID reach the lists, so any other sync can neither
     * end the wait nor add adapter names.
     */
    private static class ResultListener implements SyncListener {
        private final List<String> mEnded;
        private final List<String> mSucceeded;

        ResultListener(List<String> ended, List<String> succeeded) {
            mEnded = ended;
            mSucceeded = succeeded;
        }

        public void onSyncStarted(int id) { }
        public void onSyncSuccess(int id) { end(id); }
        public void onSyncFailure(int id) { end(id); }
        public void onSyncTimeout(int id) { end(id); }
        public void onAdapterStart(int id, Class<?> c) { }
        public void onAdapterFailure(int id, Class<?> c) { }

        public void onAdapterSuccess(int id, Class<?> c) {
            if (id == SyncService.AUTOMATIC_SYNC_ID) {
                mSucceeded.add(c.getSimpleName());
            }
        }

        /**
         * Success, failure and timeout all end here, so the test stops waiting even when the sync
         * fails, and the adapter list then shows which adapters passed.
         */
        private void end(int id) {
            if (id == SyncService.AUTOMATIC_SYNC_ID) {
                mEnded.add("ended");
            }
        }
    }
}
