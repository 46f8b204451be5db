package norrolio.gameconsole.views;

import android.app.Activity;

/**
 * Shows the in-game award overlays and keeps the award counters they are chosen from.
 */
public interface OverlayManager {

	/**
	 * Re-attaches the overlays that are still open to a newly created activity.
	 */
	void onCreate(Activity overlaysParent);

	/**
	 * @return true when an overlay was shown.
	 */
	boolean showOverlay(Activity overlayParent, Runnable onCloseCallback, int room);

	/**
	 * showOverlay chooses its overlay from these counters, and resetStats clears them.
	 */
	void increaseNumUnlockedMissions();

	void increaseNumLevelUps();

	void resetStats();

	/**
	 * true takes the badge lock that an unlock holds, so a call with true waits while an unlock
	 * runs. false releases the lock.
	 */
	void unlockingBadge(boolean isUnlocking);
}
