/*
 * Builds one DalrodexSdk.Settings from SettingsLoader keys with built-in defaults, plus the stored
 * last-launch time and install referrer, and relays host lifecycle calls to the internal SDK
 * listener. The host gets a single DalrodexLifecycleListener through the synchronized getter and
 * calls onApplicationCreate from its Application. It then calls onMainActivityCreate, which starts
 * SDK init once and hands back a DalrodexInitTask to wait on. onGameStart writes the current time
 * to the DalrodexPublicSdk file prefs, and a listener built in a later process reads it back as
 * lastGameLaunchTime.
 */
package norrolio.publicsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.analytics.MarketReferrerReceiver;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.L;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.common.utils.SettingsLoader;

/**
 * Entry point for host games: builds settings from SettingsLoader and FilePref and forwards
 * lifecycle events to the internal DalrodexSdk listener.
 */
public class DalrodexPublicSdk {

    private static final String PREF_NAME = "DalrodexPublicSdk";

    private static final int DEFAULT_INIT_TIMEOUT_SECONDS = 6;

    private static final String EXTERNAL_APP_COMPILER_VERSION = "external";

    private static final String PREF_LAST_GAME_LAUNCH_TIME_UNIXTIME =
            "last.game.launch.time.unixtime";

    private static final String MOB_PARTNER_CAMPAIGN_ID = "558";

    private static DalrodexLifecycleListener sLifeCycleListener;

    /**
     * A lazy singleton guarded by the class lock. The first caller's application context builds
     * it, and later contexts are ignored. getApplicationContext must return an Application, or the
     * cast throws ClassCastException.
     */
    public static synchronized DalrodexLifecycleListener getLifecycleListener(Context context) {
        if (sLifeCycleListener == null) {
            sLifeCycleListener = new DalrodexLifecycleListener((Application) context.getApplicationContext());
        }

        return sLifeCycleListener;
    }

    public static class DalrodexLifecycleListener {

        private final Application mApp;

        private final DalrodexSdk.LifecycleListener mInternalListener;

        private final DalrodexSdk.Settings mSettings;

        /**
         * Null until the first onMainActivityCreate. After that, every init task wraps this one
         * future.
         */
        private Future<DalrodexSdk.DalrodexInitResult> mInitResult;

        protected DalrodexLifecycleListener(Application app) {
            mInternalListener = DalrodexSdk.getLifecycleListener();
            mApp = app;
            // Settings are read once here, so loader values or prefs changed after construction
            // are not seen by this listener.
            mSettings = readSettings();
        }

        public void onApplicationCreate() {
            // Analytics is started before the internal listener, using the track id resolved in
            // configureAnalytics.
            GoogleAnalytics.init(mApp, mSettings.analyticsTrackId, 20,
                    DalrodexSdk.isDebug());

            mInternalListener.onApplicationStart(mApp, mSettings);
        }

        private void configureAnalytics(DalrodexSdk.Settings settings, SettingsLoader loader) {
            final FilePref installationPrefs = new FilePref(mApp, DalrodexSdk.INSTALLATION_PREFS_NAME);
            // Null when no referrer has been stored under the market referrer key in the
            // installation prefs.
            final String marketReferrer = installationPrefs.getString(
                    MarketReferrerReceiver.MARKET_REFERRER_PREF_KEY, null);

            final String internalTrackId = "UA-XXXXXXXX-X";
            settings.analyticsTrackId = loader.readString("AnalyticsTrackId", internalTrackId);

            final String internalCampaignId = "utm_campaign=campaign_alpha_final"
                    + "&utm_source=source_alpha_final"
                    + "&utm_medium=medium_alpha_final"
                    + "&utm_term=term_alpha_final"
                    + "&utm_content=content_alpha_final";

            // A stored market referrer wins. Otherwise the configured AnalyticsCampaignId is used,
            // falling back to the built-in utm query string.
            settings.analyticsReferrer = (marketReferrer != null) ?  marketReferrer : loader.readString("AnalyticsCampaignId", internalCampaignId);

            settings.useAnalyticsUUID = false;
        }

        private DalrodexSdk.Settings readSettings() {
            final FilePref pref = new FilePref(mApp, PREF_NAME);

            final SettingsLoader loader = MoDi.getInjector(mApp).getInstance(SettingsLoader.class);

            // Debug is read first so logging is on before the remaining settings load. A false
            // value never calls setDebug, so it leaves the current debug state as it is.
            boolean isDebug = loader.readBoolean("debug", false);
            if (isDebug) {
                DalrodexSdk.setDebug(isDebug);
                Ln.init(mApp);
                L.enable(mApp.getPackageName());
            }

            final DalrodexSdk.Settings ret = new DalrodexSdk.Settings();
            // Holds the milliseconds-since-epoch value written by a previous onGameStart, or 0
            // when none has been stored.
            ret.lastGameLaunchTime = pref.getLong(PREF_LAST_GAME_LAUNCH_TIME_UNIXTIME, 0);
            ret.catalogCategory = "Featured";
            ret.predefinedBadgesAssetsFile = "predefined_badges.json";

            // Sync defaults: a 2 minute initial failure delay with a 1.5 factor, a maximum failure
            // delay of 60*5 = 300 minutes, a random delay of 0 to 60 seconds, and at least 2
            // minutes between syncs.
            ret.initialFailureDelayMin = loader.readInt("SyncInitialFailureDelayMin", 2);
            ret.failureRecedeFactor = loader.readFloat("SyncFailureRecedeFactor", 1.5f);
            ret.maxFailureDelayMin = loader.readInt("SyncMaxFailureDelayMin", 60*5);
            ret.minRandomDelaySec = loader.readInt("SyncMinRandomDelaySec", 0);
            ret.maxRandomDelaySec = loader.readInt("SyncMaxRandomDelaySec", 60);
            ret.minMinutesBetweenSyncs = loader.readInt("SyncMinMinutesBetweenSyncs", 2);
            // Defaults are 60*25 = 1500 minutes (25 hours) here and 60*24*7 = 10080 minutes (seven
            // days) on the next line.
            ret.periodicSyncMinutes = loader.readInt("SyncPeriodicSyncMinutes", 60*25);
            ret.maxMinutesFromLastLaunch = loader.readInt("SyncMaxMinutesFromLastLaunch", 60 * 24 * 7);

            // Fixed at 6 seconds and not read from the loader. commonInit multiplies it by 1000,
            // giving 6000 ms.
            ret.initDelaySeconds = DEFAULT_INIT_TIMEOUT_SECONDS;

            ret.mobPartnerCampaignId = MOB_PARTNER_CAMPAIGN_ID;

            ret.gameNotificationsDownloadUri = loader.readString("GameNotificationsDownloadUrl",
                    "http://notifications.example/Services/CompressedNotificationService/json/GetGamesNotifications.json");

            // Fills the analytics track id, referrer and UUID flag on the same Settings object.
            configureAnalytics(ret, loader);

            ret.welcomeNotificationUrl = loader.readString("WelcomeNotificationsDownloadUrl",
                    "http://assets.example/dalrodex_launch/getNotification");

            ret.userDataUpdateUrl = loader.readString("UserDataUpdateUrl",
                    "https://gameserver.example/Services/ClientAccountService/json/UpdateUserData");

            ret.userDataLoginUrl = loader.readString("UserDataLoginUrl",
                    "https://gameserver.example/Services/ClientAccountService/json/GetServerUserId?clientUserId={clientUserId}&idType={idType}");

            ret.syncCategoriesUrl = loader.readString("SyncCategoriesUrl",
                    "http://gameserver.example/services/CompressedCatalogService/json/GetCompressedTags?catalogName=Dalrodex_Launch");

            ret.syncResolutionsUrl = loader.readString("SyncResolutionsUrl",
                    "http://assets.example/dalrodex_launch/getallresolutions");

            ret.syncCatalogUrl = loader.readString("SyncCatalogUrl",
                    "http://gameserver.example/services/CompressedCatalogService/json/GetCompressedApps?catalogName=Dalrodex_Launch&width=%1$d&height=%2$d&supportDiff=true");

            ret.syncMissionsUrl = loader.readString("SyncMissionsUrl",
                    "http://gameserver.example/services/CompressedCatalogService/json/GetCompressedMissions?catalogName=Dalrodex_Launch&supportDiff=true");

            ret.remoteLoggerEnabled = loader.readBoolean("RemoteLoggerEnabled", true);
            ret.remoteLoggerUploadUrl = loader.readString("RemoteLoggerUrl", "https://gameserver.example/services/LoggingService/WriteToLog");
            ret.remoteLoggerDumpSizeThresholdBytes = loader.readInt("RemoteLoggerDumpSizeThresholdBytes", 2048);
            ret.remoteLoggerDumpTimeThresholdMs = loader.readInt("RemoteLoggerDumpTimeThresholdMs", -1);
            // 2097152 bytes is 2 MiB.
            ret.remoteLoggerFileSizeLimitBytes = loader.readInt("RemoteLoggerFileSizeLimitBytes", 2097152);
            ret.remoteLoggerLogEntrySizeLimitBytes = loader.readInt("RemoteLoggerEntrySizeLimitBytes", 4096);
            ret.remoteLoggerCampaignId = loader.readString("RemoteLoggerCampaignId", "externalgame_log");
            ret.remoteLoggerCompilerVersion = EXTERNAL_APP_COMPILER_VERSION;
            ret.socialNetworkAppId = loader.readString("SocialNetworkAppId", "YOUR_SOCIAL_NETWORK_APP_ID");
            return ret;
        }

        public void onGameExit() {
            mInternalListener.onGameExit();
        }

        public void onGameStart() {
            mInternalListener.onGameStart();

            final FilePref pref = new FilePref(mApp, PREF_NAME);
            // commit writes synchronously. mSettings keeps the older value, and only settings read
            // later pick this time up.
            pref.edit()
                    .putLong(PREF_LAST_GAME_LAUNCH_TIME_UNIXTIME, System.currentTimeMillis())
                    .commit();
        }

        public void onGamePause() {
            mInternalListener.onGamePause();
        }

        /**
         * Both overloads hand their arguments to the internal listener and share commonInit, so calling either one
         * repeatedly starts the SDK only once.
         */
        public DalrodexInitTask onMainActivityCreate(Activity gameMainActivity, int contentViewLayoutResourceId) {
            mInternalListener.onMainActivityCreate(gameMainActivity, contentViewLayoutResourceId);
            return commonInit();
        }

        public DalrodexInitTask onMainActivityCreate(Activity gameMainActivity, View contentViewLayout) {
            mInternalListener.onMainActivityCreate(gameMainActivity, contentViewLayout);
            return commonInit();
        }

        /**
         * A helper method to prevent the need of initing dalrodex multiple times.
         */
        private DalrodexInitTask commonInit() {

            // Makes init run once per listener. Later calls reuse mInitResult and only wrap it in
            // a new DalrodexInitTask.
            if (mInitResult == null) {
                // null checks
                if (mApp == null || mSettings == null) {
                    throw new IllegalStateException("DalrodexSdk: onMainActivityCreate() was called before onApplicationCreate()");
                }

                // Goes through the shared singleton, so the internal onGameStart fires and the
                // launch time is stored. mSettings still carries the previous launch time read in
                // the constructor.
                DalrodexPublicSdk.getLifecycleListener(mApp).onGameStart();
                DalrodexSdk.setGameRunning(true);

                // The Notifications and Promotions sync categories are handed to init to be
                // unblocked after it completes.
                final List<SyncAdapterProvider.SyncAdapterCategory> categoriesToUnblockAfterInit = Arrays.asList(
                        SyncAdapterProvider.SyncAdapterCategory.Notifications, SyncAdapterProvider.SyncAdapterCategory.Promotions
                );

                // With the default of 6 seconds this passes 6000 ms. The future is kept, so every
                // later call shares the same result.
                mInitResult = DalrodexSdk.init(mApp, mSettings.initDelaySeconds * 1000, categoriesToUnblockAfterInit);
            }

            return new DalrodexInitTask(mInitResult);
        }
    }


    public static class DalrodexInitTask {

        private final Future<DalrodexSdk.DalrodexInitResult> mInitResult;

        private DalrodexInitTask(Future<DalrodexSdk.DalrodexInitResult> initResult) {
            this.mInitResult = initResult;
        }

        /**
         * Blocks the calling thread with no timeout until init finishes. Returns null if
         * interrupted or if init threw, so callers must handle null.
         */
        public DalrodexSdk.DalrodexInitResult execute() {
            try {
                return mInitResult.get();
            } catch (InterruptedException e) {
                Ln.e(e, "DalrodexInitTask getResult exception");
            } catch (ExecutionException e) {
                Ln.e(e, "DalrodexInitTask getResult exception");
            }
            return null;
        }
    }
}
