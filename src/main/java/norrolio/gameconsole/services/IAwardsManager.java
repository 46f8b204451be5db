package norrolio.gameconsole.services;

import java.util.Comparator;
import java.util.List;
import java.util.Queue;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;

/**
 * The player's awards: missions (badges), experience points and levels, coin balances, and the
 * award messages queued for the award dialogs.
 */
public interface IAwardsManager {

    /**
     * Regular and Premium coins have separate balances, and each call names the one it uses.
     */
    public enum CoinType {
        Regular, Premium
    }

    /**
     * Passed to getMissionSortComparator and getMissions to choose the order of the missions.
     */
    public enum MissionsSortOrder {
        Newest, CompletedFirst, MostRewarding, Featured
    }

    /** Which missions to list; no filter is defined yet, callers pass null and get them all. */
    public enum MissionsFilter {
    }

    /** Loads the badge cache from the mission repository and keeps it updated. */
    void init();

    /** Lets the background award tasks finish, then stops taking new ones. */
    void waitForIOTasks();

    boolean isBadgeUnlocked(Application app, String badgeName);

    /** Completes the badge's mission in the background (XP, coins, award messages). */
    void unlockBadge(Application app, String badgeName);

    Mission getMission(long missionId);

    /**
     * Finds the mission behind one game's badge.
     */
    Mission getMission(Application app, String badgeId);

    byte[] getMissionIcon(Mission mission);

    Comparator<Mission> getMissionSortComparator(MissionsSortOrder sortOrder);

    /**
     * MissionsFilter has no values yet, so null is the only filter callers can pass.
     */
    Iterable<Mission> getMissions(MissionsFilter filter, MissionsSortOrder sortOrder);

    Iterable<Mission> getMissionsByApp(Application app);

    void setCompleted(Application app, Mission mission, boolean isFromSync);

    int getExperiencePoints();

    /**
     * Sets the total directly, unlike unlockBadge, which adds points for a completed mission.
     */
    void setExperiencePoints(int xp);

    ExperienceLevel getCurrentExperienceLevel();

    /** @return the level after the current one, or null on the last level */
    ExperienceLevel getNextExperienceLevel();

    List<ExperienceLevel> getAllLevels();

    byte[] getExperienceLevelIcon(ExperienceLevel level);

    int getCoinBalance(CoinType type);

    /** @return the new balance; throws when the balance would go below zero */
    int withdrawAmount(CoinType type, int amount) throws WithdrawException;

    /**
     * Overwrites the balance; unlike withdrawAmount and depositAmount, it declares no
     * WithdrawException.
     */
    void setCoinBalance(CoinType type, int balance);

    /** @return the new balance; throws when a negative amount would take the balance below zero */
    int depositAmount(CoinType type, int amount) throws WithdrawException;

    /** Records that the player rated the app, so no more rate-us messages are offered. */
    void appRated();

    /**
     * Reads the award mailslot; runs onGotAwards when awards were found (read them with
     * getPolledAwards), otherwise onNoAwards. Either may run on another thread.
     */
    void pollForAwards(Runnable onGotAwards, Runnable onNoAwards);

    /** @return the polled award messages, and empties the polled list */
    Queue<MailslotMessage> getPolledAwards();

    /** @return whether a mission was completed since the last call */
    boolean pollForMissionCompletion();
}
