package norrolio.gameconsole.views;

import android.view.View;

/**
 * The go-to menu: more missions, more missions in other games, more games and back to the game;
 * the Back key is handed in by the owner.
 */
public interface GoToMenuDialogView {

	public interface Listener {
		void onMoreMissions();

		void onBackToGame();

		void onMoreGames();

		void onMoreMissionsInOtherGames();

		void onBackPressed();
	}

	void setRootLayout(View rootLayout);

	void addListener(Listener listener);

	void removeListener(Listener listener);

	/**
	 * The owner calls this on the Back key, which this view does not receive itself.
	 */
	void notifyBackKey();
}
