package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.IOException;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.Controller;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.views.IGamePageView;
import norrolio.gameconsole.views.impl.GamePageViewImpl;

/**
 * One game's page: shows the game from the local catalog and plays it when it is installed (for
 * the host game itself, returns to it) or opens its store page when it is not.
 */
public class GamePageControllerImpl implements Controller, IGamePageView.Listener {

	/**
	 * The full class name as prefix keeps the key from clashing with other extras in the same
	 * bundle.
	 */
	private static final String PACKAGE_NAME_KEY = "norrolio.gameconsole.controllers.impl.GamePageControllerImpl.PACKAGE_NAME";

	private final Context mContext;
	private final IAppManager mAppManager;
	private final IAnalyticsManager mAnalyticsManager;
	private final INavigationManager mNavigationManager;

	private IGamePageView mView;
	private ActivityControlProvider mActivityControlProvider;

	private String mPackageName;
	private Application mApp;

	@Inject
	public GamePageControllerImpl(Context context, IAppManager appManager, IAnalyticsManager analyticsManager,
			INavigationManager navigationManager) {
		mContext = context;
		mAppManager = appManager;
		mAnalyticsManager = analyticsManager;
		mNavigationManager = navigationManager;
	}

	/**
	 * Puts the package name of the page's game into the controller's creation arguments.
	 */
	public static void setBundlePackageName(Bundle creationArgs, String packageName) {
		// creationArgs must be the bundle later handed to onCreate.
		creationArgs.putString(PACKAGE_NAME_KEY, packageName);
	}

	/**
	 * The view keeps its listeners when it gets a new root layout, so the controller listens once.
	 */
	public void setView(IGamePageView view) {
		mView = view;
		// Removing first keeps a repeated setView with the same view from registering twice.
		mView.removeListener(this);
		mView.addListener(this);
	}

	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvider = provider;
	}

	@Override
	public void onCreate(Bundle creationArgs) {
		// A bundle without this key yields null.
		mPackageName = creationArgs.getString(PACKAGE_NAME_KEY);
		try {
			// On a read error mApp stays null and only the action button is set.
			mApp = mAppManager.getLocalRepository().getByPackage(mPackageName);
		} catch (IOException e) {
			Ln.e(e, "Can't read the game %s", mPackageName);
		}
		showGame();
	}

	/**
	 * The game may have been installed or removed while the page was away.
	 */
	@Override
	public void onResume() {
		if (mApp != null) {
			try {
				// If the update fails, the old object is kept.
				mApp = mAppManager.updateAppState(mApp);
			} catch (IOException e) {
				Ln.e(e, "Can't update the state of %s", mPackageName);
			}
		}
		showGame();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
		if (mView != null)
			mView.removeListener(this);
	}

	/**
	 * The view was bound to a new layout; the game is shown on it again.
	 */
	@Override
	public void onOrientationChanged() {
		showGame();
	}

	private void showGame() {
		if (mView == null)
			return;

		// Based on the package name, so the button is right even when the game is not in the local
		// catalog.
		mView.setActionButtonState(mAppManager.isInstalled(mPackageName) ? GamePageViewImpl.ActionButtonState.Play
				: GamePageViewImpl.ActionButtonState.Install);

		// Without a catalog entry, the name, description and picture keep their layout values.
		if (mApp == null)
			return;

		mView.setGameName(mApp.getName());
		mView.setGameDescription(mApp.getDescription());
		byte[] image = null;
		try {
			image = mAppManager.getLocalRepository().getThumbnail(mApp.getID());
		} catch (IOException e) {
			Ln.e(e, "Can't read the picture of %s", mPackageName);
		}
		// Without a stored picture the layout's own image stays.
		if (image != null)
			mView.setGameBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
	}

	/**
	 * Plays the given game: the host game's own page just closes, an installed game is launched
	 * and any other game's store page is opened.
	 */
	public void launchApp(Application app) {
		// The host game is the one whose package this code runs in.
		if (mContext.getPackageName().equals(app.getPackage())) {
			// mActivityControlProvider must be set before any click reaches this.
			mActivityControlProvider.closeActivity();
		} else if (mAppManager.isInstalled(app)) {
			try {
				// The fresh state is used for both the analytics event and the launch.
				Application current = mAppManager.updateAppState(app);
				mAnalyticsManager.GameLaunched(current);
				mAppManager.launchApp(current);
			} catch (Exception e) {
				Ln.e(e, "Can't launch %s", app.getPackage());
			}
		} else {
			// Logged as a download start before the store page opens.
			mAnalyticsManager.GameDownloadStart(app);
			mNavigationManager.displayPackageInMarket(app.getPackage());
		}
	}

	@Override
	public void onActionButtonClicked() {
		if (mApp != null) {
			launchApp(mApp);
		} else if (mContext.getPackageName().equals(mPackageName)) {
			// The host game is not in the local catalog yet; playing it means going back to it.
			mActivityControlProvider.closeActivity();
		} else {
			// A game not in the catalog opens its store page by name, with no analytics event.
			mNavigationManager.displayPackageInMarket(mPackageName);
		}
	}

	@Override
	public void onMoreGamesClicked() {
		// More games and the logo both open the full catalog.
		DalrodexSdk.showCatalog(mActivityControlProvider.getActivity(), null);
	}

	@Override
	public void onLogoClicked() {
		DalrodexSdk.showCatalog(mActivityControlProvider.getActivity(), null);
	}
}
