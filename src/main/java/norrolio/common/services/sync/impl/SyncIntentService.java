/*
 * Handles two kinds of intents on the IntentService worker thread: one sets the repeating alarm,
 * the other runs a sync. A run reads its id, force flag and timeout from the intent. Unless
 * forced, it passes the due check and sleeps a random delay. It then runs the adapters of the
 * requested categories, minus the blocked ones, against one shared Countdown. Broadcasts mark the
 * start and end of the run and of each adapter. The outcome is saved in the FilePref: on success
 * the time is stored and the failure count is zeroed; on failure the time is stored and the count
 * goes up by one. The next run that is not forced reads these in its due check.
 */
package norrolio.common.services.sync.impl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncService;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;

/**
 * Runs the registered sync adapters of the categories that are not blocked, and sets the periodic
 * sync alarm. Every run is reported through broadcasts that SyncServiceImpl relays to its
 * listeners. Runs that are not forced obey the Configurator's rules: back-off after failures, the
 * least gap between syncs and a random delay.
 */
public class SyncIntentService extends IntentService {

    /**
     * Action of an intent that only sets the alarm; sync runs themselves use Intent.ACTION_SYNC.
     */
    public static final String SCHEDULE_PERIODIC_SYNC_ACTION = "norrolio.common.services.sync.impl.SyncIntentService.SCHEDULE_PERIODIC_SYNC_ACTION";

    /**
     * Category names for SyncService.parseAdapterCategories; when this extra is absent, every
     * category is run.
     */
    public static final String KEY_SYNC_ADAPTER_CATEGORY = "norrolio.common.services.sync.impl.SyncIntentService.KEY_SYNC_ADAPTER_CATEGORY";
    /**
     * Read with getLongExtra, so the timeout must be put as a long in milliseconds; otherwise the
     * Configurator's default seconds times 1000 is used.
     */
    public static final String KEY_SYNC_TIMEOUT = "norrolio.common.services.sync.impl.SyncIntentService.KEY_SYNC_TIMEOUT";
    /**
     * When true, the due check and the random delay are both skipped.
     */
    public static final String KEY_FORCE_SYNC = "norrolio.common.services.sync.impl.SyncIntentService.KEY_FORCE_SYNC";
    /**
     * Read from run requests and put on every status broadcast; requests without it report
     * SyncService.AUTOMATIC_SYNC_ID.
     */
    public static final String KEY_SYNC_ID = "sync_id";
    /**
     * Put only on adapter broadcasts, holding the adapter's fully qualified class name.
     */
    public static final String KEY_ADAPTER_CLASS = "adapter.class";

    // The status actions live under the "components" package: SyncServiceImpl filters on these names.
    private static final String ACTION_PREFIX = "norrolio.common.components.sync.impl.SyncIntentService.";
    /**
     * Sent only after the due check and random delay pass, so a skipped run sends no broadcast at
     * all.
     */
    public static final String SYNC_STARTED_ACTION = ACTION_PREFIX + "SYNC_STARTED";
    public static final String SYNC_SUCCESS_ACTION = ACTION_PREFIX + "SYNC_SUCCESS";
    public static final String SYNC_FAILURE_ACTION = ACTION_PREFIX + "SYNC_FAILURE";
    public static final String SYNC_TIMEOUT_ACTION = ACTION_PREFIX + "SYNC_TIMEOUT_ACTION";
    public static final String ADAPTER_STARTED_ACTION = ACTION_PREFIX + "ADAPTER_STARTED";
    public static final String ADAPTER_SUCCESS_ACTION = ACTION_PREFIX + "ADAPTER_SUCCESS";
    public static final String ADAPTER_FAILURE_ACTION = ACTION_PREFIX + "ADAPTER_FAILURE";

    /** Shared with SyncServiceImpl, which writes the blocked list. */
    private static final String PREFS_NAME = "norrolio.SyncIntentService.prefs";
    /**
     * Categories every run leaves out, parsed the same way as KEY_SYNC_ADAPTER_CATEGORY.
     */
    private static final String KEY_BLOCKED_ADAPTERS = "blocked.adapters";
    /**
     * Stays 0 until a run succeeds, which lets the least gap check pass the first run that is not
     * forced.
     */
    private static final String KEY_LAST_SUCCESS_TIME = "last.success.time";
    private static final String KEY_LAST_FAILURE_TIME = "last.failure.time";
    /**
     * Consecutive failed runs: a success resets it to 0 and each failure adds one; it sets the
     * length of the back-off.
     */
    private static final String KEY_FAILURE_COUNT = "failure.count";

    private static final long MINUTE_MS = 60 * 1000L;

    private final Random mRandom = new Random();

    /**
     * The name is given to the worker thread, on which intents are handled one at a time.
     */
    public SyncIntentService() {
        super("SyncIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (SCHEDULE_PERIODIC_SYNC_ACTION.equals(action)) {
            schedulePeriodicSync();
        } else if (Intent.ACTION_SYNC.equals(action)) {
            runSync(intent);
        } else {
            Ln.w("SyncIntentService got unknown action: %s", action);
        }
    }

    private Configurator getConfigurator() {
        return MoDi.getInjector(this).getInstance(Configurator.class);
    }

    /**
     * Sets the repeating alarm. Its PendingIntent equals the one SyncServiceImpl.cancelSync
     * cancels (same class, action and request code), and FLAG_UPDATE_CURRENT replaces an earlier
     * alarm, so scheduling again never adds a second one.
     */
    private void schedulePeriodicSync() {
        // With the default 1500 minutes this is 90,000,000 ms, and the first alarm is due one full
        // interval from now.
        final long intervalMs = getConfigurator().getPeriodicSyncMinutes() * MINUTE_MS;
        Intent alarmIntent = new Intent(Intent.ACTION_SYNC);
        alarmIntent.setClass(this, SyncIntentService.class);
        PendingIntent pi = PendingIntent.getService(this, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Inexact alarms may be batched and come late. The alarm intent carries no extras, so each
        // alarm run is automatic, not forced, covers all categories and uses the default timeout.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMs, intervalMs, pi);
        if (Ln.isDebugEnabled()) {
            Ln.d("Periodic sync scheduled every %d minutes", getConfigurator().getPeriodicSyncMinutes());
        }
    }

    private void runSync(Intent intent) {
        final Configurator config = getConfigurator();
        final int syncId = intent.getIntExtra(KEY_SYNC_ID, SyncService.AUTOMATIC_SYNC_ID);
        final boolean force = intent.getBooleanExtra(KEY_FORCE_SYNC, false);
        // With the default of 12 seconds, the timeout is 12000 ms.
        final long timeoutMs = intent.getLongExtra(KEY_SYNC_TIMEOUT, config.getDefaultTimeoutSeconds() * 1000L);
        final FilePref prefs = new FilePref(this, PREFS_NAME);

        if (!force) {
            if (!isSyncDue(prefs, config, System.currentTimeMillis())) {
                return;
            }
            randomDelay(config);
        }

        // Created after the random delay, so the delay (up to 60 s by default) does not use up the
        // timeout. One Countdown is shared by all adapters, so a slow adapter leaves less time for
        // the ones after it.
        final Countdown countdown = new Countdown(timeoutMs);
        final Collection<SyncAdapter> adapters = getAdaptersToRun(intent.getStringExtra(KEY_SYNC_ADAPTER_CATEGORY), prefs);
        // Read once per run; when false, adapters marked for active users only are skipped and
        // count as neither success nor failure.
        final boolean activeUser = isActiveUser(config, System.currentTimeMillis());

        if (Ln.isDebugEnabled()) {
            Ln.d("Sync %d started (forced: %b, timeout: %d ms, adapters: %d, active user: %b)",
                    syncId, force, timeoutMs, adapters.size(), activeUser);
        }
        broadcast(SYNC_STARTED_ACTION, syncId, null);

        boolean success = true;
        for (SyncAdapter adapter : adapters) {
            // Checked only between adapters: an adapter that is running is not stopped and must
            // watch the Countdown itself. Once time runs out, the remaining adapters are not
            // started and the run fails.
            if (countdown.expired()) {
                success = false;
                break;
            }
            if (adapter.isForActiveUsersOnly() && !activeUser) {
                if (Ln.isDebugEnabled()) {
                    Ln.d("Skipping %s - the last launch is too old", adapter.getAdapterName());
                }
                continue;
            }

            broadcast(ADAPTER_STARTED_ACTION, syncId, adapter.getClass());
            boolean adapterSuccess;
            // An exception is caught so that one adapter cannot end the loop; it counts as a
            // failure, the same as a false return.
            try {
                adapterSuccess = adapter.sync(countdown);
            } catch (Exception e) {
                Ln.e(e, "Sync adapter %s failed", adapter.getAdapterName());
                adapterSuccess = false;
            }
            broadcast(adapterSuccess ? ADAPTER_SUCCESS_ACTION : ADAPTER_FAILURE_ACTION, syncId, adapter.getClass());
            // The run succeeds only if every adapter that ran succeeded, yet the adapters after a
            // failure still run.
            success &= adapterSuccess;
        }

        final long now = System.currentTimeMillis();
        // If no adapter ran (none returned, or all skipped), success stays true and the failure
        // count is reset.
        if (success) {
            prefs.edit().putLong(KEY_LAST_SUCCESS_TIME, now).putInt(KEY_FAILURE_COUNT, 0).commit();
            broadcast(SYNC_SUCCESS_ACTION, syncId, null);
        } else {
            // Example: after three failed runs in a row the count is 3, and the next run that is
            // not forced waits getBackOffMinutes(config, 3) from this time.
            prefs.edit().putLong(KEY_LAST_FAILURE_TIME, now)
                    .putInt(KEY_FAILURE_COUNT, prefs.getInt(KEY_FAILURE_COUNT, 0) + 1).commit();
            // Timeout is reported whenever the Countdown has run out by now, even if an adapter's
            // failure came first; otherwise plain failure.
            broadcast(countdown.expired() ? SYNC_TIMEOUT_ACTION : SYNC_FAILURE_ACTION, syncId, null);
        }
        if (Ln.isDebugEnabled()) {
            Ln.d("Sync %d finished: %s", syncId, success ? "success" : (countdown.expired() ? "timeout" : "failure"));
        }
    }

    /**
     * A run that is not forced waits out the back-off after failures (initial delay, grown by the
     * recede factor per further failure, up to the maximum) and the least gap after a success.
     */
    private boolean isSyncDue(FilePref prefs, Configurator config, long now) {
        final int failures = prefs.getInt(KEY_FAILURE_COUNT, 0);
        if (failures > 0) {
            final long backOffMs = getBackOffMinutes(config, failures) * MINUTE_MS;
            final long lastFailure = prefs.getLong(KEY_LAST_FAILURE_TIME, 0);
            // The back-off is measured from the last failure. With the defaults, one failure means
            // a 2 minute wait.
            if (now - lastFailure < backOffMs) {
                if (Ln.isDebugEnabled()) {
                    Ln.d("Sync skipped - backing off %d ms after %d failure(s)", backOffMs, failures);
                }
                return false;
            }
        }
        final long lastSuccess = prefs.getLong(KEY_LAST_SUCCESS_TIME, 0);
        // Checked even after the back-off has passed. With the defaults, a run within 2 minutes of
        // the last success is skipped.
        if (lastSuccess > 0 && now - lastSuccess < config.getMinMinutesBetweenSyncs() * MINUTE_MS) {
            if (Ln.isDebugEnabled()) {
                Ln.d("Sync skipped - last sync was less than %d minutes ago", config.getMinMinutesBetweenSyncs());
            }
            return false;
        }
        return true;
    }

    /**
     * @return the wait after the given number of consecutive failures, in minutes
     */
    static long getBackOffMinutes(Configurator config, int failures) {
        // Called with failures of at least 1. With the defaults: 1 failure gives 2 * 1.5^0 = 2; 3
        // failures give 2 * 1.5^2 = 4.5; 14 failures give about 389, which the cap below cuts to
        // 300.
        double delay = config.getInitialFailureDelayMin() * Math.pow(config.getFailureRecedeFactor(), failures - 1);
        // The long cast truncates, so 4.5 becomes 4 minutes.
        return (long) Math.min(delay, config.getMaxFailureDelayMin());
    }

    private void randomDelay(Configurator config) {
        final int min = config.getMinRandomDelaySec();
        final int max = config.getMaxRandomDelaySec();
        // nextInt(max - min + 1) yields 0 to max - min, so the delay lies in [min, max], both ends
        // included; the defaults give 0 to 60 s. When max is not above min, min is used.
        final int delaySec = (max > min) ? min + mRandom.nextInt(max - min + 1) : min;
        if (delaySec > 0) {
            try {
                // Blocks the worker thread, so intents queued behind this one wait as well.
                Thread.sleep(delaySec * 1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the run then goes on without the rest of the delay.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A user counts as active unless the last SDK launch is known and older than the maximum.
     */
    private boolean isActiveUser(Configurator config, long now) {
        // Without the SDK's app preferences, the last launch is taken as 0, which counts as
        // active.
        final long lastLaunch = (DalrodexSdk.getAppPref() != null) ? DalrodexSdk.getLastDalrodexSDKLaunched() : 0;
        // With the default of 10080 minutes, a launch within the last seven days counts as active.
        return lastLaunch <= 0 || now - lastLaunch <= config.getMaxMinutesFromLastLaunch() * MINUTE_MS;
    }

    private Collection<SyncAdapter> getAdaptersToRun(String requestedCsv, FilePref prefs) {
        final SyncService syncService = MoDi.getInjector(this).getInstance(SyncService.class);
        final List<SyncAdapterCategory> categories = new ArrayList<SyncAdapterCategory>();
        if (requestedCsv == null) {
            // Alarm runs carry no categories: all of them are meant.
            categories.addAll(Arrays.asList(SyncAdapterCategory.values()));
        } else {
            categories.addAll(syncService.parseAdapterCategories(requestedCsv));
        }
        // Blocked categories are removed after the request is resolved, so a category that is both
        // requested and blocked is not run.
        categories.removeAll(syncService.parseAdapterCategories(prefs.getString(KEY_BLOCKED_ADAPTERS, null)));

        final SyncAdapterProvider provider = MoDi.getInjector(this).getInstance(SyncAdapterProvider.class);
        // The provider decides which adapters belong to each category; the collection's iteration
        // order is the order they run in.
        return provider.getAdapters(categories.toArray(new SyncAdapterCategory[categories.size()]));
    }

    /**
     * Sends a status broadcast to this package only. The data is a hierarchical package URI so
     * that SyncServiceImpl's filter (scheme "package", authority = package name) matches it.
     */
    private void broadcast(String action, int syncId, Class<?> adapterClass) {
        Intent intent = new Intent(action, Uri.parse("package://" + getPackageName()));
        // Every category of an intent must be listed in a filter for it to match, so receivers
        // must declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(KEY_SYNC_ID, syncId);
        if (adapterClass != null) {
            intent.putExtra(KEY_ADAPTER_CLASS, adapterClass.getName());
        }
        sendBroadcast(intent);
    }

    /**
     * Holds the sync rules set by DalrodexSdk.initSync. One instance per application (MoDi).
     */
    public static class Configurator {
        /**
         * These defaults hold until setConfiguration is called; names ending in Min or Minutes are
         * in minutes, Sec or Seconds in seconds.
         */
        private int mInitialFailureDelayMin = 2;
        private float mFailureRecedeFactor = 1.5f;
        private int mMaxFailureDelayMin = 300;
        private int mMinRandomDelaySec = 0;
        private int mMaxRandomDelaySec = 60;
        private int mMinMinutesBetweenSyncs = 2;
        /**
         * 1500 minutes is 25 hours.
         */
        private int mPeriodicSyncMinutes = 1500;
        /**
         * 10080 minutes is seven days.
         */
        private long mMaxMinutesFromLastLaunch = 10080;
        private int mDefaultTimeoutSeconds = 12;

        @Inject
        public Configurator() {
        }

        /**
         * @param defaultTimeoutSeconds timeout of runs started without one (the periodic alarm)
         */
        public synchronized void setConfiguration(int initialFailureDelayMin, float failureRecedeFactor, int maxFailureDelayMin,
                int minRandomDelaySec, int maxRandomDelaySec, int minMinutesBetweenSyncs, int periodicSyncMinutes,
                long maxMinutesFromLastLaunch, int defaultTimeoutSeconds) {
            mInitialFailureDelayMin = initialFailureDelayMin;
            mFailureRecedeFactor = failureRecedeFactor;
            mMaxFailureDelayMin = maxFailureDelayMin;
            mMinRandomDelaySec = minRandomDelaySec;
            mMaxRandomDelaySec = maxRandomDelaySec;
            mMinMinutesBetweenSyncs = minMinutesBetweenSyncs;
            mPeriodicSyncMinutes = periodicSyncMinutes;
            mMaxMinutesFromLastLaunch = maxMinutesFromLastLaunch;
            mDefaultTimeoutSeconds = defaultTimeoutSeconds;
        }

        /**
         * Each getter locks the same object as setConfiguration, so a single value read was fully
         * written; a run that reads several getters can still see values from two separate calls.
         */
        synchronized int getInitialFailureDelayMin() { return mInitialFailureDelayMin; }
        synchronized float getFailureRecedeFactor() { return mFailureRecedeFactor; }
        synchronized int getMaxFailureDelayMin() { return mMaxFailureDelayMin; }
        synchronized int getMinRandomDelaySec() { return mMinRandomDelaySec; }
        synchronized int getMaxRandomDelaySec() { return mMaxRandomDelaySec; }
        synchronized int getMinMinutesBetweenSyncs() { return mMinMinutesBetweenSyncs; }
        synchronized int getPeriodicSyncMinutes() { return mPeriodicSyncMinutes; }
        synchronized long getMaxMinutesFromLastLaunch() { return mMaxMinutesFromLastLaunch; }
        synchronized int getDefaultTimeoutSeconds() { return mDefaultTimeoutSeconds; }
    }
}
