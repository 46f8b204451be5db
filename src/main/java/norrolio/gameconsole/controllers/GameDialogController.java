package norrolio.gameconsole.controllers;

import android.os.Bundle;

import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.views.GameDialogView;

/**
 * Runs the game dialog activity: the chain of award dialogs, or the go-to menu, chosen by the
 * "DialogType" creation argument ("AwardDialog" or "GoToMenu").
 */
public interface GameDialogController {

	void setView(GameDialogView view);

	/**
	 * creationArgs must not be null; the activity passes an empty bundle when started without
	 * extras.
	 */
	void onCreate(Bundle creationArgs);

	/**
	 * Shows the first dialog; called once, after onCreate.
	 */
	void initializeGameDialog();

	void onResume();

	void onPause();

	void onDestroy();

	/**
	 * Must be set before initializeGameDialog, since a dialog may close the activity.
	 */
	void setActivityControlProvider(ActivityControlProvider provider);

	void onOrientationChanged();
}
