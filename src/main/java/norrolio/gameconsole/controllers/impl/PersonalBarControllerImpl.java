package norrolio.gameconsole.controllers.impl;

import android.os.Bundle;

import norrolio.common.utils.Inject;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.Controller;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;

/**
 * Fills the personal bar with the player's coins, XP, rank and progress to the next rank.
 * It does not listen to the bar: the bar hands a touch only to its first listener, and that touch
 * belongs to the mission-wall drawer.
 */
public class PersonalBarControllerImpl implements Controller, IUserDataSyncView.Listener {
    private final IAwardsManager mAwardsManager;
    private IPersonalBarView mView;
    private ActivityControlProvider mActivityControlProvider;

    @Inject
    public PersonalBarControllerImpl(IAwardsManager awardsManager) {
        mAwardsManager = awardsManager;
    }

    public void setView(IPersonalBarView view) {
        mView = view;
    }

    @Override
    public void setActivityControlProvider(ActivityControlProvider provider) {
        mActivityControlProvider = provider;
    }

    @Override
    public void onCreate(Bundle creationArgs) {
    }

    @Override
    public void onResume() {
        // Stats can change while the page is paused, so they are read again on each resume.
        updatePlayerStats();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Once the view is dropped, later sync callbacks return early at the null check in
        // updatePlayerStats.
        mView = null;
    }

    @Override
    public void onOrientationChanged() {
        updatePlayerStats();
    }

    @Override
    public void onSyncDone() {
        updatePlayerStats();
    }

    /**
     * Reads the player's stats and shows them; the progress is the share of the XP between the
     * current rank and the next one (full at the last rank).
     */
    public void updatePlayerStats() {
        if (mView == null)
            return;

        int xp = mAwardsManager.getExperiencePoints();
        ExperienceLevel currentLevel = mAwardsManager.getCurrentExperienceLevel();
        ExperienceLevel nextLevel = mAwardsManager.getNextExperienceLevel();

        // Stays 100 at the last rank (no next level) and when the next rank needs no more XP than
        // the current one.
        int progress = 100;
        if (nextLevel != null) {
            int levelSpan = nextLevel.getRequiredExperience() - currentLevel.getRequiredExperience();
            if (levelSpan > 0)
                progress = (xp - currentLevel.getRequiredExperience()) * 100 / levelSpan;
        }

        mView.setCurrentCoinBalance(mAwardsManager.getCoinBalance(IAwardsManager.CoinType.Regular));
        mView.setCurrentExperienceLevelValue(xp);
        mView.setExperienceLevelRank(currentLevel.getRank());
        mView.setExperienceLevelName(currentLevel.getName());
        mView.setProgressPercentage(progress);
    }
}
