/*
 * Checks the state the SDK is left in once the sample game's Application has been created under
 * Robolectric, with no game activity or server started. It covers the debug flag, the service
 * start and alarm that schedule periodic sync, and the SDK's services compared with the
 * injector's. It also covers the sync adapters in each category, the crash handler and the log
 * file.
 */
package norrolio.publicsdk;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.DalrodexSdk;
import norrolio.common.logger.faults.LoggedExceptionHandler;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.common.utils.FileUtils;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.sync.CatalogSyncAdapter;
import norrolio.gameconsole.sync.MissionsSyncAdapter;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.sync.UserDataUpSyncAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the sample game's Application starts the SDK (onApplicationCreate). Its settings are read
 * (the sample's debug flag; the periodic sync interval, which the sample leaves out, at its default),
 * the services come from the injector, the sync adapters are registered under their categories,
 * and the crash handler and remote logger are installed.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartUpTest {

    @Test
    public void theGamesApplicationStartsTheSdk() {
        Application app = SampleGameHarness.app();
        MoDi injector = MoDi.getInjector(app);

        // Debug is on because the sample's settings enable it.
        assertTrue(DalrodexSdk.isDebug());
        // peekNextStartedService leaves the intent queued, unlike getNextStartedService.
        Intent schedule = shadowOf(app).peekNextStartedService();
        assertEquals(SyncIntentService.SCHEDULE_PERIODIC_SYNC_ACTION, schedule.getAction());
        // This harness serves only for runUntil and its alarm list; no server is started.
        final SampleGameHarness harness = new SampleGameHarness();
        harness.runUntil(() -> syncAlarm(harness) != null, 20000);
        // 25 * 60 * 60 * 1000 ms is 25 hours, the default interval used when the sample's settings
        // leave it out.
        assertEquals(25 * 60 * 60 * 1000L, syncAlarm(harness).getIntervalMs());

        // assertSame requires the SDK's getters to return the very instances the injector holds.
        assertSame(injector.getInstance(SyncService.class), DalrodexSdk.getSyncService());
        assertSame(injector.getInstance(IAccountService.class), DalrodexSdk.getAccountService());
        assertSame(injector.getInstance(ICatalogService.class), DalrodexSdk.getCatalogService());

        SyncAdapterProvider adapters = injector.getInstance(SyncAdapterProvider.class);
        // The Catalog category holds the catalog adapter, then the missions adapter, in that
        // order.
        assertEquals(Arrays.asList(injector.getInstance(CatalogSyncAdapter.class), injector.getInstance(MissionsSyncAdapter.class)),
                adapters.getAdapters(SyncAdapterCategory.Catalog));
        assertEquals(Arrays.asList(injector.getInstance(UserDataDownSyncAdapter.class)), adapters.getAdapters(SyncAdapterCategory.UserDataDown));
        assertEquals(Arrays.asList(injector.getInstance(UserDataUpSyncAdapter.class)), adapters.getAdapters(SyncAdapterCategory.UserDataUp));
        // getAdapters takes several categories at once; neither Notifications nor Promotions has
        // an adapter registered.
        assertTrue(adapters.getAdapters(SyncAdapterCategory.Notifications, SyncAdapterCategory.Promotions).isEmpty());

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The installed default handler is the injector's LoggedExceptionHandler. It is not the
        // handler DalrodexSdk reports as the default.
        assertSame(injector.getInstance(LoggedExceptionHandler.class), handler);
        assertNotSame(handler, DalrodexSdk.getDefaultExceptionHandler());
        // log.txt already exists in the app's files after start-up.
        assertTrue(FileUtils.getFile(app, "log.txt", false).exists());
    }

    /**
     * Returns the first scheduled alarm whose pending intent targets SyncIntentService, or null
     * while none is set. Alarms without an operation are skipped.
     */
    private static ScheduledAlarm syncAlarm(SampleGameHarness harness) {
        for (ScheduledAlarm alarm : harness.scheduledAlarms()) {
            if (alarm.operation != null && SyncIntentService.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
