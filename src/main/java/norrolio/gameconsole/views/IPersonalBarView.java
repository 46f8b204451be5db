package norrolio.gameconsole.views;

import android.view.View;

/**
 * The bar with the player's coins, XP, rank and progress to the next rank.
 */
public interface IPersonalBarView {

    /**
     * Listeners are told when the bar is touched down, and the boolean they return says whether
     * that touch was used.
     */
    public interface Listener {
        /**
         * @return true when the touch was consumed.
         */
        boolean onTouchDownAction();
    }

    void setRootLayout(View rootLayout);

    void setExperienceLevelRank(int experienceLevelRank);

    void setExperienceLevelName(String experienceLevelName);

    void setCurrentCoinBalance(int coinBalance);

    /**
     * @param progressPercentage 0..100
     */
    void setProgressPercentage(int progressPercentage);

    /**
     * This is the player's XP value, which is set apart from the rank that setExperienceLevelRank
     * takes.
     */
    void setCurrentExperienceLevelValue(int experienceLevelValue);

    void addListener(Listener listener);

    void removeListener(Listener listener);
}
