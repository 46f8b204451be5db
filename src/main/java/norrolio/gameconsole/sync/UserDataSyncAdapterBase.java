/*
 * Synchronises the user's regular coins, experience points, tutorial flag and completed missions
 * with a server over HTTP. A sync call first checks connectivity and bootstrap and resolves the
 * running application. It then logs in, reusing a stored session token while it is valid, and
 * posts the changes since the last successful sync. In ReadWrite mode it also applies the server's
 * returned totals and unlocked missions locally. State lives in the app preference store: the
 * session, the last synced balances and server timestamp, a pending set of completed missions fed
 * by a repository observer, and a set of server-unlocked missions not yet present locally.
 */
package norrolio.gameconsole.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.account.IAccountService.ClientUserId;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.FilePref.Editor;
import norrolio.common.utils.FilePref.InvalidSetEntryException;
import norrolio.common.utils.HttpUtils;
import norrolio.common.utils.HttpUtils.HttpDownloadResult;
import norrolio.common.utils.HttpUtils.HttpRequestType;
import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.common.utils.SafeHttpClient;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.TutorialState;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IAwardsManager.CoinType;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.social.FacebookSocialNetwork;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static norrolio.common.utils.AndroidUtils.usFormat;

/**
 * Sync client-side user data with server by logging in to the server,
 * retrieving the data, and updating the user data accordingly.
 */
public abstract class UserDataSyncAdapterBase implements SyncAdapter {
    /**
     * Result of the latest sync attempt. It starts as a connection failure, so a caller reading it
     * before any sync sees a failure. sync() leaves it untouched when it stops for lack of
     * connectivity or bootstrap.
     */
    protected SyncUserDataStatus mSyncStatus = SyncUserDataStatus.FailureConnectionProblem;
    // Shared by the up and down adapters, so neither queues the missions the other takes from the server
    private static boolean mIsCurrentlyUpdatingMissions = false;
    /**
     * Pending completed-mission keys that went into the most recent upsync request.
     * saveCurrentData removes exactly these from the stored pending set once the sync succeeds.
     */
    private Set<String> mSentCompletedMissions = new HashSet<String>();
    /**
     * Server clock value from the latest upsync response. It is set even when the response is then
     * rejected, but only saveCurrentData persists it, and that runs only after a successful sync.
     */
    private long mReceivedServerTimestamp = 0;
    /**
     * Endpoint that receives the upsync POST. Its host also becomes the domain of the session
     * token cookie; while it is null, every sync reports FailureConnectionProblem.
     */
    private String mSyncUri = null;
    /**
     * URL template for the login GET. login() fills in its {clientUserId} and {idType}
     * placeholders; while it is null, every sync reports FailureConnectionProblem.
     */
    private String mGetUserServerID = null;
    /**
     * In ReadOnly mode local differences are still sent and the baseline is still saved, but the
     * server's reply is not applied. Subclasses may change this default.
     */
    protected SyncAdapterType mAdapterType = SyncAdapterType.ReadWrite;

    protected final Context mContext;
    protected final IConnectivityMonitor mConnMon;
    protected final IAwardsManager mAwardsManager;
    private final IHttpClientFactory mHttpFactory;
    private final IMissionRepository mMissionRepository;
    private final IAppManager mAppManager;
    private TutorialStateRepo mGTStateRepo;
    private final BootstrapService mBootstrapService;

    /**
     * Used only for the package name when resolving or reporting the current application; it holds
     * the same object as mContext.
     */
    private Context mAndroidApp;
    /**
     * Resolved lazily by loadAppIfNull and then kept for every later sync; its name is sent as
     * appName in the upsync body.
     */
    private Application mApplication;

    /**
     * Upper bound applied to downsynced regular coins, premium coins and XP. A server value of
     * 800000 is stored as 745000, while 500000 passes through unchanged.
     */
    private static final int MAX_ALLOWED_COINS = 745000;

    private static final String KEY_DONE_RELOGIN_AFTER_UPGRADE = "UserData.done.relogin.after.update";
    private static final String KEY_SERVER_TIMESTAMP = "UserData.server.timestamp";
    private static final String KEY_SESSION_TOKEN = "session_token";
    private static final String KEY_SESSION_TOKEN_EXPIRATION = "session_token_expiration";
    private static final String KEY_USER_ID = "user_id";
    /**
     * Holds the server timestamp from the last successful sync, which is sent back as "timestamp"
     * in the next upsync; it is 0 before the first one.
     */
    private static final String KEY_LAST_USER_DATA_SYNC = "last_user_data_sync";
    /**
     * Baseline for coinsToAdd: the regular coin balance recorded at the end of the last successful
     * sync.
     */
    private static final String KEY_LAST_COIN_BALANCE = "last_coin_balance";
    private static final String KEY_LAST_XP = "last_xp";
    /**
     * Set of "gameId|badgeId" keys for missions completed locally and not yet cleared by a
     * successful sync.
     */
    private static final String KEY_LAST_COMPLETED_MISSIONS = "last_completed_missions";
    /**
     * Set of "AppName|MissionId" keys that the server reports as unlocked but the local mission
     * repository could not return.
     */
    private static final String KEY_NONEXISTING_UNLOCKED_MISSIONS = "non.existing.unlocked.missions";

    public SyncUserDataStatus getSyncStatus() {
        return mSyncStatus;
    }

    @Override
    public boolean isForActiveUsersOnly() {
        return true;
    }

    /**
     * Initializes the dependencies
     *
     * @param context App's context
     * @param connMon Monitors connection status
     * @param awardsManager Manages awards
     * @param missionRepository Missions repository
     * @param httpFactory Http client factory
     * @param appManager App Manager
     */
    public UserDataSyncAdapterBase(Context context,
                                   IConnectivityMonitor connMon, IAwardsManager awardsManager,
                                   IMissionRepository missionRepository, IHttpClientFactory httpFactory,
                                   IAppManager appManager, TutorialStateRepo gtStateRepo,
                                   BootstrapService bootstrapService) {
        if(Ln.isVerboseEnabled())
            Ln.v("UserDataSyncAdapterBase created");

        mContext = context;
        mConnMon = connMon;
        mAwardsManager = awardsManager;
        mHttpFactory = httpFactory;
        mMissionRepository = missionRepository;
        mAppManager = appManager;
        mGTStateRepo = gtStateRepo;
        mBootstrapService = bootstrapService;

        mAndroidApp = mContext;
        mApplication = null;

        // Queues locally completed missions for the next upsync. Only Update events for missions
        // that report completed are counted. The static flag suppresses this while server data is
        // being applied. Repeated updates of the same mission produce the same key, which the Set
        // collapses.
        mMissionRepository.registerObserver(new IObserver<ListChangedEventArgs>() {
            @Override
            public void onChanged(IObservable<ListChangedEventArgs> sender, ListChangedEventArgs args) {
                if(args.getAction() == ListChangedEventArgs.Action.Update && !mIsCurrentlyUpdatingMissions) {
                    Mission m = (Mission) args.getFirstAffected();
                    if(m.isCompleted()) {
                        UserDataSyncAdapterBase.this.addCompletedMission(m);
                    }
                }
            }
        });
    }

    /**
     * Sets the sync URI
     * @param uri Requested sync URI
     */
    public void setSyncUri(String uri) {
        mSyncUri = uri;
    }

    /**
     * Sets the get server ID URI
     * @param uri Requested sync URI
     */
    public void setGetServerIDUri(String uri) {
        mGetUserServerID = uri;
    }

    /**
     * Adds the given completed mission to the user's list of completed missions
     * @param mission The completed mission to add
     */
    public void addCompletedMission(Mission mission) {
        FilePref prefs = DalrodexSdk.getAppPref();
        Set<String> completedMissions = prefs.getStringSet(KEY_LAST_COMPLETED_MISSIONS);
        // The key has the form that sendUserData splits at the first '|'. For example, game "g1"
        // and badge "b7" give "g1|b7", which is sent as AppName g1 and MissionId b7.
        String key = String.format("%s|%s", mission.getGameId(), mission.getBadgeId());
        completedMissions.add(key);
        // The set is committed immediately, so the pending mission survives a restart before the
        // next sync. If the store rejects the set, the stack trace is only printed and the mission
        // is not persisted.
        try {
            Editor editor = prefs.edit();
            editor.putStringSet(KEY_LAST_COMPLETED_MISSIONS, completedMissions);
            editor.commit();
        }
        catch (InvalidSetEntryException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean sync(Countdown timeout) {
        boolean ret = false;
        if (!mConnMon.isConnected()) {
            if(Ln.isVerboseEnabled())
                Ln.v("No data connection - cannot sync user data");
        } else if (!mBootstrapService.isBootstrapped()) {
            if(Ln.isVerboseEnabled())
                Ln.v("Canceling Sync cause bootstrap has not been performed yet");
        } else {
            if(Ln.isVerboseEnabled())
                Ln.v("Syncing user data from server...");
            try {
                mSyncStatus = syncUserData(timeout);
            } catch (ApplicationNotFoundException e) {
                Ln.e(e);
                mSyncStatus = SyncUserDataStatus.FailureConnectionProblem;
                return ret;
            }
            if(mSyncStatus == SyncUserDataStatus.Successful) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Resolves and caches the Application being synced. In standalone mode a placeholder is built
     * from the context's package name. Otherwise the application is looked up in the local app
     * repository, where an IOException is logged and leaves the field null. A field that is still
     * null throws ApplicationNotFoundException, so the next call retries the lookup.
     */
    private void loadAppIfNull() throws ApplicationNotFoundException {
        if (mApplication == null) {
            if (DalrodexSdk.isStandalone(mContext)) {
                mApplication = new Application();
                final String packageName = mContext.getPackageName();
                mApplication.setExternalId(packageName);
                mApplication.setPackage(packageName);
                mApplication.setName(packageName);
                mApplication.setViewable(false);
            } else {
                try {
                    mApplication = mAppManager.getLocalRepository().getByPackage(mAndroidApp.getPackageName());
                } catch (IOException e) {
                    Ln.e(e, "AccountService cannot load current running app from repository");
                }
            }
        }

        if (mApplication == null) {
            throw new ApplicationNotFoundException(mAndroidApp.getPackageName());
        }
    }

    /**
     * Sync user data from the server.
     *
     * @param timeout Timeout for performing the sync operation
     * @return the resulting sync status
     * @throws ApplicationNotFoundException
     */
    private SyncUserDataStatus syncUserData(Countdown timeout) throws ApplicationNotFoundException {
        // This runs before the connectivity and URL checks below, so a missing application is
        // thrown to sync() even when the URLs are unset.
        loadAppIfNull();
        SyncUserDataStatus result;
        // Repeats the connectivity check from sync(). Each failed precondition here maps to
        // FailureConnectionProblem without sending any request.
        if (!mConnMon.isConnected()) {
            if(Ln.isVerboseEnabled())
                Ln.v("No data connection - cannot sync user data");
            result = SyncUserDataStatus.FailureConnectionProblem;
        } else if(mSyncUri == null) {
            if(Ln.isDebugEnabled())
                Ln.d("Cannot sync - no sync URL given. Did you call setsyncUri() before syncing?");
            result = SyncUserDataStatus.FailureConnectionProblem;
        } else if(mGetUserServerID == null) {
            if(Ln.isDebugEnabled())
                Ln.d("Cannot sync - no get user server ID URL given. Did you call setGetServerIDUri() before syncing?");
            result = SyncUserDataStatus.FailureConnectionProblem;
        } else {
            try {
                // Login comes first because its token is sent as a cookie on the upsync request. A
                // SyncException from any phase carries its own status and skips the remaining
                // phases, including saveCurrentData, so the baseline and the pending missions stay
                // as they were for the next attempt.
                final UserSession userSession = login(timeout);

                //Upsync phase
                //Send local data to the server and get the server's data back
                JSONObject downsyncJsonObj = sendUserData(timeout, userSession);

                //Check if this is ReadWrite sync
                if(mAdapterType == SyncAdapterType.ReadWrite) {
                    //Down sync phase
                    //Update local data from the data received from the server
                    updateLocalData(timeout, downsyncJsonObj);
                }

                // This resets the diff baseline, removes the completed missions just sent from the
                // pending ones and stores the server's timestamp. It runs only after upsync, and
                // downsync in ReadWrite mode, succeed. In ReadWrite mode the current balance it
                // reads is the value just taken from the server.
                saveCurrentData();
            } catch (SyncException e) {
                if(Ln.isDebugEnabled())
                    Ln.d("Login failed, returned status: %s", e.getStatus());

                result = e.getStatus();

                return result;
            } catch (Exception ex) {
                // Any other exception, such as a runtime error while applying downsync data, is
                // reported as an invalid response and also skips saveCurrentData.
                result = SyncUserDataStatus.FailureInvalidResponse;
                return result;
            }

            result = SyncUserDataStatus.Successful;
        }
        return result;
    }

    /*
        Saves the current levels as the last synced ones and removes the sent missions from the list
        of completed missions.
    */
    private void saveCurrentData () {
        //Save local levels
        Editor prefsEditor = DalrodexSdk.getAppPref().edit();
        // Recording the balances after the sync makes the next upsync send only the changes made
        // from this point on. For example, a stored baseline of 1000 and a later balance of 1150
        // produce coinsToAdd of 150.
        prefsEditor.putInt(KEY_LAST_COIN_BALANCE, mAwardsManager.getCoinBalance(CoinType.Regular));
        prefsEditor.putInt(KEY_LAST_XP, mAwardsManager.getExperiencePoints());
        prefsEditor.putLong(KEY_LAST_USER_DATA_SYNC, mReceivedServerTimestamp);

        try {
            // Only the missions sent in this sync's upsync leave the pending set; one completed
            // while the request was on its way stays for the next sync.
            Set<String> completedMissions = DalrodexSdk.getAppPref().getStringSet(KEY_LAST_COMPLETED_MISSIONS);
            completedMissions.removeAll(mSentCompletedMissions);
            prefsEditor.putStringSet(KEY_LAST_COMPLETED_MISSIONS, completedMissions);
        } catch (InvalidSetEntryException e) {
            Ln.e(e, "UserDataDown invalid completed missions hashset!");
        }

        // One commit writes the baselines, the server timestamp and the trimmed pending set
        // together.
        prefsEditor.commit();
        if (Ln.isDebugEnabled()) {
            FilePref appPrefs = DalrodexSdk.getAppPref();
            Ln.d("saveCurrentData() New last levels %s sync: <Last: Coins=%d; PremiumCoins=%d; XP=%d>;",
                    mAdapterType.toString(),
                    appPrefs.getInt(KEY_LAST_COIN_BALANCE, 0),
                    0,
                    appPrefs.getInt(KEY_LAST_XP, 0));
            Ln.d("saveCurrentData() New current levels %s sync: <Current: Coins=%d; PremiumCoins=%d; XP=%d>;",
                    mAdapterType.toString(),
                    mAwardsManager.getCoinBalance(CoinType.Regular),
                    0,
                    mAwardsManager.getExperiencePoints());
        }
    }

    /*
        Updates the local data with the downsync info from server
    */
    private void updateLocalData(Countdown timeout, JSONObject downsyncJsonObj) throws SyncException {
        // This editor is committed only with the non-existing missions set. Balances go through
        // the awards manager and the tutorial state through its own repository.
        Editor prefsEditor = DalrodexSdk.getAppPref().edit();
        try {
            // Each of these getters throws JSONException when its key is missing or has the wrong
            // type, and that becomes FailureInvalidResponse. The TutorialPart2 value is discarded,
            // but a reply missing that key still fails the downsync.
            boolean tutorialPart1 = downsyncJsonObj.getBoolean("TutorialPart1");
            downsyncJsonObj.getBoolean("TutorialPart2");

            int coins = downsyncJsonObj.getInt("Coins");
            int premiumCoins = downsyncJsonObj.getInt("PremiumCoins");
            int xp = downsyncJsonObj.getInt("Xp");
            if(Ln.isDebugEnabled())
                Ln.d("updateLocalData() New levels received on %s sync: <New: Coins=%d; PremiumCoins=%d; XP=%d>;", mAdapterType.toString(), coins, premiumCoins, xp);

            // A new TutorialState is saved with only the part 1 flag taken from the server.
            TutorialState gtState = new TutorialState();
            gtState.setTutorialPart1Displayed(tutorialPart1);
            mGTStateRepo.save(gtState);

            // The server's totals overwrite the local balances instead of being added to them.
            // Each value, XP included, is capped at MAX_ALLOWED_COINS.
            mAwardsManager.setCoinBalance(CoinType.Regular, Math.min(coins, MAX_ALLOWED_COINS));
            mAwardsManager.setCoinBalance(CoinType.Premium, Math.min(premiumCoins, MAX_ALLOWED_COINS));
            mAwardsManager.setExperiencePoints(Math.min(xp, MAX_ALLOWED_COINS));

            JSONArray completedMissionsJsonArray = downsyncJsonObj.getJSONArray("UnlockedMissions");
            // This flag silences the repository observer registered in the constructor. Without
            // it, each mission marked completed from server data would be queued back into the
            // upsync set and sent to the server again. It is cleared in the finally below, so a
            // JSONException mid-loop does not leave it set to true.
            mIsCurrentlyUpdatingMissions = true;
            // Entries from earlier syncs stay in this set. New missing missions are added to them,
            // and the whole set is committed after the loop.
            Set<String> nonExistingUnlockedMissionsSet = DalrodexSdk.getAppPref().getStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS);
            for (int i = 0; i < completedMissionsJsonArray.length(); i++) {
                JSONObject mission = completedMissionsJsonArray.getJSONObject(i);
                Mission m = null;
                try {
                    // An IOException here leaves m null, so the mission is then deferred just like
                    // one the repository does not have.
                    m = mMissionRepository.get(mission.getString("AppName"), mission.getString("MissionId"));
                } catch (IOException e) {
                    Ln.e("updateLocalData() - failed getting mission for app %s with id %s",
                            mission.getString("AppName"), mission.getString("MissionId"));
                }
                if (m == null) { //unlocked mission we don't have
                    if (Ln.isDebugEnabled())
                        Ln.v("updateLocalData() Got an unlocked mission which we currently don't have: AppName: %s; MissionId: %s, unlock will be defered to sync", mission.getString("AppName"), mission.get("MissionId"));
                    Application a = new Application();
                    a.setExternalId(mission.getString("AppName"));

                    // Add to unlocked, non-existing list
                    String nonExistingMissionId = getNonExistingUnlockedMissionId(mission.getString("AppName"), mission.getString("MissionId"));
                    nonExistingUnlockedMissionsSet.add(nonExistingMissionId);
                } else {
                    // Marking the mission completed and updating it fires the repository observer,
                    // which is why the flag has to be set before this loop starts.
                    m.setCompleted(true);
                    try
                    {
                        mMissionRepository.update(m);
                    }
                    catch (IOException e)
                    {
                        // A failed update is logged and the loop moves on to the next mission;
                        // this mission is not added to the deferred set.
                        Ln.e("updateLocalData() - failed updating mission for app %s with id %s",
                                m.getGameId(), m.getBadgeId());
                    }
                }
            }

            try
            {
                // Stores missions that were unlocked on the server but missing locally, so
                // getNonExistingUnlockedMissions can report them later.
                prefsEditor.putStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS, nonExistingUnlockedMissionsSet).commit();
            }
            catch (InvalidSetEntryException e)
            {
                Ln.e(e, "updateLocalData() invalid nonExistingUnlockedMissions hashset given");
            }
        } catch (JSONException e) {
            throw new SyncException(e, "updateLocalData() - Failed parsing json from server", SyncUserDataStatus.FailureInvalidResponse);
        } finally {
            mIsCurrentlyUpdatingMissions = false;
        }
    }


    /*
        Sends the up sync info from local data to server
    */
    private JSONObject sendUserData(Countdown timeout, final UserSession userSession) throws SyncException {

        // Builds the upsync body from differences against the last synced baseline, posts it with
        // the session token as a cookie, and returns the "d" object of the reply. A transport
        // failure or a null reply gives FailureConnectionProblem. A refused coin update gives
        // FailureInsufficientFunds, and a null UnlockedMissions gives FailureInvalidMissions.
        FilePref appPrefs = DalrodexSdk.getAppPref();
        long lastUserDataSync = appPrefs.getLong(KEY_LAST_USER_DATA_SYNC, 0);
        int currentCoinBalance = mAwardsManager.getCoinBalance(CoinType.Regular);
        int currentXp = mAwardsManager.getExperiencePoints();
        int lastCoinBalance = appPrefs.getInt(KEY_LAST_COIN_BALANCE, 0);
        int lastPremiumCoinBalance = 0;
        int lastXp = appPrefs.getInt(KEY_LAST_XP, 0);

        // The diffs are negative when coins or XP were spent since the last sync: a last balance
        // of 1000 and a current one of 700 give -300. Before the first sync the baselines are 0,
        // so the whole local balance is sent.
        int coinBalanceDiff = currentCoinBalance - lastCoinBalance;
        int pointBalanceDiff = currentXp - lastXp;

        JSONObject upsyncDataObj = new JSONObject();
        if(Ln.isDebugEnabled()) {
            Ln.d("sendUserData() - Performing %s sync: <Current: Coins=%d; PremiumCoins=%d; XP=%d>; <Last: Coins=%d; PremiumCoins=%d; XP=%d>; <Diff: Coins=%d; PremiumCoins=%d; XP=%d>",
                    mAdapterType.toString(),
                    currentCoinBalance,
                    0,
                    currentXp,
                    lastCoinBalance,
                    lastPremiumCoinBalance,
                    lastXp,
                    coinBalanceDiff,
                    0,
                    pointBalanceDiff);
            IAccountService accountService =  MoDi.getInjector(mContext).getInstance(IAccountService.class);
            Ln.d("sendUserData() UserSession: %s", userSession);
            Ln.d("sendUserData() ClientUserId: %s", accountService.getClientUserId());
            Ln.d("sendUserData() Timeout Remaining: %d", timeout.remaining());
        }
        final TutorialState gtState = mGTStateRepo.load();
        try {
            upsyncDataObj.put("userId", userSession.getUserId());
            upsyncDataObj.put("xpToAdd", pointBalanceDiff);
            upsyncDataObj.put("coinsToAdd", coinBalanceDiff);
            upsyncDataObj.put("premiumCoinsToAdd", 0);
            upsyncDataObj.put("timestamp", lastUserDataSync);
            upsyncDataObj.put("appName", mApplication.getName());

            //Tutorial state
            upsyncDataObj.put("tutorialPart1", gtState.wasTutorialPart1Displayed());
            upsyncDataObj.put("tutorialPart2", false);

            // Send the ids of missions set as completed since last sync.
            Set<String> completedMissions = DalrodexSdk.getAppPref().getStringSet(KEY_LAST_COMPLETED_MISSIONS);
            // The exact set that was sent is remembered, so saveCurrentData can remove it after a
            // successful sync.
            mSentCompletedMissions = completedMissions;
            JSONArray missionsToUnlock = new JSONArray();
            for (String completedMission : completedMissions) {
                JSONObject mission = new JSONObject();
                // A limit of 2 splits only at the first '|', so a mission id that contains '|'
                // stays whole: "g1|a|b" gives AppName "g1" and MissionId "a|b".
                String[] missionString = completedMission.split("\\|", 2); // key is compiled as: externalId|missionId
                mission.put("AppName", missionString[0]);
                mission.put("MissionId", missionString[1]);
                missionsToUnlock.put(mission);
            }
            upsyncDataObj.put("missionsToUnlock", missionsToUnlock);
            // The profile object is attached only when at least one of its fields is known.
            JSONObject facebookNfoJsonObj = createFacebookJsonObject();
            if(null != facebookNfoJsonObj) {
                upsyncDataObj.put("facebookData", facebookNfoJsonObj);
            }
        } catch (JSONException e) {
            // A JSONException while building the body is only printed. The request still goes out
            // with the fields that were put before the failure.
            e.printStackTrace();
        }

        HttpDownloadResult<String> httpDownloadRes;
        try {
            // Both the client and the download take the countdown's remaining time at the moment
            // they are called.
            HttpClient httpClient = mHttpFactory.create((int)timeout.remaining());
            BasicClientCookie cookie = new BasicClientCookie("MoCookie", userSession.getToken());
            // The cookie is scoped to the sync URL's host and root path. A malformed sync URL
            // throws here and becomes FailureConnectionProblem.
            cookie.setDomain(new URL(mSyncUri).getHost());
            cookie.setPath("/");
            // Only a SafeHttpClient exposes the cookie store used here. With any other client the
            // request goes out without the token cookie.
            if(httpClient instanceof SafeHttpClient) {
                ((SafeHttpClient)httpClient).getCookieStore().addCookie(cookie);
            } else {
                Ln.w("Weird... expected a SafeHttpClient. Cookie will not be stored");
            }

            if (Ln.isDebugEnabled()) {
                Ln.d("sendUserData() SyncUri: %s Sending User Data: %s", mSyncUri, upsyncDataObj.toString());
            }
            httpDownloadRes = HttpUtils.downloadDataAsString(mSyncUri, httpClient, HttpRequestType.POST,
                    null, null, null, upsyncDataObj.toString(), (int)timeout.remaining());
        } catch (Exception e) {
            throw new SyncException(e, "An exception has occured", SyncUserDataStatus.FailureConnectionProblem);
        }

        if (httpDownloadRes == null) {
            throw new SyncException("Http response from server is null", SyncUserDataStatus.FailureConnectionProblem);
        }

        String res = httpDownloadRes.getResult();
        long serverCurrentTimestamp = httpDownloadRes.getServerCurrentTimestamp();
        mReceivedServerTimestamp = serverCurrentTimestamp;
        if (Ln.isDebugEnabled() && mAdapterType == SyncAdapterType.ReadWrite)
            Ln.d("sendUserData() Received from server: %s", res);

        JSONObject downsyncDataObj;
        try {
            JSONObject topContainer = new JSONObject(res);
            // A normal reply wraps its payload in "d". Without it, the body is read as a server
            // error carrying ExceptionDetail, ExceptionType and Message; if one of those is
            // missing, a JSONException is raised instead, which also maps to
            // FailureInvalidResponse.
            if (topContainer.has("d")) {
                downsyncDataObj = topContainer.getJSONObject("d");
                boolean canUpdateCoinBalance = downsyncDataObj.getBoolean("IsCoinsUpdateValid");
                boolean canUpdatePremiumCoinBalance = downsyncDataObj.getBoolean("IsPremiumCoinsUpdateValid");
                // Both validity flags must be true. If either is false, the whole sync stops
                // before any local data is changed or the baseline is saved.
                if(!canUpdateCoinBalance || !canUpdatePremiumCoinBalance) {
                    throw new SyncException(usFormat("Insufficient funds when syncing user data: CoinsUpdate: %s; PremiumCoinsUpdate: %s", canUpdateCoinBalance, canUpdatePremiumCoinBalance),
                                            SyncUserDataStatus.FailureInsufficientFunds);
                }    else if (downsyncDataObj.isNull("UnlockedMissions")) {
                    throw new SyncException("Invalid unlocked missions", SyncUserDataStatus.FailureInvalidMissions);
                }
            }
            else {
                // The server sent us an exception response.
                String exceptionDetail = topContainer.getString("ExceptionDetail");
                String exceptionType = topContainer.getString("ExceptionType");
                String exceptionMessage = topContainer.getString("Message");
                throw new SyncException(usFormat("Got an exception from server: Type: %s; message: %s; details: %s",
                                                 exceptionType, exceptionMessage, exceptionDetail),
                                        SyncUserDataStatus.FailureInvalidResponse);
            }
        } catch (JSONException e) {
            throw new SyncException(e, "Failed parsing response JSONS", SyncUserDataStatus.FailureInvalidResponse);
        }

        if(Ln.isDebugEnabled())
            Ln.d("sendUserData() - UserDataSyncAdapter new timestamp %d retreived from server", serverCurrentTimestamp);

        return downsyncDataObj;
    }

    /**
     * Copies the known profile fields into a JSON object under the server's field names, for
     * example "fName" to "FName". The insert call sits to the left of each "||", so every field is
     * copied even after one has been found. Returns null when none of the nine fields is usable,
     * so the caller leaves out facebookData.
     */
    private JSONObject createFacebookJsonObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        HashMap<String, String> facebookProfileMap = FacebookSocialNetwork.getProfileInfo(mContext);
        boolean fbProfileFound = false;
        fbProfileFound = insertFacebookDataToJsonObjectFromFacebookMap(facebookProfileMap, "userId", "FacebookUserId", jsonObj) || fbProfileFound;
        fbProfileFound = insertFacebookDataToJsonObjectFromFacebookMap(facebookProfileMap, "fName", "FName", jsonObj) || fbProfileFound;
        fbProfileFound = insertFacebookDataToJsonObjectFromFacebookMap(facebookProfileMap, "lName", "LName", jsonObj) || fbProfileFound;
        fbProfileFound = insertFacebookDataToJsonObjectFromFacebookMap(facebookProfileMap, "gender", "Gender", jsonObj) || fbProfileFound;
        fbProfileFound = insertFacebookDataToJsonObjectFromFacebookMap(facebookProfileMap, "locale", "Locale", jsonObj) || fbProfileFound;
        fbProfileFound = insertFacebookDataToJsonObjectFromFacebookMap(facebookProfileMap, "location", "LastLocation", jsonObj) || fbProfileFound;
        fbProfileFound = insertFacebookDataToJsonObjectFromFacebookMap(facebookProfileMap, "birthday", "BirthDayUnixTime", jsonObj) || fbProfileFound;
        fbProfileFound = insertFacebookDataToJsonObjectFromFacebookMap(facebookProfileMap, "age", "Age", jsonObj) || fbProfileFound;
        fbProfileFound = insertFacebookDataToJsonObjectFromFacebookMap(facebookProfileMap, "email", "Email", jsonObj) || fbProfileFound;

        if(!fbProfileFound) {
            jsonObj = null;
        }

        return jsonObj;
    }

    /*
        FB map -> JSON Object
    */
    private boolean insertFacebookDataToJsonObjectFromFacebookMap(HashMap<String, String> fbMap, String mapId, String jsonId, JSONObject inputJsonObj) throws JSONException {
        // A key that is absent, or whose value is the literal "NA", is skipped and counts as not
        // found.
        boolean foundFacebookObj = false;
        if(fbMap.containsKey(mapId)
            && !"NA".equals(fbMap.get(mapId))) {
            inputJsonObj.put(jsonId, fbMap.get(mapId));
            foundFacebookObj = true;
        }

        return foundFacebookObj;
    }

    /**
     * Logs in the user if required.
     *
     * @param timeout Timeout for performing login
     * @return User session data for using in subsequent sync operations.
     * @throws SyncException
     */
    private UserSession login(Countdown timeout) throws SyncException {
        // Reuses the stored session when it is valid and the relogin flag is set. Otherwise it
        // fetches a new server user id and token with a GET and persists them together with the
        // server timestamp and the relogin flag.
        FilePref appPrefs = DalrodexSdk.getAppPref();

        String userId = appPrefs.getString(KEY_USER_ID, null);
        String sessionToken = appPrefs.getString(KEY_SESSION_TOKEN, null);
        long sessionTokenExpiration = appPrefs.getLong(KEY_SESSION_TOKEN_EXPIRATION, 0);
        long lastServerTimestamp = appPrefs.getLong(KEY_SERVER_TIMESTAMP, 0);
        boolean doneReloginAfterUpdate = appPrefs.getBoolean(KEY_DONE_RELOGIN_AFTER_UPGRADE, false);
        UserSession session = new UserSession(userId, sessionToken, sessionTokenExpiration);

        final HttpClient httpClient = mHttpFactory.create((int) timeout.remaining());
        // The relogin flag is false until a login succeeds, so the first sync logs in once even
        // when the stored token has not expired.
        if (!session.isValid() || !doneReloginAfterUpdate) {
            if(Ln.isDebugEnabled())
                Ln.d("login() - Session is invalid, logging in...");
            try {
                HttpDownloadResult<String> httpDownloadRes;
                String getServerIdFormattedUrl = mGetUserServerID;
                final IAccountService accountService = MoDi.getInjector(mContext).getInstance(IAccountService.class);
                final ClientUserId clientUserId = accountService.getClientUserId();
                // The parameters below are appended with '&', so the template is expected to
                // already contain a query part. Each value is passed through Uri.encode before it
                // is appended.
                getServerIdFormattedUrl = getServerIdFormattedUrl.replace("{clientUserId}", clientUserId.getUserId());
                getServerIdFormattedUrl = getServerIdFormattedUrl.replace("{idType}", clientUserId.getType().toString());

                // Send some other information regarding the device.
                // Send the product model if known.
                if (StringUtils.isNotEmpty(Build.MODEL)) {
                    getServerIdFormattedUrl += "&device=" + Uri.encode(Build.MODEL);
                }

                // If there is a phone SIM card, send its IMSI
                String subscriberId = AndroidUtils.getSubscriberId(mContext);
                if (subscriberId != null) {
                    getServerIdFormattedUrl += "&userImsi=" + Uri.encode(subscriberId);
                }

                String androidId = AndroidUtils.getAndroidId(mContext);
                if (androidId != null) {
                    getServerIdFormattedUrl += "&userAndroidId=" + Uri.encode(androidId);
                }

                httpDownloadRes = HttpUtils.downloadDataAsString(getServerIdFormattedUrl, httpClient, HttpRequestType.GET,
                        null, null, null, null, (int) timeout.remaining());

                // A null download does not fail the login. The stored values, which may be
                // invalid, are returned, and sendUserData goes on with them.
                if (httpDownloadRes == null) {
                    if(Ln.isDebugEnabled())
                        Ln.d("login() Cannot retrieve data from server, got null - cannot sync user data");
                    return new UserSession(userId, sessionToken, sessionTokenExpiration);
                }

                String loginDataJsonString = httpDownloadRes.getResult();
                if(Ln.isVerboseEnabled())
                    Ln.v("login() - Login JSON returned");

                JSONObject topContainer = new JSONObject(loginDataJsonString);
                JSONObject userData = topContainer.getJSONObject("d");
                userId = userData.getString("ServerUserId");
                sessionToken = userData.getString("Token");
                long tokenExpirationInMinutes = userData.getLong("TokenExpirationTimeInMinutes");
                Date d = new Date();
                // The expiry is an absolute device-clock time in milliseconds: a 30-minute
                // lifetime read at time T is stored as T + 1800000.
                sessionTokenExpiration = d.getTime() + tokenExpirationInMinutes * 60 * 1000;
                lastServerTimestamp = httpDownloadRes.getServerCurrentTimestamp();

                // All five values are committed together. Any missing field in the reply throws
                // before this point, so a partly parsed reply stores nothing.
                appPrefs.edit()
                        .putString(KEY_USER_ID, userId)
                        .putString(KEY_SESSION_TOKEN, sessionToken)
                        .putLong(KEY_SESSION_TOKEN_EXPIRATION, sessionTokenExpiration)
                        .putLong(KEY_SERVER_TIMESTAMP, lastServerTimestamp)
                        .putBoolean(KEY_DONE_RELOGIN_AFTER_UPGRADE, true)
                        .commit();
            }
            catch (JSONException e) {
                // A parse failure is reported as an invalid response. Any other error, including
                // network ones, is reported as a connection problem.
                Ln.e(e);
                throw new SyncException(e, "login() - JSON Parse failure", SyncUserDataStatus.FailureInvalidResponse);
            } catch (Exception e) {
                throw new SyncException(e, "login() - An exception occured", SyncUserDataStatus.FailureConnectionProblem);
            }
        }

        return new UserSession(userId, sessionToken, sessionTokenExpiration);
    }

    /**
     * Returns the set of queued up missions that were unlocked on the server but did not exist on
     * the client at the time of unlocking.
     *
     * @return The set of queued up non existing unlocked missions.
     */
    public Set<String> getNonExistingUnlockedMissions() {
        return DalrodexSdk.getAppPref().getStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS);
    }

    /**
     * Gets a unique id for a non existing unlocked mission. This will be used in the set to identify the
     * non existing mission.
     *
     * @return A string containing a unique id for a missing mission.
     */
    public String getNonExistingUnlockedMissionId(String externalId, String badgeId) {
        // Uses the same "external|badge" form as the pending completed-mission keys, so entries
        // made from the same pair compare equal.
        return externalId + '|' + badgeId;
    }

    /**
     * Removes the given mission id from the set of queued up non existing unlocked missions.
     *
     * @param id The id of the mission to remove from.
     */
    public void removeNonExistingUnlockedMission(String id) {
        // The set is written back only when the id was present, so removing an unknown id does not
        // write anything.
        Set<String> nonExistingUnlockedMissionsSet = getNonExistingUnlockedMissions();
        if(nonExistingUnlockedMissionsSet.remove(id)) { //Remove existing
            if (Ln.isDebugEnabled())
                Ln.d("Removing %s from nonexisting missions list", id);

            try {
                DalrodexSdk.getAppPref().edit().putStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS, nonExistingUnlockedMissionsSet).commit();
            } catch (InvalidSetEntryException e) {
                if (Ln.isDebugEnabled())
                    Ln.e(e, "Unable to store set when removing '%s'", id);
            }
        }
    }


    /**
     * Represents a user's sync data inserted in a new session.
     */
    public static class UserSession {
        private final String mUserId;
        private final String mToken;
        private final long mTokenExpiration;

        /**
         * Initializes the user session
         * @param userId Given user id
         * @param token Session token
         * @param tokenExpiration Session token expiration
         */
        public UserSession(String userId, String token, long tokenExpiration) {
            mUserId = userId;
            mToken = token;
            mTokenExpiration = tokenExpiration;
        }

        /**
         * @return true if the session has expired, false otherwise
         */
        private boolean expired() {
            // Expiry is compared with the device clock. The default of 0, used when nothing is
            // stored, lies in the past, so such a session counts as expired and forces a login.
            return new Date().getTime() >= mTokenExpiration;
        }

        /**
         * A session is valid if it has not expired and has both a user id and a token.
         * @return true if the session is still valid
         */
        public boolean isValid() {
            return !expired() && mUserId != null && mToken != null;
        }

        /**
         * @return The session's user id
         */
        public String getUserId() { return mUserId; }
        /**
         * @return The session's token
         */
        public String getToken() { return mToken; }

        @Override
        public String toString() {
            // The token itself is not printed since this is used for logging
            return usFormat("Valid=%b, UserId: %s, Token: %s, TokenExpiration: %s", isValid(), mUserId, mToken != null ? "***" : null, new Date(mTokenExpiration));
        }
    }

    /**
     * FailureInsufficientFunds comes from the server's coin validity flags, and
     * FailureInvalidMissions from a null UnlockedMissions. FailureInvalidResponse comes from parse
     * or server errors. FailureConnectionProblem comes from network failures, missing URLs, no
     * connection or no application record.
     */
    public enum SyncUserDataStatus {
        Successful,
        FailureConnectionProblem,
        FailureInsufficientFunds,
        FailureInvalidResponse,
        FailureInvalidMissions
    }

    protected enum SyncAdapterType {
        ReadOnly, ReadWrite
    }

    /**
     * Internal carrier that lets each phase choose the status that syncUserData returns;
     * syncUserData catches it, so it does not leave this class.
     */
    private static class SyncException extends Exception {
        private final SyncUserDataStatus mStatus;
        public SyncException(Exception innerException, String message, SyncUserDataStatus status) {
            super(message, innerException);
            mStatus = status;
        }

        public SyncException(String message, SyncUserDataStatus status) {
            super(message);
            mStatus = status;
        }

        public SyncUserDataStatus getStatus() {
            return mStatus;
        }
    }
}
