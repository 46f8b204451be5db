package norrolio.gameconsole.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import norrolio.common.utils.MoDi;
import norrolio.gameconsole.controllers.GameDialogController;
import norrolio.gameconsole.views.GameDialogView;

/**
 * Hosts the game dialogs: the chain of award dialogs ("DialogType" "AwardDialog", the default) or
 * the go-to menu ("GoToMenu"). The menu's choice comes back to the starter as the result code:
 * 57346 back to the game, 57347 more games, 57600 more missions, 57601 more missions in other
 * games.
 */
public class GameDialogActivity extends BaseActivity {

	private GameDialogController mController;
	private GameDialogView mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MoDi injector = MoDi.getInjector(this);
		mController = injector.getInstance(GameDialogController.class);
		mView = injector.getInstance(GameDialogView.class);

		// The layout is looked up by name at run time, so this package must have a "game_dialog"
		// layout.
		setContentView(getResources().getIdentifier("game_dialog", "layout", getPackageName()));
		// The view is bound to the inflated layout's root, the content frame's single child; this
		// has to come after setContentView.
		mView.setRootLayout(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));

		mController.setView(mView);
		// The provider must be set before the first dialog can close the activity.
		mController.setActivityControlProvider(this);

		// Started without extras the controller still needs a bundle to read the dialog type from.
		Bundle extras = getIntent().getExtras();
		mController.onCreate(extras != null ? extras : new Bundle());

		// The controller skips its first onResume, so the first dialog is shown here.
		mController.initializeGameDialog();
	}

	/**
	 * The frame stays; the controller inflates the shown dialog again for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The activity is not recreated on this change, so the controller must refresh the dialog
		// itself.
		mController.onOrientationChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		mController.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mController.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mController.onDestroy();
	}
}
