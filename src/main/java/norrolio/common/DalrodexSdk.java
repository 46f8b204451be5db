/*
 * Wires a game into the SDK through static state. The host first calls the lifecycle listener's
 * onApplicationStart with a Settings object; that call fills the shared services, preferences,
 * billing, notifications, logging, navigation and sync adapters, and builds the migration task.
 * init must come after it: on a worker thread it bootstraps, runs that migration, sets up awards
 * and billing, then waits on an Exchanger for a user-data sync and returns the worse of the
 * bootstrap and sync results. requestUserSync is the common path for every user sync. It opens one
 * category, tags the run with a random id and reopens the listed categories when that run ends.
 */
package norrolio.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.arellomobile.android.push.PushManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import mobpartner.ad.sdk.MobPartnerSDK;

import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.billing.AmazonStoreBilling;
import norrolio.common.billing.GooglePlayBilling;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.logger.SSLAcceptAllLogSyncUploader;
import norrolio.common.logger.faults.LoggedExceptionHandler;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.services.notifications.GameNotificationsManager;
import norrolio.common.services.promotions.PromotionsService;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.CollectionUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.HttpUtils;
import norrolio.common.utils.L;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.common.utils.StrictModeDisabler;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.BadgeUnlockedMessage;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.MissionUpdatedMessage;
import norrolio.gameconsole.core.models.messages.NewMissionMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGameSocialService;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.services.NoServiceInstalledException;
import norrolio.gameconsole.services.SocialService2;
import norrolio.gameconsole.services.SocialServiceFactory;
import norrolio.gameconsole.services.impl.WelcomeNotificationManager;
import norrolio.gameconsole.social.SocialNetwork;
import norrolio.gameconsole.sync.CatalogSyncAdapter;
import norrolio.gameconsole.sync.MissionsSyncAdapter;
import norrolio.gameconsole.sync.RemotelyControlledVarsSyncAdapter;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.sync.UserDataUpSyncAdapter;
import norrolio.gameconsole.views.OverlayManager;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.MissionWallDrawerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. The fields are shared between the caller's thread, init's worker, the
 * notification and push executors and the sync callbacks.
 */
public class DalrodexSdk {

	public static final String SHOW_GAME_PAGE_ACTION = "norrolio.common.DalrodexSdk.SHOW_GAME_PAGE_ACTION";

    /** Sync init timeout in seconds, taken from Settings.initDelaySeconds */
	public static int DEFAULT_SYNC_INIT_TIMEOUT_SECONDS;

	public static boolean mGameRunning = false;
	/**
	 * Single listener instance handed out by getLifecycleListener. The host forwards application,
	 * activity and game events to it.
	 */
	private static LifecycleListener myLifecycleListener = new SdkLifecycleListener();
	
	/**
	 * isStandalone compares the running package with this name, and setGameRunning ignores calls
	 * when they match. The migration task reads this package's version code.
	 */
	public static final String DALRODEX_STANDALONE_PACKAGE_NAME = "dalrodex.norrolio.gameconsole.com";

	/**
	 * Separate preference file holding the last seen version parts. checkIfUpdated reads it and
	 * rewrites it to detect an upgrade between launches.
	 */
	private static final String VERSION_INFO_PREF_NAME = "norrolio.common.DalrodexSdk.version.info";
	private static final String VERSION_INFO_PREF_KEY_MAJOR = "version.major";
	private static final String VERSION_INFO_PREF_KEY_MINOR = "version.minor";
	private static final String VERSION_INFO_PREF_KEY_BUILD = "version.build";
	private static final String VERSION_INFO_PREF_KEY_VERSION_CODE = "version.version.code";

	/**
	 * Epoch milliseconds of the last init call, kept in the general preferences. Zero means init
	 * has never run, which checkIfUpdated treats as a first launch.
	 */
	private static final String PREF_LAST_TIME_SDK_LAUNCHED = "DalrodexSDK.LastTimeSDKLaunched";
    private static final String PREF_SHOULD_UPDATE_USER_DATA = "DalrodexSDK.ShouldUpdateUserData";

    /**
     * Preference flag written through setFullSyncPerformed. The full migration step in
     * importOldUserData runs only once this flag is true.
     */
    private static final String KEY_FULL_SYNC_PERFORMED = "FullSyncPerformed";

	/**
	 * Shared cloud variables that record migration progress. importOldUserData treats a step as
	 * done when its variable equals 1 and writes 1f after that step, so a finished step is not
	 * repeated.
	 */
	protected static final String CLOUD_VAR_BASIC_DATA_MIGRATED = "##BasicDataMigrated##";
    protected static final String CLOUD_VAR_ALL_DATA_MIGRATED = "##AllDataMigrated##";

	public static final String INSTALLATION_PREFS_NAME = "installation";
	public static final String GAME_LAUNCH_SOURCE_EXTRA = "game.launch.source";

    /**
     * Intent extras set by showCatalog, showGamePage and showDrawer: the calling game's package
     * name and the LAUNCH_EVENT_ value that opened the screen.
     */
    public static final String BUNDLED_PACKAGE_NAME_KEY = "norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY";
    public static final String BUNDLED_LAUNCH_EVENT_KEY = "norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY";

	public static final String LAUNCH_EVENT_GAME_LAUNCHER = "launchEvent_gameFromLauncher";
	public static final String LAUNCH_EVENT_GOTO_MENU_MORE_GAMES = "launchEvent_gotoMenuMoreGames";
	public static final String LAUNCH_EVENT_GAME_NOTIFICATION = "launchEvent_gameNotification";
	public static final String LAUNCH_EVENT_MORE_GAMES= "launchEvent_moreGames";
	public static final String LAUNCH_EVENT_MISSION_PAGE = "launchEvent_gameMissionPage";
	public static final String LAUNCH_EVENT_DRAWER = "launchEvent_drawer";
	public static final String LAUNCH_EVENT_EXIT_GAME = "launchEvent_exitGame";
	public static final String LAUNCH_EVENT_OVERLAY = "launchEvent_overlay";

    public static final String EXTERNAL_DIRECTORY = ".norrolio_dalrodex";

	/**
	 * Highest version code of the standalone package whose data is still imported. The migration
	 * task skips higher versions.
	 */
	private final static int MAX_OLD_PS_VERSION_CODE = 37; // For migration
	
	private static String sSocialNetworkAppId;

	/**
	 * Set first thing in onApplicationStart. createSocialNetwork, getOverlayManager,
	 * setGameRunning and the billing checks all depend on that call having happened.
	 */
	static Application sApp;
	/**
	 * General preferences, created in onApplicationStart or early by setFullSyncPerformed.
	 * setLastDalrodexSDKLaunched, getLastDalrodexSDKLaunched and getFullSyncPerformed use it
	 * directly, so one of those creators must run first.
	 */
	private static FilePref mAppPrefs;
	/**
	 * Assigned by the connection callback in importOldUserData. It is used there for the coin
	 * balance, badge unlock states and the game id.
	 */
	private static IGameSocialService mSocialService;
	private static SyncService mSyncService;
	static GameNotificationsManager mNotificationsManager;
	private static ICatalogService mCatalogService;
	private static IAccountService mAccountService;
    private static BootstrapService sBootstrapService;

	private static boolean sDebug;

    /* package */static String sBillingPublicKey;
    /* package */static GooglePlayBilling sGooglePlayBilling;
	private static AmazonStoreBilling sAmazonStoreBilling;

    /**
     * Given to the crash handler, but only if it is set before onApplicationStart reaches
     * initRemoteLogger.
     */
    private static Runnable sOnCrashAction;
    private static IObserver<PackageStateEventArgs> mPackageStateChangedObserver;

    /**
     * The handler that was in place before initRemoteLogger installed the logging handler. It
     * stays reachable through getDefaultExceptionHandler.
     */
    private static Thread.UncaughtExceptionHandler sDefaultExceptionHandler;

    /**
     * Declaration order matters. init compares results by ordinal and keeps the lower one, so
     * INTERRUPTED ranks worst and SUCCESS best.
     */
    public enum DalrodexInitResult {
        INTERRUPTED,
        FAILURE,
        TIMEOUT,
        SUCCESS
    }

    /**
     * Callbacks the host game forwards to the SDK. onApplicationStart must run before init and
     * before any other entry point that uses the static services, because that is where those
     * services are assigned.
     */
    public interface LifecycleListener {
        void onApplicationStart(Application app, Settings settings);

        void onCrash();

        void onGameExit();

        void onGamePause();

        void onGameStart();

        /**
         * Both overloads wrap the game's layout in the SDK container. This one takes a layout
         * resource id to inflate; the other takes a view that is already built.
         */
        void onMainActivityCreate(Activity activity, int contentViewLayoutResourceId);

        void onMainActivityCreate(Activity activity, View contentViewLayout);
    }

	public static FilePref getAppPref() {
		return mAppPrefs;
	}

    /**
     * Creates the preferences file if onApplicationStart has not done so yet, so this can be
     * called early. It commits the flag that gates the full migration step.
     */
    public static void setFullSyncPerformed(Context ctx, boolean value) {
        if (mAppPrefs == null) {
            mAppPrefs = new FilePref(ctx, GENERAL_PREFS_NAME);
        }

        mAppPrefs.edit().putBoolean(KEY_FULL_SYNC_PERFORMED, value).commit();
    }

    /**
     * Returns false when no full sync was ever recorded.
     */
    private static boolean getFullSyncPerformed(){
        return mAppPrefs.getBoolean(KEY_FULL_SYNC_PERFORMED, false);
    }

    public static void setOnCrashAction(Runnable onCrashAction) {
        sOnCrashAction = onCrashAction;
    }

    public static Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
        return sDefaultExceptionHandler;
    }

    public static final IAccountService getAccountService() {
		return mAccountService;
	}
	
	public static final ICatalogService getCatalogService() {
		return mCatalogService;
	}
	
	public static final SyncService getSyncService() {
		return mSyncService;
	}
	
	public static final LifecycleListener getLifecycleListener() {
		return myLifecycleListener;
	}

    static Runnable sMigrationTask;

    /**
     * Builds the package-state observer on the first call and returns that same observer
     * afterwards. The managers fetched on the first call are the ones it keeps. On each event it
     * looks up the changed package in the local app repository and, when the app is found,
     * refreshes its installed state. Repository errors are logged and then ignored.
     */
    private static IObserver<PackageStateEventArgs> getPackageStateChangedObserver(final Application applicationContext) {
        final IAppManager appManager = MoDi.getInjector(applicationContext).getInstance(IAppManager.class);
        final IAnalyticsManager analyticsManager = MoDi.getInjector(applicationContext).getInstance(IAnalyticsManager.class);

        if(mPackageStateChangedObserver == null) {
            mPackageStateChangedObserver = new IObserver<PackageStateEventArgs>() {
                @Override
                public void onChanged(IObservable<PackageStateEventArgs> sender, PackageStateEventArgs eventArgs) {
                    norrolio.gameconsole.core.models.Application app = null;
                    try {
                        app = appManager.getLocalRepository().getByPackage(eventArgs.getPackageName());
                    } catch (IOException e) {
                        Ln.e(e);
                    }

                    // Packages that are not in the local repository, or whose lookup threw, are
                    // left alone.
                    if(app != null) {
                        try {
                            if(Ln.isDebugEnabled()) {
                                Ln.d("Updating app installed state of app %s", app.toString());
                            }

                            appManager.updateAppState(app);
                        } catch (IOException e) {
                            Ln.e(e, "Failed to update the app [%s] state after installation", app.toString());
                        }
                    }
                }
            };
        }
        return mPackageStateChangedObserver;
    }

    public static boolean isStandalone(Context context) {
		return DALRODEX_STANDALONE_PACKAGE_NAME.equals(context.getPackageName());
	}

	/**
	 * Imports progress from the old standalone console into the current data. It locks sync first;
	 * the social service factory then connects asynchronously, and its callback migrates coins, XP
	 * and unlocked badges. Every way out calls unlockSync: completion, disconnection, or the
	 * factory reporting failure. unlockSync reopens user-data download and reruns init's sync if
	 * init tried one in the meantime.
	 */
	static void importOldUserData(Application context, String predefindBadgesListFilename) {
        lockSync();

		// Two service handles are in play. This locally built one serves cloud variables and XP;
		// the one passed to the callback serves coins, badge states and the game id.
		final SocialService2 socialService = new SocialService2(context);
		final MoDi injector = MoDi.getInjector(context);
		final IAwardsManager awardsManager = injector.getInstance(IAwardsManager.class);
		final IAppManager appManager = injector.getInstance(IAppManager.class);
		final IResourceHelper resourceHelper = injector.getInstance(IResourceHelper.class);
        final IMissionRepository missionRepository = injector.getInstance(IMissionRepository.class);

        // Only used to label the analytics page. It turns false once the full step runs, so a run
        // that performs both steps reports Full.
        final AtomicBoolean isDoingBasicMigration = new AtomicBoolean(true);

		final boolean isSuccessful = SocialServiceFactory.getSocialService(context, new SocialServiceFactory.IConnectionCallback() {
			@Override
			public void onServiceConnected(IGameSocialService socialServiceFromCallback) {
				mSocialService = socialServiceFromCallback;

                boolean shouldMigrateBadges = false;

				try {
					boolean dataMigrated = false;
					try {
						// A missing service leaves the flag false, so the basic step is attempted.
						dataMigrated = socialService.getSharedCloudVariable(CLOUD_VAR_BASIC_DATA_MIGRATED) == 1;
						if(Ln.isDebugEnabled()) {
							Ln.d("Performed basic migration ? %b", dataMigrated);
						}
					} catch (NoServiceInstalledException e) {
                        // ##BasicDataMigrated## will be set.
                    }

                    boolean fullyMigrated = false;
                    try {
                        fullyMigrated = socialService.getSharedCloudVariable(CLOUD_VAR_ALL_DATA_MIGRATED) == 1;
                        if(Ln.isDebugEnabled()) {
                            Ln.d("Performed full migration ? %b", fullyMigrated);
                        }
                    } catch (NoServiceInstalledException e) {
                        // ##AllDataMigrated## will be set.
                    }
					
					// Basic step: copy the old coin balance and XP into the awards manager, then
					// mark the step done so a later launch does not repeat it.
					if (!dataMigrated) {
						if(Ln.isDebugEnabled()) {
							Ln.d("Doing basic migration");
						}

						int oldCoins = mSocialService.queryCoinBalance();
						
						awardsManager.setCoinBalance(IAwardsManager.CoinType.Regular, oldCoins);

						int oldXp = socialService.getPlayerXp();
						
						awardsManager.setExperiencePoints(oldXp);

						HashMap<String, Float> cloudVarsToSet = new HashMap<String, Float>();
						cloudVarsToSet.put(CLOUD_VAR_BASIC_DATA_MIGRATED, 1f);
						socialService.setAllCloudVariables(cloudVarsToSet, true);
                        shouldMigrateBadges = true;
					}

                    // Full step: needs an unfinished full migration and a full sync recorded
                    // through setFullSyncPerformed. Until both hold, it waits for a later launch.
                    if (!fullyMigrated && getFullSyncPerformed()) {
                        if(Ln.isDebugEnabled()) {
                            Ln.d("Doing full migration");
                        }

                        shouldMigrateBadges = true;

                        HashMap<String, Float> cloudVarsToSet = new HashMap<String, Float>();
                        cloudVarsToSet.put(CLOUD_VAR_ALL_DATA_MIGRATED, 1f);
                        socialService.setAllCloudVariables(cloudVarsToSet, true);

                        isDoingBasicMigration.set(false);
                    }

                    // Either step triggers the badge replay. The asset maps package names to
                    // arrays of old badge names. Each name still unlocked in the old service marks
                    // its matching mission complete, saves it, and queues it on the down-sync
                    // adapter.
                    if(shouldMigrateBadges) {
                        JSONObject badgeMapping = loadPredefinedBadgeMapping(resourceHelper, predefindBadgesListFilename);

                        Iterator<String> keys = badgeMapping.keys();

                        while(keys.hasNext()) {
                            String gameName = keys.next();

                            // get badges from file
                            JSONArray mappedBadgeNames = badgeMapping.getJSONArray(gameName);

                            // find app corresponding to game name
                            norrolio.gameconsole.core.models.Application app = null;
                            try {
                                // A failed or empty lookup skips only this game; the remaining
                                // games in the mapping are still processed.
                                app = appManager.getLocalRepository().getByPackage(gameName);
                            } catch (IOException e) {
                                Ln.e(e, "Data Migration: Cannot load app %s from repository", gameName);
                                continue;
                            }

                            if(app == null) {
                                if(Ln.isDebugEnabled()) {
                                    Ln.d("Migration - App %s not found in local repository - can't continue", gameName);
                                }
                                continue;
                            }

                            // Points the old service at this game so the unlock checks below read
                            // this game's badges.
                            mSocialService.setGameUID(gameName);

                            if(Ln.isDebugEnabled()) {
                                Ln.d("Migration - number of badges to unlock: %d", mappedBadgeNames.length());
                            }

                            UserDataDownSyncAdapter ddAdapter = injector.getInstance(UserDataDownSyncAdapter.class);

                            // for each of the names -
                            for(int i=0; i<mappedBadgeNames.length(); i++) {
                                String oldBadgeName = mappedBadgeNames.getString(i);

                                boolean isBadgePurchased = mSocialService.isBadgeUnlocked(oldBadgeName);

                                if(Ln.isDebugEnabled()) {
                                    Ln.d("Migration - badge %s unlock state in PS1: %b", oldBadgeName, isBadgePurchased);
                                }

                                if(isBadgePurchased) {
                                    // find corresponding mission in current applications
                                    Mission missionToComplete = awardsManager.getMission(app, oldBadgeName);

                                    // if could find
                                    if(missionToComplete == null) {
                                        if(Ln.isDebugEnabled()) {
                                            Ln.d("Migration - badge %s is NOT unlocked in PS2 because it's mission is not available at the moment.", oldBadgeName);
                                        }
                                    } else {
                                        missionToComplete.setCompleted(true);
                                        missionRepository.update(missionToComplete);

                                        ddAdapter.addCompletedMission(missionToComplete);

                                        if(Ln.isDebugEnabled()) {
                                            Ln.d("Migration - badge %s is now unlocked in PS2", oldBadgeName);
                                        }
                                    }
                                }

                            }
                        }

                        // The Success page is sent only when badges were processed. Any exception
                        // in either step lands in the catch below and sends the Failure page with
                        // the same Basic or Full label.
                        GoogleAnalytics.reportDalrodexAnalyticsPageView("Migration/" + (isDoingBasicMigration.get() ? "Basic" : "Full") + "/Success");
                    }
                } catch (Exception e) {
                    GoogleAnalytics.reportDalrodexAnalyticsPageView("Migration/" + (isDoingBasicMigration.get() ? "Basic" : "Full") + "/Failure");
                    Ln.e(e, "Migration error");
				}

                // Reached after both success and a caught exception, so sync is reopened either
                // way.
                unlockSync();
			}

            @Override
            public void onServiceDisconnected() {
                unlockSync();
            }
		});

        // If the factory reports it could not start a connection, unlock here so sync is not left
        // locked.
        if(!isSuccessful) {
            unlockSync();
        }
	}

	/**
	 * Reads the named asset and parses it as a JSON object. Returns null when the asset is absent.
	 * A parse error propagates to the caller, where it counts as a migration failure.
	 */
	private static JSONObject loadPredefinedBadgeMapping(IResourceHelper resourceHelper, String fileName) throws JSONException {
		String contents = null;
		JSONObject badgeMapping = null;

		try {
			contents = resourceHelper.readAsset(fileName);
			badgeMapping = new JSONObject(contents);
		} catch (FileNotFoundException e) {
			badgeMapping = null;
		}

		return badgeMapping;
	}
	
	/**
	 * Configures each sync adapter from the settings and registers it under a category. Catalog,
	 * missions and, when enabled, remotely controlled vars go under Catalog; user data download
	 * and upload get their own categories. It then passes the retry and delay values to the sync
	 * service configurator and schedules the periodic sync.
	 */
	private static void initSync(Application app, Settings settings) {
		MoDi injector = MoDi.getInjector(app);
		SyncAdapterProvider provider = injector.getInstance(SyncAdapterProvider.class);

		CatalogSyncAdapter catalog = injector.getInstance(CatalogSyncAdapter.class);
		// The catalog and missions adapters receive the same four URLs.
		catalog.configure(settings.syncCategoriesUrl, settings.syncResolutionsUrl, settings.syncCatalogUrl, settings.syncMissionsUrl);

        MissionsSyncAdapter missions = injector.getInstance(MissionsSyncAdapter.class);
        missions.configure(settings.syncCategoriesUrl, settings.syncResolutionsUrl, settings.syncCatalogUrl, settings.syncMissionsUrl);
		
		provider.registerSyncAdapter(catalog, SyncAdapterCategory.Catalog);
		provider.registerSyncAdapter(injector.getInstance(MissionsSyncAdapter.class), SyncAdapterCategory.Catalog);

        if (settings.remotelyControlledVarsEnabled) {
            RemotelyControlledVarsSyncAdapter remotelyControlledVarsAdapter = injector.getInstance(RemotelyControlledVarsSyncAdapter.class);
            remotelyControlledVarsAdapter.setDownloadUri(settings.remotelyControlledVarsDownloadUri);
            remotelyControlledVarsAdapter.setGameId(settings.gameId);
            provider.registerSyncAdapter(remotelyControlledVarsAdapter, SyncAdapterCategory.Catalog);
        }

        UserDataDownSyncAdapter userDown = injector.getInstance(UserDataDownSyncAdapter.class);


        userDown.setSyncUri(settings.userDataUpdateUrl);
        userDown.setGetServerIDUri(settings.userDataLoginUrl);

		provider.registerSyncAdapter(userDown, SyncAdapterCategory.UserDataDown);
		
		UserDataUpSyncAdapter userUp = injector.getInstance(UserDataUpSyncAdapter.class);
		userUp.setSyncUri(settings.userDataUpdateUrl);
		userUp.setGetServerIDUri(settings.userDataLoginUrl);
		provider.registerSyncAdapter(userUp, SyncAdapterCategory.UserDataUp);

        float failureRecedeFactor = settings.failureRecedeFactor;
        int initialFailureDelayMin = settings.initialFailureDelayMin;
		int maxFailureDelayMin = settings.maxFailureDelayMin;
		int minRandomDelaySec = settings.minRandomDelaySec;
		int maxRandomDelaySec = settings.maxRandomDelaySec;
		int minMinutesBetweenSyncs = settings.minMinutesBetweenSyncs;
		int syncTimeoutMinutes = settings.periodicSyncMinutes;
		long lastGameLaunchTime = settings.lastGameLaunchTime;
		long maxMinutesFromLastLaunch = settings.maxMinutesFromLastLaunch;
		
		SyncIntentService.Configurator configurator = injector.getInstance(SyncIntentService.Configurator.class);
		// The last argument is initDelaySeconds doubled: an init delay of 15 passes 30.
		configurator.setConfiguration(initialFailureDelayMin, failureRecedeFactor, maxFailureDelayMin, minRandomDelaySec, maxRandomDelaySec, minMinutesBetweenSyncs, syncTimeoutMinutes, maxMinutesFromLastLaunch, settings.initDelaySeconds * 2);

		schedulePeriodicSync(app);
	}

	/**
	 * Inflates with no parent, so the root layout's parameters are not applied until addView
	 * places the view in the container.
	 */
	private static void setContentView(Activity activity, int contentViewLayoutResourceId) {
        View contentViewLayout = activity.getLayoutInflater().inflate(contentViewLayoutResourceId, null);
        setContentView(activity, contentViewLayout);
    }

    /**
     * Requires an empty content root: if the game has already called setContentView, this throws.
     * It sets the SDK container layout, looked up by name, then adds the game view into the
     * container's first child, which must be a ViewGroup.
     */
    private static void setContentView(Activity activity, View contentViewLayout) {
        if(((ViewGroup)activity.findViewById(android.R.id.content)).getChildCount() > 0) {
            throw new IllegalStateException("Your activity has already called setContentView()!");
        }


        // the game's content view is placed inside Dalrodex's container layout
        activity.setContentView(AndroidUtils.getResLayoutIdByName(activity, "dalrodex_game_layout_container"));
        View container = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup)container).addView(contentViewLayout);
    }
	
	/**
	 * Delegates to the injected OverlayManager. The resume callback is passed through, and the
	 * return value is the manager's.
	 */
	public static boolean showOverlay(Activity overlayParent, Runnable onGameResumeCallback, int overlayType) {
		return MoDi.getInjector(overlayParent).getInstance(OverlayManager.class)
			.showOverlay(overlayParent, onGameResumeCallback, overlayType);
	}
	
	/**
	 * Each call gets a fresh instance from the injector, bound to the given activity and to the
	 * app id from settings. sApp and sSocialNetworkAppId must already be set by
	 * onApplicationStart.
	 */
	public static SocialNetwork createSocialNetwork(Activity ownerActivity) {
		SocialNetwork socialNetwork = MoDi.getInjector(sApp).getInstance(SocialNetwork.class);
		socialNetwork.setOwnerActivity(ownerActivity);
		socialNetwork.setAppId(sSocialNetworkAppId);
		
		return socialNetwork;
	}
	
	/**
	 * Open catalog activity from a game UI
	 */
	public static Intent showCatalog(Context context, Bundle extras) {
		// Caller extras are added after the SDK keys, so they can replace the package name or
		// launch event. The returned intent has already been started.
		Intent intent = new Intent(context, Catalog.class);
		intent.putExtra(BUNDLED_PACKAGE_NAME_KEY, context.getPackageName());
		intent.putExtra(BUNDLED_LAUNCH_EVENT_KEY, LAUNCH_EVENT_MORE_GAMES);
		if(extras != null) {
			intent.putExtras(extras);
		}
		intent.setAction(Intent.ACTION_VIEW);
		context.startActivity(intent);
		
		return intent;
	}
	
	public static Intent showGamePage(Context context, Bundle extras) {
		// Same pattern as showCatalog, but opens the game page with the mission-page launch event;
		// caller extras again override.
		Intent intent = new Intent(context, GamePageActivity.class);
		intent.putExtra(BUNDLED_PACKAGE_NAME_KEY, context.getPackageName());
		intent.putExtra(BUNDLED_LAUNCH_EVENT_KEY, LAUNCH_EVENT_MISSION_PAGE);
		if(extras != null) {
			intent.putExtras(extras);
		}
		intent.setAction(Intent.ACTION_VIEW);
		context.startActivity(intent);
		return intent;
	}

	public static Intent showDrawer(Context context, Bundle extras) {
		// Here caller extras go in first, so the package name, drawer launch event and
		// openMissionWall flag always override them.
		Intent intent = new Intent(context, Catalog.class);
		
		if(extras != null) {
			intent.putExtras(extras);
		}
		
		intent.putExtra(BUNDLED_PACKAGE_NAME_KEY, context.getPackageName());
		intent.putExtra(BUNDLED_LAUNCH_EVENT_KEY, LAUNCH_EVENT_DRAWER);
		intent.putExtra("openMissionWall", true);
		
		intent.setAction(Intent.ACTION_VIEW);
		context.startActivity(intent);
		return intent;
	}
	
	public static OverlayManager getOverlayManager() {
		return MoDi.getInjector(sApp).getInstance(OverlayManager.class);
	}
	
	/**
	 * Plain settings holder that the host fills and passes to onApplicationStart.
	 * gameNotificationsDownloadUri, billingPublicKey, pushwooshAppId with gcmSenderId, and
	 * mobPartnerCampaignId each turn their feature off when null or empty.
	 */
	public static class Settings {
		/** Base URI to download all game notifications, or null to disable notifications. */
		public String gameNotificationsDownloadUri;
		
		/** Base URI to download remotely controlled variables for this game from the server */
		public String remotelyControlledVarsDownloadUri;

		/** Should use remotely controlled vars mechanism */
		public boolean remotelyControlledVarsEnabled;

		public String syncCategoriesUrl;
		public String syncResolutionsUrl;
		public String syncCatalogUrl;
		public String syncMissionsUrl;
		public String userDataUpdateUrl;
		public String userDataLoginUrl;
        /**
         * Copied into DEFAULT_SYNC_INIT_TIMEOUT_SECONDS, and passed doubled to the sync
         * configurator.
         */
        public int initDelaySeconds;

		/**
		 * Billing is set up only when this is non-null and the package origin is Google or Amazon.
		 */
		public String billingPublicKey;
		
		/**
		 * Push setup runs only when this and pushwooshAppId are both non-null.
		 */
		public String gcmSenderId;
		public String pushwooshAppId;
		
		public String socialNetworkAppId;
		
		public String welcomeNotificationUrl;
		
		public String analyticsTrackId;
		public String analyticsReferrer;
		public String googleAnalyticsTrackId;
		/**
		 * Applied to AndroidUtils before anything else in onApplicationStart, so the origin checks
		 * that follow use it.
		 */
		public AndroidUtils.OriginMode originMode;
		
		public String catalogCategory;
		
		public String promotionsSyncUrl;
		public PromotionsService.SelectRequiredBannersCallback promotionsBannersCallback;
		public long promotionsMaxBannerSizeBytes;
		
		public boolean promotionsEnabled;
		public String mobPartnerCampaignId;
		
		public String remoteLoggerCampaignId;
		public String remoteLoggerUploadUrl;
		/**
		 * Also sent as the cv query parameter appended to notification requests.
		 */
		public String remoteLoggerCompilerVersion;
		public int remoteLoggerDumpSizeThresholdBytes;
		public int remoteLoggerFileSizeLimitBytes;
		public int remoteLoggerLogEntrySizeLimitBytes;
		public int remoteLoggerDumpTimeThresholdMs;
		public boolean remoteLoggerEnabled;
		public boolean useAnalyticsUUID;

		/* SYNC CONFIGURATIONS */
        public String gameId;

		/** Base time between two sync attempts - if failed */
		public int initialFailureDelayMin;
		public float failureRecedeFactor;
		public int maxFailureDelayMin;

		/** Bounds of the random delay in seconds */
		public int minRandomDelaySec;
		public int maxRandomDelaySec;

		/** Time between two sync attempts - if success */
		public int minMinutesBetweenSyncs;

		/**
		 * Passed to the configurator as its sync timeout argument.
		 */
		public int periodicSyncMinutes;

		public long lastGameLaunchTime;
		public long maxMinutesFromLastLaunch;

        /**
         * Asset file name that the migration reads for its badge mapping.
         */
        public String predefinedBadgesAssetsFile;
		/* END */
	}

    /**
     * Bootstraps, runs the migration task and syncs user data on a background thread.
     */
    public static Future<DalrodexInitResult> init(final Application app, final int timeout, final List<SyncAdapterCategory> categoriesToUnblockAfterSync) throws IllegalStateException {
        // Needs onApplicationStart first. It relies on the injector, the general preferences
        // written on the next line, sMigrationTask and the sync service.
        final MoDi injector = MoDi.getInjector(app);

        // Recorded before the worker starts. On the next start, checkIfUpdated reads this value to
        // tell a first launch from an upgrade.
        setLastDalrodexSDKLaunched();

        // Shut down right after submit, so its single thread exits once the task finishes; the
        // returned Future carries the result.
        ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
        Future<DalrodexInitResult> appInitSyncResult = syncExecutor.submit(new Callable<DalrodexInitResult>() {
            @Override
            public DalrodexInitResult call() throws Exception {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                DalrodexInitResult syncResult = null;

                // Bootstrap gets an effectively unlimited time. The caller's timeout applies only
                // to the later wait in sync().
                boolean bootstrapResult = bootstrap(Integer.MAX_VALUE);
                DalrodexInitResult bootstrapInitResult = bootstrapResult ? DalrodexInitResult.SUCCESS : DalrodexInitResult.FAILURE;

                IAwardsManager awardsManager = MoDi.getInjector(app).getInstance(IAwardsManager.class);
                awardsManager.init();

                // Google Play billing starts only when a key was given and the package came from
                // Google. sGooglePlayBilling was created under the same test.
                if (sBillingPublicKey != null && AndroidUtils.getPackageOrigin(sApp, sApp.getPackageName()).getOrigin() == AndroidUtils.PackageOrigin.Origin.Google) {
                    sGooglePlayBilling.init(sBillingPublicKey);
                }

                syncResult = sync();

                // Keeps the lower-ordinal result. Sync SUCCESS against bootstrap FAILURE gives
                // FAILURE; sync TIMEOUT against bootstrap SUCCESS stays TIMEOUT.
                if(syncResult.compareTo(bootstrapInitResult) >= 0) {
                    syncResult = bootstrapInitResult;
                }

                return syncResult;
            }

			// Bootstraps unless the service says it already has, then runs the migration task. An
			// IOException returns false before the migration, so migration runs only when
			// bootstrap succeeded or had already completed.
			private boolean bootstrap(long bootstrapTimeout) {
				boolean success = false;
				
				BootstrapService bootstrapService = injector.getInstance(BootstrapService.class);
				if(!bootstrapService.isBootstrapped()) {
					try {
	                    if(Ln.isVerboseEnabled()) {
	                        Ln.v("Bootstrapping");
	                    }

	                    bootstrapService.bootstrap(bootstrapTimeout);
	                    success = true;
	                } catch (IOException e) {
	                    Ln.e(e, "Bootstrap activate failed with exception");
	                    return success;
	                }
				} else {
					if (Ln.isVerboseEnabled()) {
                        Ln.v("Already bootstrapped");
                    }
					success = true;
				}
           
                // Data migration
                sMigrationTask.run();

				return success;
			}

            private DalrodexInitResult sync() {
                // The sync callbacks run on another thread and hand their result across this
                // exchanger. This worker waits for it with the caller's timeout.
                final Exchanger<DalrodexInitResult> exchanger = new Exchanger<DalrodexInitResult>();

                DalrodexInitResult syncResult = DalrodexInitResult.SUCCESS;

                Runnable onSuccess = new Runnable() {
                    @Override
                    public void run() {
                        GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Preroll/Success/conn=" + AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                        try {
                            exchanger.exchange(DalrodexInitResult.SUCCESS);
                        } catch (InterruptedException e) {
                            if(Ln.isDebugEnabled()) {
                                Ln.d(e, "Interrupted!");
                            }
                        }
                    }
                };

                Runnable onFailure = new Runnable() {
                    @Override
                    public void run() {
                        GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Preroll/Failure/conn=" + AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                        try {
                            exchanger.exchange(DalrodexInitResult.FAILURE);
                        } catch (InterruptedException e) {
                            if(Ln.isDebugEnabled()) {
                                Ln.d(e, "Interrupted!");
                            }
                        }
                    }
                };

                Runnable onTimeout = new Runnable() {
                    @Override
                    public void run() {
                        GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Preroll/Timeout/conn=" + AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                        try {
                            exchanger.exchange(DalrodexInitResult.TIMEOUT);
                        } catch (InterruptedException e) {
                            if(Ln.isDebugEnabled()) {
                                Ln.d(e, "Interrupted!");
                            }
                        }
                    }
                };

                if (Ln.isVerboseEnabled()) {
                    Ln.v("Syncing user data from Dalrodex init...");
                }

                // The shared flags are reset before the request. unlockSync reruns a sync with
                // mSyncTimeout only when mTriedToSync is set, which covers a migration that
                // finishes after this point.
                sInitTimedOut.set(false);
                mTriedToSync = true;
                mSyncTimeout = timeout;
                // The categories in categoriesToUnblockAfterSync are reopened when this sync ends,
                // provided nothing else changed the blocked set in the meantime.
                DalrodexSdk.requestUserSync(false, categoriesToUnblockAfterSync, onSuccess, onFailure, onTimeout, timeout);

                try {
                    if(Ln.isDebugEnabled()) {
                        Ln.d("Waiting for exchange...");
                    }
                    // The timeout is treated as milliseconds, here and in requestUserSync.
                    syncResult = exchanger.exchange(null, DalrodexSdk.mSyncTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    syncResult = DalrodexInitResult.INTERRUPTED;
                } catch (TimeoutException e) {
                    syncResult = DalrodexInitResult.TIMEOUT;

                    sInitTimedOut.set(true);

                    // A callback that arrives after the timeout would block forever in exchange
                    // with no partner. This one-shot thread takes its value and logs it, and
                    // shutdown lets the thread end afterwards.
                    ExecutorService lateResultExecutor = Executors.newSingleThreadExecutor();
                    lateResultExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DalrodexInitResult result = exchanger.exchange(null);

                                if (Ln.isDebugEnabled()) {
                                    Ln.d("Dalrodex sync has finished later, probably due to late catalog sync with result: %s", result);
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    });
                    lateResultExecutor.shutdown();
                }
                finally {
                    if(Ln.isDebugEnabled()) {
                        Ln.d("Exchange completed with result: %s", syncResult);
                    }
                }

                return syncResult;
            }
		});

        syncExecutor.shutdown();

		return appInitSyncResult;
	}

	/**
	 * Saves the current default handler before replacing it with the logging handler. It then
	 * activates the remote logger with the size and time thresholds from settings and an uploader
	 * bound to remoteLoggerUploadUrl.
	 */
	private static void initRemoteLogger(Application context, Settings settings) {
        sDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		LoggedExceptionHandler handler = MoDi.getInjector(context).getInstance(LoggedExceptionHandler.class);
        // The crash action is only known here if setOnCrashAction ran earlier.
        if(sOnCrashAction != null) {
            handler.setFinalizationAction(sOnCrashAction);
        }

        Thread.setDefaultUncaughtExceptionHandler(handler);
		
        RemoteLogger.setDebug(sDebug);
		RemoteLogger logger = RemoteLogger.getInstance();
		logger.activate(context, settings.remoteLoggerCampaignId, settings.remoteLoggerCompilerVersion, settings.remoteLoggerDumpSizeThresholdBytes, settings.remoteLoggerDumpTimeThresholdMs, settings.remoteLoggerFileSizeLimitBytes, settings.remoteLoggerLogEntrySizeLimitBytes,
			new SSLAcceptAllLogSyncUploader(context, settings.remoteLoggerUploadUrl));
	}
	
    public static final int MAX_ALLOWED_AWARD_VALUE = 745000;

    /**
     * Returns a copy, so callers cannot change the shared map.
     */
    public static Map<String, String> getGameQueryParameters(){
        return new HashMap<String, String>(sGameQueryParameters);
    }

    private static Map<String, String> sGameQueryParameters = new HashMap<String, String>();

	private static final String QUERY_PARAMS_KEY_COMPILER_VERSION = "cv";
	private static final String QUERY_PARAMS_KEY_GAME_VERSION = "gv";
	private static final String QUERY_PARAMS_KEY_GAME_NAME = "gn";

	
	/**
	 * Fills cv, gv and gn. gv joins the first three version parts, so parts 2, 5 and 1 give 2.5.1;
	 * gn is the shortened package name.
	 */
	private static void initGameQueryParameters(Application context, Settings settings) {
        sGameQueryParameters.put(QUERY_PARAMS_KEY_COMPILER_VERSION, settings.remoteLoggerCompilerVersion);
		
		int[] versions = AndroidUtils.getMyVersion(context);
		String gameVersion = AndroidUtils.usFormat("%d.%d.%d", versions[0], versions[1], versions[2]);
		sGameQueryParameters.put(QUERY_PARAMS_KEY_GAME_VERSION, gameVersion);
		sGameQueryParameters.put(QUERY_PARAMS_KEY_GAME_NAME, AndroidUtils.getShortenedPackageName(context.getPackageName()));
	}

	static PushManager mPushManager = null;

	/**
	 * Timeout of the last init sync, reused by unlockSync when it reruns that sync. lockSync
	 * resets it to zero.
	 */
	static long mSyncTimeout = 0;
    /**
     * Set when the last init sync wait ran out; read through isInitTimedOut.
     */
    static final AtomicBoolean sInitTimedOut = new AtomicBoolean(false);

    /**
     * One-shot scheduler for the delayed notifications setup. The scheduled task shuts it down
     * when it finishes.
     */
    public static ScheduledExecutorService sNotificationsSyncInitExecutor;
	public static final String GENERAL_PREFS_NAME = "momins.game";

	private static boolean sGameRunning = false;
    /**
     * Read by onGamePause; false skips the upload sync on pause.
     */
    private static boolean sEnableOnPauseSync = true;

	/**
	 * Delegates to the injected SyncService. initSync calls it once configuration is done.
	 */
	public static void schedulePeriodicSync(Context context) {
		SyncService syncService = MoDi.getInjector(context).getInstance(SyncService.class);
		syncService.schedulePeriodicSync();
	}

    public static boolean isInitTimedOut() {
        return sInitTimedOut.get();
    }

	public static GameNotificationsManager getNotificationsManager() {
		return mNotificationsManager;
	}

    /**
     * Whether the bootstrap service exists and has completed bootstrapping
     * @return
     */
    public static boolean isBootstrapped() {
        // Stays false until onApplicationStart has created the bootstrap service.
        boolean result = false;
        if(sBootstrapService != null) {
            result = sBootstrapService.isBootstrapped();
        }

        return result;
    }

	public static void setDebug(boolean debug) {
		DalrodexSdk.sDebug = debug;
	}

	public static boolean isDebug() {
		return sDebug;
	}


    public static GooglePlayBilling getGooglePlayBilling() {
        return sGooglePlayBilling;
    }

    public static AmazonStoreBilling getAmazonStoreBilling() {
        return sAmazonStoreBilling;
    }

    public static void enableOnPauseSync(boolean enable) {
        sEnableOnPauseSync = enable;
    }

    public static boolean isGameRunning() {
        return sGameRunning;
    }
    
    /**
     * Ignored in the standalone package, where the value therefore stays false.
     */
    public static void setGameRunning(boolean isRunning) {
        if(!isStandalone(sApp)) {
            sGameRunning = isRunning;
        }
    }

    /**
     * Set by init's sync. It tells unlockSync whether a sync was attempted while migration held
     * sync locked.
     */
    static boolean mTriedToSync = false;

    /**
     * Implementation returned by getLifecycleListener. Its private constructor keeps creation
     * inside DalrodexSdk.
     */
    static class SdkLifecycleListener implements LifecycleListener {

        private SdkLifecycleListener() { }

        @Override
        public void onGameStart() {
            // Opens notification and promotion syncs once the game is running.
            getSyncService().allowSyncOf(SyncAdapterCategory.Promotions, SyncAdapterCategory.Notifications);
        }

        @Override
        public void onGamePause() {
            // Only user data is synced on pause

            if (sEnableOnPauseSync) {
                // These callbacks only report the outcome to analytics, together with the current
                // connection type.
                Runnable onSuccess = new Runnable() {
                    @Override
                    public void run() {
                        GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Suspend/Success/conn=" + AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                    }
                };

                Runnable onFailure = new Runnable() {
                    @Override
                    public void run() {
                        GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Suspend/Failure/conn=" + AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                    }
                };

                Runnable onTimeout = new Runnable() {
                    @Override
                    public void run() {
                        GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Suspend/Timeout/conn=" + AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                    }
                };

                // Uploads user data and, when the upload ends, reopens notifications and
                // promotions. No practical timeout is set.
                requestUserSync(true, Arrays.asList(SyncAdapterCategory.Notifications,
                        SyncAdapterCategory.Promotions), onSuccess, onFailure, onTimeout, Integer.MAX_VALUE);
            }

        }

        @Override
        public void onGameExit() {
            Runnable onSuccess = new Runnable() {
                @Override
                public void run() {
                    GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Exit/Success/conn=" + AndroidUtils.getConnectionType(sApp));
                }
            };

            Runnable onFailure = new Runnable() {
                @Override
                public void run() {
                    GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Exit/Failure/conn=" + AndroidUtils.getConnectionType(sApp));
                }
            };

            Runnable onTimeout = new Runnable() {
                @Override
                public void run() {
                    GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Exit/Timeout/conn=" + AndroidUtils.getConnectionType(sApp));
                }
            };

            // Unlike pause, exit requests a download sync and does not depend on
            // enableOnPauseSync.
            requestUserSync(false, Arrays.asList(SyncAdapterCategory.Notifications,
                    SyncAdapterCategory.Promotions), onSuccess, onFailure, onTimeout, Integer.MAX_VALUE);

        }

        @Override
        public void onApplicationStart(final Application app, final Settings settings) {
            // Stored before anything else so later steps and the background tasks can use the
            // application context.
            DalrodexSdk.sApp = app;

            AndroidUtils.setOriginMode(settings.originMode);

            // StrictMode exists only from Gingerbread onward, so older versions skip this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                StrictModeDisabler.disableStrictMode(app);
            }

            final MoDi injector = MoDi.getInjector(app);
            if (settings != null) {
                mAppPrefs = new FilePref(app, GENERAL_PREFS_NAME);
                DEFAULT_SYNC_INIT_TIMEOUT_SECONDS = settings.initDelaySeconds;
                mSyncService = injector.getInstance(SyncService.class);
                mCatalogService = injector.getInstance(ICatalogService.class);
                mAccountService = injector.getInstance(IAccountService.class);

                sBillingPublicKey = settings.billingPublicKey;

                // The origin decides which billing object gets created; any other origin gets
                // none.
                AndroidUtils.PackageOrigin.Origin packageOrigin = AndroidUtils.getPackageOrigin(sApp, sApp.getPackageName()).getOrigin();

                if (settings.billingPublicKey != null){
                    if (packageOrigin == AndroidUtils.PackageOrigin.Origin.Google){
                        sGooglePlayBilling = MoDi.getInjector(app).getInstance(GooglePlayBilling.class);
                    }
                    else if (packageOrigin == AndroidUtils.PackageOrigin.Origin.Amazon){
                        sAmazonStoreBilling = MoDi.getInjector(app).getInstance(AmazonStoreBilling.class);
                    }
                }

                sSocialNetworkAppId = settings.socialNetworkAppId;
                // Must run before the notifications task below, which appends these parameters to
                // its URL.
                initGameQueryParameters(app, settings);

                // The promotions service shares the general preferences and the sync service.
                if (settings.promotionsEnabled) {
                    PromotionsService.init(app, mAppPrefs, mSyncService, settings.promotionsSyncUrl, settings.promotionsBannersCallback, settings.promotionsMaxBannerSizeBytes);
                }

                // A null download URI disables notifications entirely, and mNotificationsManager
                // then stays null.
                if (settings.gameNotificationsDownloadUri != null) {
                    // Deferred initialization of notifications manager
                    sNotificationsSyncInitExecutor = Executors.newSingleThreadScheduledExecutor();
                    // Notification setup is deferred by 10 seconds on its own thread.
                    // mNotificationsManager stays null until the task runs, and the manager is
                    // started only if notifications are enabled.
                    sNotificationsSyncInitExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mNotificationsManager = injector.getInstance(GameNotificationsManager.class);
                                mNotificationsManager.setUrl(HttpUtils.addQueryParams(settings.gameNotificationsDownloadUri, getGameQueryParameters()));
                                if (mNotificationsManager.getNotificationsEnabled()) {
                                    mNotificationsManager.start();
                                } else {
                                    if (L.isEnabled()) {
                                        L.d("Notifications subsystem is disabled, doing nothing.");
                                    }
                                }
                            } finally {
                                sNotificationsSyncInitExecutor.shutdown();
                            }
                        }
                    }, 10, TimeUnit.SECONDS);
                } else {
                    if (Ln.isDebugEnabled()) {
                        Ln.d("Notifications download uri is null, disabling notifications subsystem...");
                    }
                }

                final Resources res = app.getApplicationContext().getResources();

                // Keeps the installed-state flags of known apps current as packages change.
                final IPackageStateReceiverObservable packateStateReceiver = injector.getInstance(IPackageStateReceiverObservable.class);
                packateStateReceiver.registerObserver(getPackageStateChangedObserver(app));

                // getIdentifier returns 0 when the app defines no such boolean resource, which
                // leaves the monitoring flag unchanged.
                int monitorWakelockIdentifier = res.getIdentifier("enable_monitor_wakelock", "bool", app.getPackageName());

                if (monitorWakelockIdentifier != 0) {
                    MonitoredWakeLock.enableMonitoring = res.getBoolean(monitorWakelockIdentifier);
                }

                if (settings.remoteLoggerEnabled){
                    initRemoteLogger(app, settings);
                }

                if (Ln.isVerboseEnabled()) {
                    Ln.v("initialize navigation manager");
                }
                // Maps screen names to the classes the navigation manager opens for them.
                INavigationManager navMgr = injector.getInstance(INavigationManager.class);
                navMgr.registerView("CatalogScreen", Catalog.class);
                navMgr.registerView("AwardDialog", GameDialogActivity.class);
                navMgr.registerView("PersonalBar", MissionWallDrawerView.class);
                navMgr.registerView("GamePage", GamePageActivity.class);

                final String mobPartnerCampaignId = settings.mobPartnerCampaignId;
                // The campaign id is set only when it is non-empty.
                if (StringUtils.isNotEmpty(mobPartnerCampaignId)) {
                    if (Ln.isVerboseEnabled()) {
                        Ln.v("Setting up MobPartner...");
                    }
                    MobPartnerSDK.setmCampainID(mobPartnerCampaignId);
                }

                initSync(app, settings);

                IAnalyticsManager analytics = injector.getInstance(IAnalyticsManager.class);
                analytics.configure(settings.analyticsTrackId, settings.analyticsReferrer, settings.useAnalyticsUUID);

                CatalogController controller = injector.getInstance(CatalogController.class);
                controller.configure(settings.catalogCategory);

                IWelcomeNotificationManager welcome = injector.getInstance(IWelcomeNotificationManager.class);
                ((WelcomeNotificationManager) welcome).configure(settings.welcomeNotificationUrl);

                // Initialize dynamic bootstrapper
                sBootstrapService = injector.getInstance(BootstrapService.class);
                // These are the bootstrappers that init's bootstrap step runs, registered in this
                // order: mailslot creation, then the catalog and missions adapters.
                sBootstrapService.addBootstrapper(injector.getInstance(MailslotCreationBootstrapper.class));
                sBootstrapService.addBootstrapper(injector.getInstance(CatalogSyncAdapter.class));
                sBootstrapService.addBootstrapper(injector.getInstance(MissionsSyncAdapter.class));
				// Initialises each mailslot message type.
				initMailslot();

                // Runs before init writes the launch time, so a zero value here means the SDK has
                // never been launched.
                checkIfUpdated();

                // Built here and run later by init's bootstrap step. It imports old data only when
                // the standalone package is installed with a version code of at most
                // MAX_OLD_PS_VERSION_CODE: version 37 migrates, version 38 is skipped. A missing
                // package is logged and ignored.
                sMigrationTask = new Runnable() {
                    @Override
                    public void run() {
                        // Data migration
                        try {
                            PackageInfo pi = app.getPackageManager().getPackageInfo(DALRODEX_STANDALONE_PACKAGE_NAME, 0);
                            if (pi.versionCode <= MAX_OLD_PS_VERSION_CODE) {
                                importOldUserData(app, settings.predefinedBadgesAssetsFile);
                            } else {
                                if (Ln.isDebugEnabled()) {
                                    Ln.d("Migration: Max version code allowed for migration: %d, found version code: %d, won't migrate.", MAX_OLD_PS_VERSION_CODE, pi.versionCode);
                                }
                            }
                        }
                        catch (PackageManager.NameNotFoundException e) {
                            Ln.v("PS app not found");
                        }
                    }
                };

                // Push setup needs both ids and runs on a short-lived thread. The null check stops
                // a second start from creating another manager, and any exception is logged.
                if (settings.pushwooshAppId != null && settings.gcmSenderId != null) {
                    ExecutorService pushManagerInitExecutor = Executors.newSingleThreadExecutor();
                    pushManagerInitExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mPushManager == null) {
                                    mPushManager = new PushManager(sApp.getApplicationContext(), settings.pushwooshAppId, settings.gcmSenderId);
                                    mPushManager.onStartup(sApp.getApplicationContext());
                                }
                            } catch (Exception e) {
                                Ln.e(e, "***PushWoosh Exception occurred when initializing PushWoosh");
                            }
                        }
                    });
                    pushManagerInitExecutor.shutdown();
                }
            } else {
                throw new IllegalStateException("Settings must not be null");
            }
        }

        /**
         * Compares the stored version code with the current one. On the very first launch (no
         * launch time yet) it only stores the version. On a later launch with a different code it
         * reports, for example, update/from=1.2.3(10)/to=1.3.0(11), then stores the new parts. A
         * later launch with the same code leaves the file untouched.
         */
        private void checkIfUpdated() {
            FilePref pref = new FilePref(sApp, VERSION_INFO_PREF_NAME);
            int[] version = AndroidUtils.getMyVersion(sApp);

            int currentVersionMajor = version[0];
            int currentVersionMinor = version[1];
            int currentVersionBuild = version[2];
            int currentVersionCode = version[3];

            int prevVersionMajor = pref.getInt(VERSION_INFO_PREF_KEY_MAJOR, 0);
            int prevVersionMinor = pref.getInt(VERSION_INFO_PREF_KEY_MINOR, 0);
            int prevVersionBuild = pref.getInt(VERSION_INFO_PREF_KEY_BUILD, 0);
            int prevVersionCode = pref.getInt(VERSION_INFO_PREF_KEY_VERSION_CODE, 0);

            boolean shouldSaveVersion = getLastDalrodexSDKLaunched() == 0;
            if (getLastDalrodexSDKLaunched() != 0 && currentVersionCode != prevVersionCode) {
                String report = AndroidUtils.usFormat("update/from=%d.%d.%d(%d)/to=%d.%d.%d(%d)",
                        prevVersionMajor, prevVersionMinor, prevVersionBuild,
                        prevVersionCode, currentVersionMajor, currentVersionMinor,
                        currentVersionBuild, currentVersionCode);
                GoogleAnalytics.reportGameAnalyticsPageView(report);
                shouldSaveVersion = true;
            }

            if (shouldSaveVersion) {
                pref
                        .edit()
                        .putInt(VERSION_INFO_PREF_KEY_MAJOR, currentVersionMajor)
                        .putInt(VERSION_INFO_PREF_KEY_MINOR, currentVersionMinor)
                        .putInt(VERSION_INFO_PREF_KEY_BUILD, currentVersionBuild)
                        .putInt(VERSION_INFO_PREF_KEY_VERSION_CODE, currentVersionCode)
                        .commit();
            }
        }

        @Override
        public void onCrash() {
            // Blocks user data upload after a crash.
            getSyncService().disallowSyncOf(SyncAdapterCategory.UserDataUp);
        }

        @Override
        public void onMainActivityCreate(Activity gameMainActivity, int contentViewLayoutResourceId) {

            // Wraps the game layout first, then tells the overlay manager that the activity was
            // created.
            setContentView(gameMainActivity, contentViewLayoutResourceId);
            MoDi.getInjector(gameMainActivity)
                    .getInstance(OverlayManager.class).onCreate(gameMainActivity);
        }

        @Override
        public void onMainActivityCreate(Activity gameMainActivity,
                                         View contentViewLayout) {
            setContentView(gameMainActivity, contentViewLayout);
            MoDi.getInjector(gameMainActivity)
                    .getInstance(OverlayManager.class).onCreate(gameMainActivity);
        }
    }

	/**
	 * Shared by init, pause and exit. It opens UserDataUp or UserDataDown, snapshots the blocked
	 * categories, registers a listener keyed to a random sync id, then starts the sync with that
	 * id. The listener ignores events for other ids. On success, failure or timeout it removes
	 * itself, reopens adaptersToUnblockAfter only if the blocked set still equals the snapshot,
	 * and runs the matching callback; each callback may be null.
	 */
	public static void requestUserSync(final boolean doUserDataUp, final List<SyncAdapterCategory> adaptersToUnblockAfter,
			final Runnable onSuccess, final Runnable onFailure, final Runnable onTimeout, long timeoutMilliseconds) {

        if(doUserDataUp) {
            mSyncService.allowSyncOf(SyncAdapterCategory.UserDataUp);
        } else {
            mSyncService.allowSyncOf(SyncAdapterCategory.UserDataDown);
        }

        // Save all blocked categories before sync in order to decide who to unblock later
		final List<SyncAdapterCategory> categoriesBlockedBeforeSync = mSyncService.getBlockedCategories();

		// Seeded from the clock. The id lets the listener tell this run apart from other syncs on
		// the same service.
		final int userDataSyncId = new Random(System.currentTimeMillis()).nextInt();

        mSyncService.addListener(new SyncListener() {
			
			private void unblockAdapters() {
				// If something else blocked or opened categories during the sync, that choice is
				// kept and nothing is reopened.
				if (CollectionUtils.collectionsEqual(mSyncService.getBlockedCategories(), categoriesBlockedBeforeSync)) {
					if (adaptersToUnblockAfter != null) {
						mSyncService.allowSyncOf(adaptersToUnblockAfter.toArray(new SyncAdapterCategory[adaptersToUnblockAfter.size()]));
					} 
				} else {
					if (Ln.isDebugEnabled()) {
						Ln.d("UserDataSync won't unblock categories because blocked categories were changed during sync.");
					}
				}
			}
			
			@Override
			public void onSyncSuccess(int syncId) {
				if (syncId == userDataSyncId) {
					if (Ln.isDebugEnabled()) {
						Ln.d("onSyncSuccess");
					}
					mSyncService.removeListener(this);
					unblockAdapters();
					mSyncService.removeListener(this);
					if (onSuccess != null) {
						onSuccess.run();
					}
				}
			}
			
			@Override
			public void onSyncFailure(int syncId) {
				if (syncId == userDataSyncId) {		
					if (Ln.isDebugEnabled()) {
						Ln.d("onSyncFailure");
					}
					mSyncService.removeListener(this);
					unblockAdapters();
					mSyncService.removeListener(this);
					if (onFailure != null) {
						onFailure.run();
					}
				}
			}
			
			@Override
			public void onSyncTimeout(int syncId) {
				if (syncId == userDataSyncId) {
					mSyncService.removeListener(this);
					unblockAdapters();
					mSyncService.removeListener(this);
					if (onTimeout!= null) {
						onTimeout.run();
					}
				}			
			}
			
			@Override
			public void onSyncStarted(int syncId) {
				if (syncId == userDataSyncId) { 
					if (Ln.isDebugEnabled()) {
						Ln.d("Started user data sync " + (doUserDataUp? " UP ": " DOWN ") + " syncId = " + syncId);
					}
				}
			}
			
			@Override
			public void onAdapterSuccess(int syncId, Class<?> adapterClass) {
			}
			
			@Override
			public void onAdapterStart(int syncId, Class<?> adapterClass) {
			}
			
			@Override
			public void onAdapterFailure(int syncId, Class<?> adapterClass) {
			}
		});
		
		// Started after the listener is added, so the started and finished events for this id are
		// not missed.
		mSyncService.syncNow(userDataSyncId, true, timeoutMilliseconds);

	}

	private static void initMailslot() {
		BadgeUnlockedMessage.init();
		LevelUpMessage.init();
		MissionCompletedMessage.init();
		MissionUpdatedMessage.init();
		NewMissionMessage.init();
		ShowRateUsMessage.init();
	}
	
	/**
	 * Resets the init-sync markers so that unlockSync reruns only a sync requested after this
	 * point, then calls allowSyncOf with no categories.
	 */
	private static void lockSync() {
		mTriedToSync = false;
		mSyncTimeout = 0;
		mSyncService.allowSyncOf();
	}
	
	/**
	 * Reopens user data download. If init attempted its sync while sync was locked, it also starts
	 * a sync with id 0 and init's saved timeout.
	 */
	private static void unlockSync() {
		mSyncService.allowSyncOf(SyncAdapterCategory.UserDataDown);
		
		if (mTriedToSync) {
			mSyncService.syncNow(0, true, mSyncTimeout);
		}
	}
	
	/**
	 * Writes the current epoch milliseconds; mAppPrefs must already exist.
	 */
	public static void setLastDalrodexSDKLaunched() {
        mAppPrefs.edit().putLong(PREF_LAST_TIME_SDK_LAUNCHED, System.currentTimeMillis()).commit();
	}

	/**
	 * Returns zero when no launch was ever recorded.
	 */
	public static long getLastDalrodexSDKLaunched() {
		return mAppPrefs.getLong(PREF_LAST_TIME_SDK_LAUNCHED, 0);
	}
}
