package norrolio.gameconsole.controllers;

import norrolio.gameconsole.views.GoToMenuDialogView;

/**
 * Controls the go-to menu; the owner turns the chosen Result into the activity's result code.
 */
public interface GoToMenuDialogController extends Controller {

	public enum Result {
		MoreMissions,
		MoreMissionsInOtherGames,
		ReturnToGame,
		MoreGames,
		/** The Back key: the menu closes with no choice. */
		Back
	}

	/**
	 * Handlers must expect Back as well as the four menu choices.
	 */
	public interface OnCloseListener {
		void onClose(Result result);
	}

	void setView(GoToMenuDialogView view);

	void setOnCloseListener(OnCloseListener listener);
}
