package norrolio.gameconsole.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IUserDataSyncView;
import norrolio.gameconsole.views.impl.MissionWallAdapter;

/**
 * Fills a mission wall view from the awards manager and the app repository: the missions in the
 * chosen sort order, the coins bonus of the current rank and the XP still needed for the next
 * rank. Loading runs on the executor; the view is filled on the UI thread.
 * Subclasses choose which missions are shown (queryMissions) and may change how a loaded list is
 * shown (displayMissions).
 */
public abstract class AbstractMissionWallController implements Controller, IMissionWallView.Listener, IUserDataSyncView.Listener {

    /**
     * One row of the mission wall: the mission with the name of its game and whether that game is
     * installed.
     */
    public static class MissionWallEntry {
        private final Mission mMission;
        private final String mAppName;
        private final boolean mAppInstalled;

        public MissionWallEntry(Mission mission, String appName, boolean appInstalled) {
            mMission = mission;
            mAppName = appName;
            mAppInstalled = appInstalled;
        }

        public Mission getMission() {
            return mMission;
        }

        public String getAppName() {
            return mAppName;
        }

        public boolean isAppInstalled() {
            return mAppInstalled;
        }
    }

    protected final Context mContext;
    protected final IAwardsManager mAwardsManager;
    protected final IAppRepository mAppRepository;
    protected final IAppManager mAppManager;
    private final Executor mExecutor;
    /**
     * Every view call goes through this main-looper handler, so the view is only touched on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected IMissionWallView mView;
    protected IAppLaunchProvider mAppLaunchProvider;
    protected ActivityControlProvider mActivityControlProvider;

    private IAwardsManager.MissionsSortOrder mSortOrder = IAwardsManager.MissionsSortOrder.Featured;
    /**
     * True between onResume and onPause; lazyRefresh does nothing while it is false.
     */
    private boolean mResumed;

    /**
     * Only the latest refresh may fill the view; an older one finishing late is dropped.
     */
    private final AtomicInteger mRefreshGeneration = new AtomicInteger();

    /**
     * Icons are fetched only when the adapter asks for them; the same factory is set again
     * whenever the view is rebound.
     */
    private final MissionWallAdapter.MissionIconProviderFactory mIconProviderFactory = new MissionWallAdapter.MissionIconProviderFactory() {
        @Override
        public ImageCache.ImageDataProvider getMissionIconProvider(final Mission mission) {
            return new ImageCache.ImageDataProvider() {
                @Override
                public byte[] getImageData() throws IOException {
                    return mAwardsManager.getMissionIcon(mission);
                }
            };
        }
    };

    private final IObserver<PackageStateEventArgs> mPackageStateChangedObserver = new IObserver<PackageStateEventArgs>() {
        @Override
        public void onChanged(IObservable<PackageStateEventArgs> sender, PackageStateEventArgs eventArgs) {
            // An installed or removed game changes the play/install text of its missions.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    lazyRefresh();
                }
            });
        }
    };

    protected AbstractMissionWallController(Context context, IAwardsManager awardsManager, IAppRepository appRepository,
            IAppManager appManager, Executor executor) {
        mContext = context;
        mAwardsManager = awardsManager;
        mAppRepository = appRepository;
        mAppManager = appManager;
        mExecutor = executor;
    }

    /**
     * Binds the view and listens to it. Called again whenever the view got a new root layout,
     * since the view then has a new adapter.
     */
    public void setView(IMissionWallView view) {
        // Unhooks the old view so it no longer calls back; passing the same view again leaves one
        // registration.
        if (mView != null)
            mView.removeListener(this);
        mView = view;
        mView.addListener(this);
        // A new adapter needs the factory before missions are set on it.
        mView.setIconProviderFactory(mIconProviderFactory);
    }

    public void setAppLaunchProvider(IAppLaunchProvider appLaunchProvider) {
        mAppLaunchProvider = appLaunchProvider;
    }

    @Override
    public void setActivityControlProvider(ActivityControlProvider provider) {
        mActivityControlProvider = provider;
    }

    /**
     * @return the same observer on every call, so it can be unregistered.
     */
    public IObserver<PackageStateEventArgs> getPackageStateChangedObserver() {
        return mPackageStateChangedObserver;
    }

    @Override
    public void onCreate(Bundle creationArgs) {
    }

    @Override
    public void onResume() {
        mResumed = true;
        // Every resume reloads, which catches up on changes made while paused, since lazyRefresh
        // skipped them.
        refresh(false);
    }

    @Override
    public void onPause() {
        mResumed = false;
    }

    @Override
    public void onDestroy() {
        // Cleared first so a lazyRefresh arriving after destroy does nothing.
        mResumed = false;
        if (mView != null) {
            mView.removeListener(this);
            // The posted result checks mView, so a load that finishes after destroy is dropped.
            mView = null;
        }
    }

    /**
     * The view may have a new root layout: bind it again and fill it.
     */
    @Override
    public void onOrientationChanged() {
        if (mView != null) {
            // Set again because the view's new adapter does not have it.
            mView.setIconProviderFactory(mIconProviderFactory);
            // A paused wall is filled on its next resume instead.
            if (mResumed)
                refresh(false);
        }
    }

    /**
     * Refreshes now when the wall is showing; otherwise the next resume refreshes it.
     */
    public void lazyRefresh() {
        if (mResumed)
            refresh(false);
    }

    /**
     * Loads the missions and the player's progress, then fills the view.
     */
    protected void refresh(final boolean scrollToTop) {
        // Before setView or after onDestroy there is nothing to fill.
        if (mView == null)
            return;

        // Each call supersedes earlier ones. For example, if refreshes 4 and 5 overlap, only 5's
        // result is shown, even if 4 finishes last.
        final int generation = mRefreshGeneration.incrementAndGet();
        // Copied so the worker uses the order in force when the refresh was asked; a later pick
        // starts its own refresh.
        final IAwardsManager.MissionsSortOrder sortOrder = mSortOrder;

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<MissionWallEntry> entries = loadEntries(sortOrder);
                // The current level is used without a null check, so the awards manager must
                // always return one.
                final ExperienceLevel currentLevel = mAwardsManager.getCurrentExperienceLevel();
                // A null next level hides the stats and skips the XP still needed.
                final ExperienceLevel nextLevel = mAwardsManager.getNextExperienceLevel();
                final int xp = mAwardsManager.getExperiencePoints();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dropped if the controller was destroyed or a newer refresh started
                        // meanwhile.
                        if (mView == null || generation != mRefreshGeneration.get())
                            return;

                        mView.setCoinsBonus(currentLevel.getBonusPercent());
                        mView.setShowStats(nextLevel != null);
                        if (nextLevel != null) {
                            // For example 1500 required with 1200 earned shows 300.
                            mView.setRemainingExperienceValue(nextLevel.getRequiredExperience() - xp);
                            mView.setNextExperienceLevelRank(nextLevel.getRank());
                        }

                        displayMissions(entries);

                        // Only a sort order change asks for this; resumes keep the scroll
                        // position.
                        if (scrollToTop)
                            mView.scrollToTop();
                    }
                });
            }
        });
    }

    /**
     * Runs on the executor.
     *
     * @return the missions to show, sorted in the given order.
     */
    protected abstract Iterable<Mission> queryMissions(IAwardsManager.MissionsSortOrder sortOrder);

    /**
     * Shows the loaded entries; runs on the UI thread with mView set. An empty list leaves the view
     * showing its loading text.
     */
    protected void displayMissions(List<MissionWallEntry> entries) {
        mView.setMissions(entries);
    }

    /**
     * Pairs each mission with its game; missions of games the repository does not know are left
     * out, as they can be neither played nor installed.
     */
    private List<MissionWallEntry> loadEntries(IAwardsManager.MissionsSortOrder sortOrder) {
        List<MissionWallEntry> entries = new ArrayList<MissionWallEntry>();
        for (Mission mission : queryMissions(sortOrder)) {
            Application app = null;
            try {
                // One repository lookup per mission; a read error is treated like an unknown game.
                app = mAppRepository.getByExternalId(mission.getGameId());
            } catch (IOException e) {
                Ln.e(e, "Can't read the game of mission %d", mission.getID());
            }
            if (app == null) {
                Ln.w("Mission %d belongs to unknown game %s, not shown", mission.getID(), mission.getGameId());
                continue;
            }
            // The installed state is read at load time; a later install refreshes the wall through
            // the package observer.
            entries.add(new MissionWallEntry(mission, app.getName(), mAppManager.isInstalled(app)));
        }
        return entries;
    }

    @Override
    public void onMissionSelected(MissionWallEntry missionWallEntry) {
        Application app = null;
        try {
            // Looked up again at click time rather than kept from the load.
            app = mAppRepository.getByExternalId(missionWallEntry.getMission().getGameId());
        } catch (IOException e) {
            Ln.e(e, "Can't read the game of mission %d", missionWallEntry.getMission().getID());
        }
        // Without a game or a launch provider the click does nothing.
        if (app != null && mAppLaunchProvider != null) {
            mAppLaunchProvider.launchApp(app);
        }
    }

    @Override
    public void onSortOrderSelect(IAwardsManager.MissionsSortOrder orderType) {
        mSortOrder = orderType;
        // A new order starts from the top of the list.
        refresh(true);
    }

    @Override
    public void onMissionsStatsBarClicked() {
    }

    @Override
    public boolean onMissionsSortBarSwiped() {
        return false;
    }

    @Override
    public void onSyncDone() {
        // Waits for the next resume if the wall is not showing.
        lazyRefresh();
    }
}
