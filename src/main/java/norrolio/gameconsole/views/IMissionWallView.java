/*
 * Defines what the mission wall's controller sets on the wall (rank progress, coins bonus,
 * missions, and which bars show) and what the wall reports back through Listener. The view type
 * itself extends the item-click, touch and ActivityControlProvider listener interfaces, so an
 * implementation can be registered directly as its list's click handler, its touch handler and a
 * control-provider listener.
 */
package norrolio.gameconsole.views;

import android.view.View;
import android.widget.AdapterView;

import java.util.Collection;

import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.impl.MissionWallAdapter;

/**
 * The mission wall: missions, the player's progress to the next rank and the sort bar.
 */
public interface IMissionWallView extends AdapterView.OnItemClickListener, View.OnTouchListener, ActivityControlProvider.Listener {

    public interface Listener {
        void onMissionSelected(AbstractMissionWallController.MissionWallEntry missionWallEntry);

        void onSortOrderSelect(IAwardsManager.MissionsSortOrder orderType);

        void onMissionsStatsBarClicked();

        /**
         * @return true when the swipe was handled.
         */
        boolean onMissionsSortBarSwiped();
    }

    void setRootLayout(View rootLayout);

    void setIconProviderFactory(MissionWallAdapter.MissionIconProviderFactory iconProviderFactory);

    /**
     * Together with setRemainingExperienceValue, gives the progress shown toward the next rank.
     */
    void setNextExperienceLevelRank(int nextRank);

    void setRemainingExperienceValue(int remainingExperience);

    void setMissions(Collection<AbstractMissionWallController.MissionWallEntry> missionList);

    void setCoinsBonus(int bonus);

    void setShowStats(boolean show);

    void setShowMissionsLoading(boolean show);

    void setShowMissionsSort(boolean show);

    void scrollToTop();

    void showNoMissionsStatusText(String appName);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setSortBarContextMenuProvider(ActivityControlProvider provider);

    void registerSortBarContextMenuProvider();
}
