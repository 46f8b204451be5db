/*
 * Reconciles the locally stored game records with what the Android package manager reports, and
 * starts or installs games on request. activateApp branches on a record's state: installed games
 * go through launchApp, which builds an explicit or default launch intent, and downloaded games
 * are handed to the caller's install strategy. cleanup walks every stored record through
 * updateAppState, which uses isInstalled to move records to Installed or Remote and removes a
 * leftover APK. The repository given to the constructor is the one store these methods read and
 * write.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import norrolio.common.mvc.INavigationManager;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.common.utils.ProcessUtils;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Application.State;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IConnectivityMonitor;

public class AppManager implements IAppManager {

	protected static final String TAG = "Application Manager";

	private final IAppRepository mLocalRepo;
	private final IHttpClientFactory mHttpClientFactory;
	private final Context mContext;
	private final Executor mExecutor;
	private final IConnectivityMonitor mConnectivityMonitor;
	private final IAnalyticsManager mAnalyticsManager;

	private Thread mThread;

	@Inject
	public AppManager(IAppRepository localRepo,
			IHttpClientFactory httpClientFactory, Context context,
			Executor executor,
			IConnectivityMonitor connectivityMonitor,
			IAnalyticsManager analyticsManger, INavigationManager navigationManager
			) throws IOException {
		mLocalRepo = localRepo;
		mContext = context;
		mHttpClientFactory = httpClientFactory;
		mExecutor = executor;
		mConnectivityMonitor = connectivityMonitor;
		mAnalyticsManager = analyticsManger;
	}

	@Override
	public void activateApp(Application app,
			ActivationResponseStrategy response) {
		if (app == null) {
			throw new IllegalArgumentException("app can't be null");
		}
		
		if (response == null) {
			throw new IllegalArgumentException("response can't be null");
		}

		// Only Installed and Downloaded are acted on; any other state is just logged. A launch
		// failure is logged and swallowed, so the caller sees no error.
		switch (app.getState()) {
		case Installed:
			try {
				launchApp(app);
			} catch (Exception e) {
				Ln.e(e, "Can't launch: %s", app.getExternalId());
			}
			break;

		case Downloaded:
			mAnalyticsManager.GameInstallStart(app);
			// The analytics event is sent before the install request, which passes the stored APK
			// path and the fixed code 101 to the caller's strategy.
			response.installApk(app.getAPKPath(), 101);
			break;

		default:
			Ln.e("WTF? unknown state: %s", app.getState());
			break;
		}
	}

	@Override
	public void launchApp(Application app) throws Exception {
		if (app != null) {
			if (app.getState() == State.Installed) {
				PackageInfo packageInfo = mContext.getPackageManager()
						.getPackageInfo(app.getPackage(), PackageManager.GET_ACTIVITIES);
				Intent intent;
				boolean isSolonGame = false;
				String activityToLaunch = "platforms.Android.SolonGame";
				// Example: activities [platforms.Android.SolonGame, x.LauncherActivity] set the
				// flag on the first, then pick x.LauncherActivity and stop; with only the first,
				// the default name stays and an explicit intent still targets it.
				for (ActivityInfo activityInfo : packageInfo.activities) {
					// An activity whose name contains LauncherActivity takes precedence
					if (activityInfo.name.contains("LauncherActivity")) {
						isSolonGame = true;
						activityToLaunch = activityInfo.name;
						break;
					} 
					if (activityInfo.name.equals("platforms.Android.SolonGame")) {
						isSolonGame = true;
					}
				}

				// Packages with neither activity fall back to the package's own launch intent.
				if (!isSolonGame) {
					intent = mContext.getPackageManager()
							.getLaunchIntentForPackage(app.getPackage());
				} else {
					intent = new Intent(Intent.ACTION_MAIN);
					intent.setClassName(app.getPackage(), activityToLaunch);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
				}
				// Added after both branches, so explicit and default launch intents alike carry
				// this app's package name.
				intent.putExtra("game.launch.source", mContext.getPackageName());
				Ln.d("intent retreived - launching with game Externalid: %s, activity = %s", app.getExternalId(), activityToLaunch);
				mContext.startActivity(intent);
			} else {
				// Any state other than Installed is an error here, while a null app is only
				// logged.
				throw new Exception(AndroidUtils.usFormat(
						"Cannot launch a application - invalid state: %s",
						app.getState()));
			}
		} else {
			Ln.e("Application is null - returning");
		}
	}

	@Override
	public IReadableAppRepository getLocalRepository() {
		return mLocalRepo;
	}

	@Override
	public void cleanup() {
		try {
			List<Application> apps = mLocalRepo.getAll();
			// An IOException from a single update leaves through the outer catch, so the remaining
			// records are skipped for this pass.
			for (int index = 0; index < apps.size(); index++) {
				Application current = apps.get(index);
				updateAppState(current);
			}
		} catch (IOException e) {
			Ln.e(e, "cleanup threw an IOException");
			e.printStackTrace();
		}

	}

	@Override
	public Application updateAppState(Application app) throws IOException {
		boolean appInstalled = isInstalled(app);

		Ln.d("updateAppState: Checking: App %s - %s (state: %s) - installed: %b",
				app.getName(), app.getPackage(), app.getState(), appInstalled);

		// State is compared on the passed-in object but written to the stored copy fetched by ID,
		// so the returned record reflects the repository.
		Application currentApp = mLocalRepo.get(app.getID());

		State newState = app.getState();

		// Example: a Downloaded record whose package now resolves has its APK file deleted and
		// becomes Installed with an empty APK path; an Installed record whose package no longer
		// resolves becomes Remote. Other combinations keep their state and nothing is written.
		if (app.getState() != State.Installed && appInstalled) {
			Ln.d("updateAppState: App is installed - updating state",
					app.getName());
			if (app.getState() == State.Downloaded) {
				deleteAPK(app);
			}

			newState = State.Installed;
			currentApp.setAPKPath(Uri.EMPTY);
		} else if (app.getState() == State.Installed && !appInstalled) {
			Ln.d("updateAppState: App %s installed locally but has been removed - Updating state",
					app.getName());
			newState = State.Remote;
		}

		// A failed repository update is logged and the stored copy is still returned, with its
		// in-memory state already changed.
		if (newState != app.getState()) {
			try {
				currentApp.setState(newState);
				mLocalRepo.update(currentApp);
			} catch (Exception e) {
				Ln.e(e,
						"Cannot update application state to %s for app: %s",
						newState, app.getPackage());
			}
		}
		return currentApp;
	}

	@Override
	public boolean isInstalled(final Application app) {

		return isInstalled(app.getPackage());
	}

	@Override
	public boolean isInstalled(String packageName) {
		// A package counts as installed if any activity answering MAIN with the INFO or LAUNCHER
		// category belongs to it; INFO is tried first.
		return isInstalled(packageName, "android.intent.category.INFO")
				|| isInstalled(packageName, "android.intent.category.LAUNCHER");
	}

	private boolean isInstalled(String packageName, String category) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(category);

		List<ResolveInfo> pkgAppsList = mContext.getPackageManager()
				.queryIntentActivities(mainIntent, 0);
		for (int i = 0; i < pkgAppsList.size(); i++) {
			String name = pkgAppsList.get(i).activityInfo.applicationInfo.packageName;
			if (name.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getNumberAppsRunning() {
		IReadableAppRepository appsRepo = getLocalRepository();
		try {
			// A repository read failure is logged and reported as zero running apps.
			return ProcessUtils.getListOfRunningGameConsoleApps(mContext, appsRepo.getAll()).size();
		} catch (IOException e) {
			Ln.e(e);
		}
		return 0;
	}

	private void deleteAPK(Application app) {
		// Market apps and records with no APK path are left alone. Only the last path segment is
		// used because Context.deleteFile removes a file from the app's private files directory by
		// name; e.g. /x/files/game.apk deletes game.apk, and a path without a slash is used whole.
		if (!app.isMarketApp() && app.getAPKPath() != null && !Uri.EMPTY.equals(app.getAPKPath())) {
			String filePath = app.getAPKPath().toString();
			int slashIndex = filePath.lastIndexOf('/');
			mContext.deleteFile(filePath.substring(slashIndex + 1));
		}
	}

}
