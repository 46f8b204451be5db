/*
 * Drives the sync service through its public request path and judges each run by the listener
 * events it records. Each test request calls syncNow, takes the service intent that call started,
 * hands it straight to a freshly built service and then drains the main looper, so a run is
 * complete before its events are asserted. setUp configures the service, registers two counting
 * adapters in different categories and adds a listener that turns callbacks into short strings in
 * mEvents, which the tests compare in order. Adapter success callbacks add nothing, so only
 * starts, adapter failures and whole-run outcomes appear.
 */
package norrolio.common.services.sync.impl;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.MoDi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The sync service's rules: back-off after a failure, and blocked categories are not run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncIntentServiceTest {

    /**
     * Counts its sync calls in mRuns and returns mResult, which a test flips to make the adapter
     * fail or succeed; getAdapterName reports the runtime class, so subclasses appear under their
     * own names.
     */
    public static class CatalogAdapter implements SyncAdapter {
        boolean mResult = true;
        int mRuns;

        public boolean sync(Countdown timeout) {
            mRuns++;
            return mResult;
        }

        public boolean isForActiveUsersOnly() {
            return false;
        }

        public String getAdapterName() {
            return getClass().getSimpleName();
        }
    }

    /**
     * A separate class, rather than a second CatalogAdapter, lets the events tell the two
     * registered adapters apart, since the listener records each adapter by its class's simple
     * name.
     */
    public static class UserDataAdapter extends CatalogAdapter {
    }

    /** Outlasts any short timeout. */
    public static class SlowAdapter extends CatalogAdapter {
        /**
         * Sleeps 200 ms, past the 100 ms timeout the timeout test passes, then counts and returns
         * as its parent does; an interrupt fails the test rather than being swallowed.
         */
        public boolean sync(Countdown timeout) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return super.sync(timeout);
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final MoDi mInjector = MoDi.getInjector(mApp);
    private final SyncService mSyncService = mInjector.getInstance(SyncService.class);
    private final CatalogAdapter mCatalog = new CatalogAdapter();
    private final UserDataAdapter mUserData = new UserDataAdapter();
    /**
     * Filled by the setUp listener in call order; each entry is an event word and the request id,
     * or an adapter class name and the id.
     */
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() {
        // DalrodexSdk.initSync's defaults, without the random delay
        mInjector.getInstance(SyncIntentService.Configurator.class).setConfiguration(2, 1.5f, 300, 0, 0, 2, 1500, 10080, 12);
        SyncAdapterProvider provider = mInjector.getInstance(SyncAdapterProvider.class);
        provider.registerSyncAdapter(mCatalog, SyncAdapterCategory.Catalog);
        provider.registerSyncAdapter(mUserData, SyncAdapterCategory.UserDataDown);
        mSyncService.addListener(new SyncListener() {
            public void onSyncStarted(int id) { mEvents.add("started " + id); }
            public void onSyncSuccess(int id) { mEvents.add("success " + id); }
            public void onSyncFailure(int id) { mEvents.add("failure " + id); }
            public void onSyncTimeout(int id) { mEvents.add("timeout " + id); }
            public void onAdapterStart(int id, Class<?> c) { mEvents.add(c.getSimpleName() + " " + id); }
            public void onAdapterSuccess(int id, Class<?> c) { }
            public void onAdapterFailure(int id, Class<?> c) { mEvents.add(c.getSimpleName() + " failed " + id); }
        });
    }

    @Test
    public void afterAFailureOnlyForcedRunsGoThroughUntilTheBackOffIsOver() {
        // Run 1 fails, so run 2, not forced, adds no events at all, while forced run 3 still goes
        // through and fails again; within a run UserDataAdapter starts before CatalogAdapter.
        mCatalog.mResult = false;
        sync(1, false);
        sync(2, false);
        sync(3, true);
        assertEquals(Arrays.asList("started 1", "UserDataAdapter 1", "CatalogAdapter 1", "CatalogAdapter failed 1", "failure 1",
                "started 3", "UserDataAdapter 3", "CatalogAdapter 3", "CatalogAdapter failed 3", "failure 3"), mEvents);

        SyncIntentService.Configurator config = mInjector.getInstance(SyncIntentService.Configurator.class);
        // The expected minutes line up with the configured 2, 1.5 and 300: 2 after one failure, 2
        // × 1.5 = 3 after two, and 300 after twenty, where 2 × 1.5^19 would be far above 300.
        assertEquals(2, SyncIntentService.getBackOffMinutes(config, 1));
        assertEquals(3, SyncIntentService.getBackOffMinutes(config, 2));
        assertEquals(300, SyncIntentService.getBackOffMinutes(config, 20));

        mEvents.clear();
        mCatalog.mResult = true;
        // Forced run 4 succeeds; run 5, not forced, still adds no events, as the final assertion
        // shows.
        sync(4, true);
        sync(5, false);
        assertEquals(Arrays.asList("started 4", "UserDataAdapter 4", "CatalogAdapter 4", "success 4"), mEvents);
    }

    @Test
    public void adaptersOfBlockedCategoriesAreNotRun() {
        // Only UserDataDown is allowed, so the CatalogAdapter, registered as Catalog, must stay at
        // zero runs for both the alarm's run and forced run 7.
        mSyncService.allowSyncOf(SyncAdapterCategory.UserDataDown);
        // the periodic alarm's run names no categories
        handle(new Intent(Intent.ACTION_SYNC).setClass(mApp, SyncIntentService.class));
        sync(7, true);
        // The alarm's intent carries no request id, and its events report -1.
        assertEquals(Arrays.asList("started -1", "UserDataAdapter -1", "success -1",
                "started 7", "UserDataAdapter 7", "success 7"), mEvents);
        assertEquals(0, mCatalog.mRuns);

        // Allowing every category again lets forced run 8 reach the CatalogAdapter exactly once.
        mSyncService.allowSyncOf(SyncAdapterCategory.values());
        sync(8, true);
        assertEquals(1, mCatalog.mRuns);
    }

    @Test
    public void aRunThatOutlastsItsTimeoutStopsAndReportsATimeout() {
        // Registered under UserDataUp; with a 100 ms timeout against its 200 ms sleep, the run
        // ends with a timeout event and neither setUp adapter is counted, so the run stopped
        // before reaching them.
        mInjector.getInstance(SyncAdapterProvider.class).registerSyncAdapter(new SlowAdapter(), SyncAdapterCategory.UserDataUp);
        sync(9, true, 100);
        assertEquals("timeout 9", mEvents.get(mEvents.size() - 1));
        assertEquals(0, mUserData.mRuns + mCatalog.mRuns);
    }

    private void sync(int id, boolean force) {
        // A 5000 ms timeout is long enough that the setUp adapters, which return at once, never
        // time out.
        sync(id, force, 5000);
    }

    /** Requests a run as the SDK does, then lets the service handle what was started. */
    private void sync(int id, boolean force, long timeoutMs) {
        // syncNow is expected to start SyncIntentService; the next started service intent is what
        // a real start would deliver to it.
        mSyncService.syncNow(id, force, timeoutMs);
        handle(shadowOf(mApp).getNextStartedService());
    }

    private void handle(Intent intent) {
        // Calls onHandleIntent directly so the run happens on the test thread, then idles the main
        // looper so work the run posted there is done before the caller asserts.
        Robolectric.buildService(SyncIntentService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
