package norrolio.gameconsole.controllers.impl;

import android.os.Bundle;

import norrolio.common.utils.Inject;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.GoToMenuDialogController;
import norrolio.gameconsole.views.GoToMenuDialogView;

/**
 * Turns the go-to menu's buttons and the Back key into a Result for the close listener.
 */
public class GoToMenuDialogControllerImpl implements GoToMenuDialogController, GoToMenuDialogView.Listener {

	private GoToMenuDialogView mView;
	private OnCloseListener mOnCloseListener;

	@Inject
	public GoToMenuDialogControllerImpl() {
	}

	/**
	 * Called again with a newly bound view after each layout inflation. The view would keep a
	 * listener as often as it is added, so an earlier registration is dropped first.
	 */
	@Override
	public void setView(GoToMenuDialogView view) {
		mView = view;
		mView.removeListener(this);
		mView.addListener(this);
	}

	@Override
	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}

	/**
	 * With no close listener set, the chosen result is dropped.
	 */
	private void close(Result result) {
		if (mOnCloseListener != null)
			mOnCloseListener.onClose(result);
	}

	@Override
	public void onMoreMissions() {
		close(Result.MoreMissions);
	}

	@Override
	public void onBackToGame() {
		close(Result.ReturnToGame);
	}

	@Override
	public void onMoreGames() {
		close(Result.MoreGames);
	}

	@Override
	public void onMoreMissionsInOtherGames() {
		close(Result.MoreMissionsInOtherGames);
	}

	@Override
	public void onBackPressed() {
		// Back is reported as its own result, apart from ReturnToGame.
		close(Result.Back);
	}

	@Override
	public void onCreate(Bundle creationArgs) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
		// Unregisters so the view no longer calls this controller after it is destroyed.
		if (mView != null)
			mView.removeListener(this);
	}

	@Override
	public void onOrientationChanged() {
	}

	/**
	 * The menu closes only through its close listener; it needs nothing from the activity.
	 */
	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
	}
}
