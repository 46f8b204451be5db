package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;

/**
 * The game page's mission wall: only the missions of the page's game. When the game has none, the
 * wall says so and offers to suggest one.
 */
public class GamePageMissionWallControllerImpl extends AbstractMissionWallController {

	private static final String PACKAGE_NAME_KEY = "norrolio.gameconsole.controllers.impl.GamePageMissionWallControllerImpl.PACKAGE_NAME";

	private String mPackageName;

	/**
	 * Written by queryMissions and read by displayMissions, which need not run on the same thread;
	 * volatile makes the latest name visible to the reader.
	 */
	private volatile String mAppName;

	@Inject
	public GamePageMissionWallControllerImpl(Context context, IAwardsManager awardsManager, IAppRepository appRepository,
			IAppManager appManager, Executor executor) {
		super(context, awardsManager, appRepository, appManager, executor);
	}

	/**
	 * Puts the package name of the page's game into the controller's creation arguments.
	 */
	public static void setBundlePackageName(Bundle creationArgs, String packageName) {
		creationArgs.putString(PACKAGE_NAME_KEY, packageName);
	}

	@Override
	public void onCreate(Bundle creationArgs) {
		super.onCreate(creationArgs);
		mPackageName = creationArgs.getString(PACKAGE_NAME_KEY);
		// Until the repository yields the game's name, the no-missions text falls back to the
		// package name.
		mAppName = mPackageName;
	}

	/**
	 * The sort bar opens its menu through the page's activity, as the catalog's does; the view is
	 * set before the provider.
	 */
	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
		super.setActivityControlProvider(provider);
		// mView is used without a null check here, so the view must already be set when the
		// provider arrives.
		mView.setSortBarContextMenuProvider(provider);
		mView.registerSortBarContextMenuProvider();
		provider.addListener(mView);
	}

	/**
	 * A new layout has a new sort bar, which is registered for the menu again.
	 */
	@Override
	public void onOrientationChanged() {
		super.onOrientationChanged();
		// An orientation change can arrive before any view is bound, which is why this one is
		// checked.
		if (mView != null)
			mView.registerSortBarContextMenuProvider();
	}

	@Override
	protected Iterable<Mission> queryMissions(IAwardsManager.MissionsSortOrder sortOrder) {
		List<Mission> missions = new ArrayList<Mission>();

		Application app = null;
		try {
			app = mAppRepository.getByPackage(mPackageName);
		} catch (IOException e) {
			Ln.e(e, "Can't read the game %s", mPackageName);
		}
		// No game means an empty list, so displayMissions shows the no-missions text under the
		// fallback name.
		if (app == null)
			return missions;

		mAppName = app.getName();
		// The missions are copied into a fresh list, so sorting never reorders anything the awards
		// manager holds.
		for (Mission mission : mAwardsManager.getMissionsByApp(app)) {
			missions.add(mission);
		}
		Collections.sort(missions, mAwardsManager.getMissionSortComparator(sortOrder));
		return missions;
	}

	@Override
	protected void displayMissions(List<MissionWallEntry> entries) {
		super.displayMissions(entries);
		if (entries.isEmpty())
			mView.showNoMissionsStatusText(mAppName);
	}
}
