/*
 * Tracks a player's missions, badges, experience points and coin balances, and passes award
 * notifications to the UI through a mailslot. Badge checks use an in-memory map from badge id to
 * missions. init() fills that map and a repository observer keeps it current; a cloud variable is
 * the fallback when the map has no match. Completing a mission in setCompleted updates the
 * repository, grants XP and deposits coins scaled by the level bonus, then enqueues level-up,
 * rate-us and mission-completed messages. pollForAwards later dequeues those messages through
 * MailslotResultReceiver, which gathers them into mPolledAwardMessages for getPolledAwards to hand
 * out. XP and encoded balances share one FilePref, ranks are loaded lazily from a JSON asset, and
 * badge unlocks run on one background thread that waitForIOTasks shuts down.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.CollectionUtils;
import norrolio.common.utils.DataUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.ISharedPreferencesHelper;
import norrolio.common.utils.Inject;
import norrolio.common.utils.L;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.BadgeUnlockedMessage;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MessageCategories;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.WithdrawException;
import norrolio.gameconsole.views.OverlayManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-poll state (callbacks, highest level-up, rate-us flag and level) that the inner
 * receiver writes and getPolledAwards resets, so both sides work on the same instance fields.
 */
public class AwardsManagerImpl implements IAwardsManager {
    /**
     * These defaults are returned when nothing is stored yet, so a new player starts with 100 XP
     * and empty wallets.
     */
    public static final int INITIAL_XP_POINTS = 100;
    public static final int INITIAL_COIN_BALANCE = 0;
    public static final int INITIAL_PREMIUM_COIN_BALANCE = 0;

    /**
     * Upper bound on how long waitForIOTasks blocks while queued badge unlocks finish.
     */
    private static final long IO_TASKS_TERMINATION_TIMEOUT_SECONDS = 5;

    protected static final String EMBEDDED_RANKS_ASSET = "ranks.json";

    /**
     * Combined with a badge name by getBadgeVarKey to name the cloud variable that records the
     * unlock.
     */
    private static final String BADGEVAR_PREFIX = "BADGE:";
    private static final String LEADERBOARDVAR_PREFIX = "LEADERBOARD:";

    private static final String XP_SHARED_PREF_NAME = "UserXP";
    private static final String XP_KEY = "";

    private static final String COIN_BALANCE_KEY = "COIN_BALANCE";
    private static final String PREMIUM_COIN_BALANCE_KEY = "PREMIUM_COIN_BALANCE";
    /**
     * XOR-ed with a fresh random salt on every encode to form the RC4 key; its length also sets
     * the salt length written at the front of each encoded balance.
     */
    private static final byte[] BALANCE_KEY = {};
    /**
     * Set by appRated; once true, the receiver ignores ShowRateUsMessage.
     */
    private static final String USER_RATED_APP_KEY = "UserRatedApp";

    protected final Context mContext;
    private final ISharedPreferencesHelper mPrefHelper;

    private Runnable mAwardsReceivedCallback = null;
    private Runnable mNoAwardsCallback = null;
    /**
     * The level-up with the highest ToLevel seen by the receiver since the last getPolledAwards;
     * only this one message is offered, so several level-ups collapse into one.
     */
    private LevelUpMessage mPolledHighestLevelUpMesasge = null;
    /**
     * Rate-us request collected by the receiver; mRateUsLevel holds the level of the last such
     * message and is -1 when there is none.
     */
    private boolean mShowRateUsDialog = false;
    private int mRateUsLevel = -1;
    /**
     * Created on first use by the two-argument pollForAwards and reused for later polls.
     */
    private MailslotResultReceiver mMailslotResultReceiver = null;

    protected final IResourceHelper mResourceHelper;
    protected final IMissionRepository mMissionRepository;
    protected final ICloudVariableRepository mCloudRepository;
    protected MailslotService mMailslotService;
    protected final FilePref mXpPrefs;

    /**
     * Null until initializeRanks runs; then an unmodifiable list sorted by ascending rank, or an
     * empty list if loading failed.
     */
    protected List<ExperienceLevel> mRanks;

    /**
     * Set by setCompleted and read-and-cleared by pollForMissionCompletion.
     */
    private final AtomicBoolean mCompletedMission = new AtomicBoolean(false);
    /**
     * Filled by the receiver and offerAwardMessage, drained by getPolledAwards.
     */
    private Queue<MailslotMessage> mPolledAwardMessages = new ConcurrentLinkedQueue<MailslotMessage>();
    private IAnalyticsManager mAnalyticsManager = null;
    /**
     * Maps a badge id to the missions of every game that use that id; isBadgeUnlocked and
     * unlockBadge pick the entry whose game id matches the app.
     */
    private Map<String, Set<Mission>> mBadges = new ConcurrentHashMap<String, Set<Mission>>();

    private final OverlayManager mOverlayManager;

    /**
     * A single thread, so badge unlocks run one at a time in the order they are submitted.
     */
    private final ExecutorService mBackgroundIOExecutor = Executors.newSingleThreadExecutor();

    /**
     * XP, coin and rate-us methods need a non-null context, because mXpPrefs is created only from
     * a context and is otherwise null.
     */
    @Inject
    public AwardsManagerImpl(Context context, IResourceHelper resourceHelper,
                             IMissionRepository missionRepository,
                             ICloudVariableRepository cloudRepository,
                             MailslotService mailslotService,
                             ISharedPreferencesHelper prefHelper,
                             IAnalyticsManager analyticsManager) {
        this.mContext = context;
        this.mResourceHelper = resourceHelper;
        mMissionRepository = missionRepository;
        mCloudRepository = cloudRepository;
        mMailslotService = mailslotService;
        mPrefHelper = prefHelper;

        if (mContext != null) {
            this.mXpPrefs = new FilePref(mContext, XP_SHARED_PREF_NAME, true);
        }
        else {
            this.mXpPrefs = null;
        }
        mAnalyticsManager = analyticsManager;
        mOverlayManager = MoDi.getInjector(context).getInstance(OverlayManager.class);
    }

    /**
     * Adds the mission to the set for its badge id and creates a synchronized set the first time
     * that id is seen; when the set already exists, the put stores the same set again.
     */
    private void updateBadgesCache(Mission m) {
        Set<Mission> missions = mBadges.get(m.getBadgeId());
        if (missions == null) {
            missions = Collections.synchronizedSet(new HashSet<Mission>());
        }
        missions.add(m);
        mBadges.put(m.getBadgeId(), missions);
    }

    /**
     * Seeds the badge cache from every stored mission and then follows repository changes. If
     * getAll fails, the cache starts empty and isBadgeUnlocked falls back to the cloud variable
     * until change events add missions.
     */
    @Override
    public void init() {
        try {
            List<Mission> allMissions = mMissionRepository.getAll();
            for (final Mission m : allMissions) {
                updateBadgesCache(m);
            }
        } catch (IOException e) {
            L.e("Failed adding badge to cache - mMissinRepository.getAll() failed", e);
        }
        mMissionRepository.registerObserver(new IObserver<ListChangedEventArgs>() {
            @Override
            public void onChanged(IObservable<ListChangedEventArgs> sender, ListChangedEventArgs eventArgs) {
                // Each affected item is cast to Mission, so any other element type in a change
                // event throws ClassCastException.
                for (Object missionObj : eventArgs.getAffected()) {
                    Mission m = (Mission) missionObj;
                    updateBadgesCache(m);
                }
            }
        });
    }

    /**
     * @see norrolio.gameconsole.services.IAwardsManager#waitForIOTasks()
     */
    @Override
    public void waitForIOTasks() {
        // After shutdown the executor accepts no new tasks, and a later unlockBadge call is
        // rejected with RejectedExecutionException. Call this only once no further unlocks are
        // expected.
        mBackgroundIOExecutor.shutdown();
        try {
            // Returns when the queued tasks finish or after 5 seconds, whichever comes first; the
            // boolean result is not checked.
            mBackgroundIOExecutor.awaitTermination(IO_TASKS_TERMINATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            L.e(e, "waitForIOTasks() termination interrupted");
        }
    }

    /**
     * Uses the first cached mission whose game id equals the app's external id and returns its
     * completed flag. Only when no mission matches does it ask whether the cloud variable for the
     * badge exists. For example, a badge cached only for other games falls through to the cloud
     * check.
     */
    @Override
    public boolean isBadgeUnlocked(final Application app, final String badgeName) {
        Ln.d("isBadgeUnlocked(\"%s\") called...", badgeName);
        Boolean result = false;
        boolean foundInCache = false;

        // try looking up in cache
        final Set<Mission> relatedMissions = mBadges.get(badgeName);
        if (relatedMissions != null) {
            for (final Mission m : relatedMissions) {
                // The set has no order, so if one game has several missions with this badge id,
                // any one of them may decide the result.
                if (app.getExternalId().equals(m.getGameId())) {
                    result = m.isCompleted();
                    foundInCache = true;
                    break;
                }
            }
        } else {
            if (L.isEnabled()) {
                L.w("isBadgeUnlocked(\"%s\") cannot find related missions, maybe it was not sync'd yet.",
                        badgeName);
            }
        }

        if (!foundInCache) {
            // fallback to old method of looking up via shared-pref variable
            String keyName = getBadgeVarKey(badgeName);
            result = mCloudRepository.hasCloudValue(app, keyName);
        }
        return result;
    }

    /**
     * Returns at once and does the work on mBackgroundIOExecutor. The overlay's unlocking flag is
     * raised before the task is queued and lowered in the task's finally block.
     */
    @Override
    public void unlockBadge(final Application app, final String badgeName) {

        mOverlayManager.unlockingBadge(true);
        mBackgroundIOExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Lowers the priority of the executor's only thread; the setting stays in
                    // place for later tasks on that thread.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    Ln.d("unlockBadge(\"%s\") called on app '%s'...", badgeName, app.getExternalId());

                    Set<Mission> badgeRelatedMissions = mBadges.get(badgeName);
                    Mission relatedMission = null;
                    if (badgeRelatedMissions == null) {
                        if (L.isEnabled()) {
                            L.w("Badge: \"%s\" of app whose GameExternalId: \"%s\",  mission cannot be found in repository, probably wasn't sync'd yet.",
                                    badgeName, app.getExternalId());
                        }
                    } else {
                        for (final Mission m : badgeRelatedMissions) {
                            if (m.getGameId().equals(app.getExternalId())) {
                                relatedMission = m;
                                // Only incomplete, non-deprecated missions are completed and
                                // announced, so unlocking an already completed badge grants
                                // nothing more.
                                if (!m.isCompleted() && !m.isDeprecated()) {
                                    mOverlayManager.increaseNumUnlockedMissions();

                                    // isFromSync is false here, so setCompleted writes the mission
                                    // to the repository and reports the completion to analytics.
                                    setCompleted(app, m,false);

                                    BadgeUnlockedMessage msg = new BadgeUnlockedMessage();
                                    msg.Game = app.getExternalId();
                                    msg.Badge = badgeName;
                                    mMailslotService.enqueue(msg);
                                } else {
                                    if (!m.isCompleted() && m.isDeprecated() && L.isEnabled()){
                                        L.w("Requested unlockBadge() on a deprecated mission: '%s' (app external id: '%s')",
                                                m.toString(), app.getExternalId());
                                    }
                                }
                            }
                        }
                    }
                    // also store the badge in its cloud variable
                    if (relatedMission == null || !relatedMission.isDeprecated()) {
                        // relatedMission holds the last matching mission seen. The cloud value is
                        // written when no mission matched, or when that mission is not deprecated,
                        // which also covers badges missing from the cache, so isBadgeUnlocked can
                        // still find them later.
                        String keyName = getBadgeVarKey(badgeName);
                        mCloudRepository.storeCloudValue(app, keyName, 1.0f);
                    }
                }
                finally {
                    // Runs even if the work above throws, so the overlay does not stay in the
                    // unlocking state; in that case the debug log below is skipped.
                    mOverlayManager.unlockingBadge(false);
                }

                if (Ln.isDebugEnabled()) {
                    Ln.d("Badge %s unlock finished", badgeName);
                }
            }
        });
    }

    /**
     * Returns null when the repository read throws IOException, as well as when the repository
     * itself returns null.
     */
    @Override
    public Mission getMission(long missionId) {
        Mission mission = null;
        try {
            mission = mMissionRepository.get(missionId);
        } catch (IOException e) {
            Ln.e(e, "Can't retrieve mission with id: %d", missionId);
        }
        return mission;
    }

    @Override
    public Mission getMission(Application app, String badgeId) {
        Mission mission = null;
        try {
            mission = mMissionRepository.get(app.getExternalId(), badgeId);
        } catch (IOException e) {
            Ln.e("Can't retrieve mission for app: %s, badge: %s", app.getExternalId(), badgeId);
            e.printStackTrace();
        }
        return mission;
    }

    @Override
    public byte[] getMissionIcon(final Mission mission) {
        // The mission must be non-null because its id is read; the method returns null on
        // IOException.
        byte[] missionIcon = null;
        try {
            missionIcon = mMissionRepository.getMissionIcon(mission.getID());
        } catch (IOException e) {
            Ln.e(e, "Can't read mission icon for mission: " + mission.toString());
        }
        return missionIcon;
    }

    /**
     * Each comparator sorts in descending order of its key: Newest by creation date, MostRewarding
     * by XP, Featured by sort order. CompletedFirst puts completed missions first and then orders
     * by descending sort order; for example, two incomplete missions with sort orders 3 and 7 give
     * 7 - 3 = 4, so the one with 7 comes first.
     */
    @Override
    public Comparator<Mission> getMissionSortComparator(MissionsSortOrder sortOrder) {
        final Comparator<Mission> comparator;
        switch (sortOrder) {
            case Newest:
                comparator = new Comparator<Mission>() {
                    @Override
                    public int compare(Mission a, Mission b) {
                        return b.getCreationDate().compareTo(a.getCreationDate());
                    }
                };
                break;
            case CompletedFirst:
                comparator = new Comparator<Mission>() {
                    @Override
                    public int compare(Mission a, Mission b) {
                        if (a.isCompleted() && !b.isCompleted()) {
                            return -1;
                        }
                        else if (!a.isCompleted() && b.isCompleted()) {
                            return 1;
                        }
                        else {
                            return b.getSortOrder() - a.getSortOrder();
                        }
                    }
                };
                break;
            case MostRewarding:
                comparator = new Comparator<Mission>() {
                    @Override
                    public int compare(Mission a, Mission b) {
                        return b.getXp() - a.getXp();
                    }
                };
                break;
            case Featured:
                comparator = new Comparator<Mission>() {
                    @Override
                    public int compare(Mission a, Mission b) {
                        return b.getSortOrder() - a.getSortOrder();
                    }
                };
                break;
            default:
                // Reached only for enum constants not handled above.
                throw new IllegalArgumentException(AndroidUtils.usFormat("Unsupported sort order requested: %s", sortOrder.toString()));
        }
        return comparator;
    }

    @Override
    public Iterable<Mission> getMissions(MissionsFilter filter, MissionsSortOrder sortOrder) {
        List<Mission> all;
        try {
            all = mMissionRepository.getAll();

            // Sorts the list returned by getAll in place, so that list must be modifiable; the
            // filter argument is not applied here.
            Collections.sort(all, getMissionSortComparator(sortOrder));
        } catch (IOException e) {
            Ln.e("Can't retrieve mission list or filter: %s, sort: %s", filter, sortOrder);
            e.printStackTrace();
            // On failure the method returns an empty fixed-size list instead of null, so callers
            // can iterate without a null check.
            all = Arrays.asList(new Mission[0]);
        }
        return all;
    }

    @Override
    public Iterable<Mission> getMissionsByApp(final Application app) {
        List<Mission> list;
        try {
            List<Mission> all = mMissionRepository.getAll();
            // Keeps only missions whose game id equals the app's external id.
            list = CollectionUtils.where(all, new CollectionUtils.Predicate<Mission>() {
                @Override
                public boolean accpet(Mission mission) {
                    return mission.getGameId().equals(app.getExternalId());
                }
            });
        } catch (IOException e) {
            Ln.e(e, "Can't retrieve mission list for app: %s", app.toString());
            list = Arrays.asList(new Mission[0]);
        }
        return list;
    }

    /**
     * The order of steps matters: the level is read before and after granting XP, and comparing
     * the two ranks decides whether a level-up is announced. With isFromSync true, the repository
     * write and analytics are skipped, but XP, coins and messages are still granted.
     */
    @Override
    public void setCompleted(Application app, Mission mission, boolean isFromSync) {
        // An already completed mission earns nothing again, so repeated unlock or sync calls
        // cannot award twice.
        if (mission.isCompleted()) {
            Ln.w("setCompleted() called on a completed mission: %s, ignoring request.", mission.toString());
        }
        else {
            // The in-memory flag is set before the repository write. If that write fails, the
            // method returns with the flag set and no XP, coins or messages granted.
            mission.setCompleted(true);

            if (!isFromSync) {
                try {
                    mMissionRepository.update(mission);
                } catch (IOException e) {
                    Ln.e("Can't update mission: %d", mission.getID());
                    e.printStackTrace();
                    return;
                }
            }

            ExperienceLevel currentLevel = getCurrentExperienceLevel();
            grantExperiencePoints(mission.getXp());
            ExperienceLevel newLevel = getCurrentExperienceLevel();

            // Uses the new level's bonus, so a mission that causes a level-up already earns the
            // higher bonus. Example: bonus 25 and 10 coins gives 1.25 × 10 = 12.5, rounded up to
            // 13; bonus 0 leaves the coin count unchanged.
            final float coinsMultiplier = 1 + ((float)newLevel.getBonusPercent())/100;
            try {
                // depositAmount throws only when the new balance would be negative, which a
                // non-negative deposit cannot cause.
                depositAmount(CoinType.Regular, (int) Math.ceil(mission.getCoins() * coinsMultiplier));
            } catch (WithdrawException e) {
                Ln.e(e, "Should never happen when depositing a positive amount!");
            }

            if (app != null && !isFromSync) {
                mAnalyticsManager.MissionCompleted(app, mission);

            }

            // A jump across several ranks produces one message whose FromLevel and ToLevel span
            // the whole jump.
            if (newLevel.getRank() > currentLevel.getRank()) {
                final LevelUpMessage msg = new LevelUpMessage();
                msg.FromLevel = currentLevel.getRank();
                msg.ToLevel = newLevel.getRank();
                msg.NewBonusPercent = newLevel.getBonusPercent();
                msg.MissionIdThatTriggeredLevelUp = mission.getID();
                mMailslotService.enqueue(msg);
                mOverlayManager.increaseNumLevelUps();
                if (app != null && !isFromSync) {
                    mAnalyticsManager.RankAchieved(newLevel, AndroidUtils.getShortenedPackageName(app.getPackage()));
                }

                // Asked for only when the new level has its rate-us flag set; the receiver later
                // drops the request if the user already rated the app.
                if (newLevel.isShowRateUs()) {
                    final ShowRateUsMessage showRateUsMsg = new ShowRateUsMessage();
                    showRateUsMsg.Level = newLevel.getRank();
                    mMailslotService.enqueue(showRateUsMsg);
                }
            }

            // Enqueued for every mission that reaches this point, whether or not a level-up
            // happened.
            final MissionCompletedMessage msg = new MissionCompletedMessage();
            msg.MissionId = mission.getID();
            msg.BonusPercent = newLevel.getBonusPercent();
            msg.CurrentLevel = newLevel.getRank();
            mMailslotService.enqueue(msg);

            mCompletedMission.set(true);
        }
    }

    /**
     * Returns INITIAL_XP_POINTS (100) while no XP has been stored.
     */
    @Override
    public int getExperiencePoints() {
        // TODO replace with encoded/more secure method, such as that used
        // when managing coin balance
        return mXpPrefs.getInt(XP_KEY, INITIAL_XP_POINTS);
    }

    /**
     * Writes the value as given; unlike grantExperiencePoints, it applies no cap and takes no
     * lock.
     */
    @Override
    public void setExperiencePoints(int xp) {
        // TODO replace with encoded/more secure method, such as that used
        // when managing coin balance
        mPrefHelper.apply(mXpPrefs.edit().putInt(XP_KEY, xp));
    }

    /**
     * Synchronized so that concurrent grants cannot both read the same old XP and lose one of the
     * increments.
     */
    protected void grantExperiencePoints(int points) {
        synchronized (this) {
            // Example of the cap on the next write: 744,950 current XP plus a 100-point grant is
            // stored as 745,000.
            int currentXp = getExperiencePoints();

            FilePref.Editor editor = mXpPrefs.edit();
            // cap the result at the maximum XP
            editor.putInt(XP_KEY, currentXp = Math.min(currentXp + points, 745000));
            mPrefHelper.apply(editor);
        }
    }

    /**
     * Scans from the highest rank downward and returns the first level whose required XP is at or
     * below the player's XP. Example: required XP of 0, 100 and 300 with 250 XP returns the second
     * level. An empty rank list, or a lowest rank that needs more XP than the player has, ends in
     * the RuntimeException.
     */
    @Override
    public ExperienceLevel getCurrentExperienceLevel() {
        List<ExperienceLevel> levels = getAllLevels();
        // With exactly one level, that level is returned without checking XP at all.
        if (levels.size() == 1) {
            // only one level defined, so that's the one we're on
            return levels.get(0);
        }
        else {
            for (int i = levels.size() - 1; i >= 0; i--) {
                ExperienceLevel level = levels.get(i);
                if (getExperiencePoints() >= level.getRequiredExperience()) {
                    return level;
                }
            }
            throw new RuntimeException("Should never happen - probably an invalid ranks file (the first rank should have a required XP of zero");
        }
    }

    /**
     * Returns the upper level of the adjacent pair that brackets the player's XP. Example:
     * required XP of 0, 100 and 300 with 250 XP returns the 300 level; with 400 XP no pair matches
     * and the result is null. One level or an empty list also gives null.
     */
    @Override
    public ExperienceLevel getNextExperienceLevel() {
        List<ExperienceLevel> ranks = getAllLevels();
        if (ranks.size() == 1) {
            // only one level defined, so no next level
            return null;
        }
        else {
            for (int i = 1; i < ranks.size(); i++) {
                ExperienceLevel thisLevel = ranks.get(i - 1);
                ExperienceLevel nextLevel = ranks.get(i);

                if (getExperiencePoints() >= thisLevel.getRequiredExperience() &&
                        getExperiencePoints() < nextLevel.getRequiredExperience()) {
                    // found the "next level"
                    return nextLevel;
                }
            }
            return null;
        }
    }

    @Override
    public List<ExperienceLevel> getAllLevels() {
        // Loads the ranks on first call, so every level query triggers loading.
        initializeRanks();
        return mRanks;
    }

    @Override
    public byte[] getExperienceLevelIcon(ExperienceLevel level) {
        // Returns null for levels without an icon URI instead of reading an asset.
        String iconUri = level.getIconUri();
        return iconUri != null ? mResourceHelper.readImageFromAssets(iconUri) : null;
    }

    /**
     * Decodes the stored string, or returns the initial balance of 0 when nothing is stored. Any
     * type other than Regular reads the premium key.
     */
    @Override
    public int getCoinBalance(CoinType type) {
        int currentBalance;

        synchronized (this) {
            if (type == CoinType.Regular) {
                final String v = mXpPrefs.getString(COIN_BALANCE_KEY, null);
                currentBalance = v != null ? decodeBalance(v) : INITIAL_COIN_BALANCE;
            }
            else {
                final String v = mXpPrefs.getString(PREMIUM_COIN_BALANCE_KEY, null);
                currentBalance = INITIAL_PREMIUM_COIN_BALANCE;
                if (v != null) {
                    currentBalance = decodeBalance(v);
                }
            }

            return currentBalance;
        }
    }

    /**
     * Withdrawing means depositing the negated amount. Example: withdrawing 30 from a balance of
     * 20 gives -10, so WithdrawException is thrown and nothing is written.
     */
    @Override
    public int withdrawAmount(CoinType type, int amount) throws WithdrawException {
        return depositAmount(type, -amount);
    }

    /**
     * Stores the balance as given, without the cap or the negative check that depositAmount
     * applies. Types other than Regular and Premium are ignored.
     */
    @Override
    public void setCoinBalance(CoinType type, int balance) {
        if (type == CoinType.Regular) {
            mPrefHelper.apply(mXpPrefs.edit().putString(COIN_BALANCE_KEY, encodeBalance(balance)));
            Ln.d("New coin balance: %d", balance);
        }
        else if (type == CoinType.Premium) {
            mPrefHelper.apply(mXpPrefs.edit().putString(PREMIUM_COIN_BALANCE_KEY,
                    encodeBalance(balance)));
            Ln.d("New premium coin balance: %d", balance);
        }
    }

    /**
     * Adds the amount, caps the result at 745,000 and refuses a negative result before writing
     * anything. Example: a balance of 744,990 plus 50 is stored as 745,000.
     */
    @Override
    public int depositAmount(CoinType coinType, int amount) throws WithdrawException {
        synchronized (this) {
            int newBalance = Math.min(getCoinBalance(coinType) + amount, 745000);
            if (newBalance < 0) {
                // getCoinBalance takes the same monitor again; Java monitors are reentrant, so
                // this does not block.
                throw new WithdrawException(amount, getCoinBalance(coinType));
            }

            // Any non-Regular type writes the premium key, which matches how getCoinBalance reads
            // balances.
            String keyName = coinType == CoinType.Regular ? COIN_BALANCE_KEY : PREMIUM_COIN_BALANCE_KEY;
            mPrefHelper.apply(mXpPrefs.edit().putString(keyName, encodeBalance(newBalance)));
            Ln.d("Deposited %d %s coins, new balance is: %d", amount, coinType, newBalance);
            return newBalance;
        }
    }

    @Override
    public void appRated() {
        // Writes synchronously with commit() instead of going through mPrefHelper.
        mXpPrefs.edit().putBoolean(USER_RATED_APP_KEY, true).commit();
    }

    /**
     * The second null check inside the lock makes only one thread load the asset. A load or parse
     * failure stores an empty list rather than null, so loading is not retried, and
     * getCurrentExperienceLevel then throws.
     */
    protected void initializeRanks() {
        if (mRanks == null) {
            synchronized (this) {
                if (mRanks == null) {
                    try {
                        String ranksJson = mResourceHelper.readAsset(EMBEDDED_RANKS_ASSET);
                        mRanks = parseLevelsFromJson(ranksJson);
                    }
                    catch (Exception ex) {
                        Ln.e(ex, "Can't load pre-embedded ranks file");
                        mRanks = new ArrayList<ExperienceLevel>(0);
                    }
                }
            }
        }
    }

    /**
     * Each entry needs name, rank, required XP and icon, and a missing one throws JSONException,
     * which initializeRanks turns into an empty rank list. rate_us defaults to false and bonus to
     * 0. Entries with a negative rank or negative required XP are logged and dropped.
     */
    protected List<ExperienceLevel> parseLevelsFromJson(String json) throws JSONException {
        JSONArray jsonRanks = new JSONArray(json);
        List<ExperienceLevel> levels = new ArrayList<ExperienceLevel>(jsonRanks.length());

        for (int i = 0; i < jsonRanks.length(); i++) {
            JSONObject jsonRank = jsonRanks.getJSONObject(i);
            ExperienceLevel level = new ExperienceLevel();
            level.setName(jsonRank.getString("name"));
            level.setRank(jsonRank.getInt("rank"));
            level.setRequiredExperience(jsonRank.getInt(""));
            level.setIconUri(jsonRank.getString("icon"));

            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // gives false.
            if (!jsonRank.isNull("rate_us")) {
                level.setShowRateUs(jsonRank.getBoolean("rate_us"));
            }
            else {
                level.setShowRateUs(false);
            }

            if (jsonRank.has("bonus")) {
                level.setBonusPercent(jsonRank.getInt("bonus"));
            }
            else {
                level.setBonusPercent(0);
            }

            if (level.getRank() < 0) {
                Ln.w("Rank: %s has negative rank: %d", level.getName(), level.getRank());
            }
            else if (level.getRequiredExperience() < 0) {
                Ln.w("Rank: %s (%d) has negative required XP: %d",
                        level.getName(),
                        level.getRank(),
                        level.getRequiredExperience());
            }
            else {
                levels.add(level);
            }
        }

        // Sorts by ascending rank so that the level scans above can walk the list by index.
        Collections.sort(levels, new Comparator<ExperienceLevel>() {
            @Override
            public int compare(ExperienceLevel lhs, ExperienceLevel rhs) {
                return lhs.getRank() - rhs.getRank();
            }
        });

        // Returned unmodifiable, so callers of getAllLevels cannot change the shared cached list.
        return Collections.unmodifiableList(levels);
    }

    /**
     * Builds the cloud variable name from the badge prefix and the badge name; isBadgeUnlocked and
     * unlockBadge both use it, so reads and writes refer to the same variable.
     */
    private static final String getBadgeVarKey(String key) {
        return AndroidUtils.usFormat("", BADGEVAR_PREFIX, key);
    }

    /**
     * Same scheme as getBadgeVarKey, with the leaderboard prefix.
     */
    private static final String getLeaderboardVarKey(String key) {
        return AndroidUtils.usFormat("", LEADERBOARDVAR_PREFIX, key);
    }


    /**
     * @see IAwardsManager#pollForAwards(Runnable, Runnable)
     */
    @Override
    public void pollForAwards(Runnable onGotAwards, Runnable onNoAwards) {
        // One receiver is created and reused, so every poll delivers its result into the same
        // fields of this manager.
        if (mMailslotResultReceiver == null) {
            mMailslotResultReceiver = new MailslotResultReceiver();
        }
        pollForAwards(onGotAwards, onNoAwards, mMailslotResultReceiver);
    }

    /**
     * Replaces any callbacks left from an earlier poll; when the mailslot service delivers its
     * result to the receiver, the receiver runs one of them.
     */
    public void pollForAwards(Runnable onGotAwards, Runnable onNoAwards, ResultReceiver receiver) {
        mAwardsReceivedCallback = onGotAwards;
        mNoAwardsCallback = onNoAwards;
        mMailslotService.dequeueAll(MailslotCreationBootstrapper.AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY, receiver);
    }

    /**
     * Messages added here join the next getPolledAwards batch. They also count in the receiver's
     * check that decides which callback runs.
     */
    public void offerAwardMessage(MailslotMessage msg) {
        this.mPolledAwardMessages.add(msg);
    }

    @Override
    public Queue<MailslotMessage> getPolledAwards() {
        // Copies the queue before clearing it, so the caller gets its own queue and the shared one
        // starts empty for the next poll.
        Queue<MailslotMessage> awards = new LinkedList<MailslotMessage>(mPolledAwardMessages);
        mPolledAwardMessages.clear();
        // Resetting here is what ends a poll cycle; until then, another poll would offer the same
        // highest level-up and rate-us message again, since the receiver does not reset them
        // itself.
        mPolledHighestLevelUpMesasge = null;
        mShowRateUsDialog = false;
        mRateUsLevel = -1;
        return awards;
    }

    @Override
    public boolean pollForMissionCompletion() {
        // Returns true at most once per run of completions, because the flag is cleared as it is
        // read.
        return mCompletedMission.getAndSet(false);
    }

    /**
     * Output is the hex salt, a space, then the hex of the encrypted text. The balance is written
     * as unsigned hex first; for example, 255 becomes "ff" and -1 becomes "ffffffff". Each byte of
     * that text is XOR-ed with the RC4 keystream.
     */
    protected static final String encodeBalance(int balance) {
        byte[] salt = new byte[BALANCE_KEY.length];
        byte[] key = new byte[BALANCE_KEY.length];
        byte[] buffer;

        // Seeded from nanoTime, so the same balance gets a different salt and encoded string each
        // time it is saved.
        Random rnd = new Random(System.nanoTime());
        rnd.nextBytes(salt);

        for (int i = 0; i < BALANCE_KEY.length; i++) {
            key[i] = (byte)(BALANCE_KEY[i] ^ salt[i]);
        }

        DataUtils.RC4 rc4 = new DataUtils.RC4();
        rc4.schedule(key, true);

        buffer = Integer.toHexString(balance).getBytes();
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] ^= rc4.next();
        }

        return new StringBuilder().append(DataUtils.hexEncode(salt)).
                append(" ").append(DataUtils.hexEncode(buffer)).toString();
    }

    /**
     * Reverses encodeBalance: the first BALANCE_KEY.length decoded bytes are the salt, which is
     * XOR-ed with BALANCE_KEY to rebuild the RC4 key; the remaining bytes are decrypted back into
     * hex text.
     */
    protected static final int decodeBalance(String encoded) {
        int res = 0;
        byte[] key = new byte[BALANCE_KEY.length];
        byte[] buffer;
        byte[] data = DataUtils.hexDecode(encoded);

        for (int i = 0; i < BALANCE_KEY.length; i++) {
            key[i] = (byte)(BALANCE_KEY[i] ^ data[i]);
        }

        // The ciphertext length is whatever follows the salt, so it matches the hex text produced
        // by encodeBalance.
        buffer = new byte[data.length - BALANCE_KEY.length];
        DataUtils.RC4 rc4 = new DataUtils.RC4();
        rc4.schedule(key, true);

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte)(data[BALANCE_KEY.length + i] ^ rc4.next());
        }

        try {
            // Parsed as a long because negative balances were written as up to eight unsigned hex
            // digits, which are beyond int range. Example: "ffffffff" parses to 4294967295 and
            // casts back to -1. Unparseable text yields a balance of 0.
            res = (int) (long) Long.parseLong("" + new String(buffer), 16);
        } catch (NumberFormatException e) {
            res = 0;
            Ln.d(e.getMessage());
        }
        return res;
    }

    /**
     * Built with a null Handler, so ResultReceiver calls onReceiveResult on whatever thread sends
     * the result, not on the main thread.
     */
    public class MailslotResultReceiver extends ResultReceiver {
        public MailslotResultReceiver() {
            super(null);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // receive all available awards from mailslot, check each & push to a list.
            ArrayList<MailslotMessage> messagesList = mMailslotService.extractBundledMessagesList(resultData);
            MissionCompletedMessage missionCompletedMsg;
            LevelUpMessage levelUpMsg;

            // Badge messages are dropped, and mission completions are queued in arrival order.
            // Level-ups collapse to the one with the highest ToLevel, and rate-us requests
            // collapse to the level of the last one received.
            for (MailslotMessage msg : messagesList) {
                Ln.v("AWARD::ResultReceiver - Got message of type %s", msg.getClass().toString());
                if (msg instanceof BadgeUnlockedMessage) {
                    // badge unlocks need no handling here
                } else if (msg instanceof MissionCompletedMessage) {
                    missionCompletedMsg = (MissionCompletedMessage) msg;
                    onMissionCompleted(missionCompletedMsg);
                } else if (msg instanceof LevelUpMessage) {
                    levelUpMsg = (LevelUpMessage) msg;
                    onLevelUp(levelUpMsg);
                } else if (msg instanceof ShowRateUsMessage && !mXpPrefs.getBoolean(USER_RATED_APP_KEY, false)) {
                    mRateUsLevel = ((ShowRateUsMessage)msg).Level;
                    mShowRateUsDialog = true;
                }
            }

            // Offered after this batch's mission completions, so the queue order is completions,
            // then the level-up, then the rate-us request, after any messages still waiting from
            // before.
            if (mPolledHighestLevelUpMesasge != null) {
                mPolledAwardMessages.offer(mPolledHighestLevelUpMesasge);
            }

            if (mShowRateUsDialog) {
                ShowRateUsMessage msg = new ShowRateUsMessage();
                msg.Level = mRateUsLevel;
                mPolledAwardMessages.offer(msg);
            }

            // The size includes messages not yet taken by getPolledAwards, so onGotAwards can run
            // even when this batch itself brought none.
            if (mPolledAwardMessages.size() > 0) {
                if (mAwardsReceivedCallback != null) {
                    mAwardsReceivedCallback.run();
                } else {
                    L.w("mAwardsReceivedCallback is null");
                }
                // Only the callback that ran is cleared; both are replaced on the next
                // pollForAwards.
                mAwardsReceivedCallback = null;
            } else {
                if (mNoAwardsCallback != null) {
                    mNoAwardsCallback.run();
                } else {
                    L.w("mNoAwardsCallback is null");
                }
                mNoAwardsCallback = null;
            }
        }

        /**
         * Keeps the level-up with the highest ToLevel; on a tie, the first one seen stays.
         * Example: ToLevel 3, then 5, then 4 keeps the message with 5.
         */
        private void onLevelUp(LevelUpMessage levelUpMsg) {
            if (mPolledHighestLevelUpMesasge == null || levelUpMsg.ToLevel > mPolledHighestLevelUpMesasge.ToLevel) {
                mPolledHighestLevelUpMesasge = levelUpMsg;
            }
            Ln.d("LevelUpMessage: from:%d, to:%d", levelUpMsg.FromLevel, levelUpMsg.ToLevel);
            ExperienceLevel val = new ExperienceLevel();
            val.setRank(levelUpMsg.ToLevel);
        }

        /**
         * A message is queued only if its mission id still resolves in the repository; otherwise
         * it is logged and dropped.
         */
        private void onMissionCompleted(MissionCompletedMessage missionCompletedMsg) {
            // store this for later display
            final Mission mission = getMission(missionCompletedMsg.MissionId);
            if (mission != null) {
                Ln.v("AWARD::ResultReceiver - Adding to queue => completed mission: %s with id: %d of game id: %s",
                        mission.getAfterDesc(), mission.getID(), mission.getGameId());
                mPolledAwardMessages.offer(missionCompletedMsg);
            } else {
                Ln.v("AWARD::ResultReceiver - ERROR received a MissionCompletedMessage with invalid missionId: %d",
                        missionCompletedMsg.MissionId);
            }
        }
    }
}
