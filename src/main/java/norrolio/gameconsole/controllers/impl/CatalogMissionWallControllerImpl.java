/*
 * Catalog variant of the mission wall: it queries the awards manager with null as the first
 * argument and refreshes when the drawer opens; loading, filtering of unknown games and filling
 * the view all come from the base controller.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;

import java.util.concurrent.Executor;

import norrolio.common.utils.Inject;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallDrawerView;

/**
 * The catalog's mission wall: the missions of all games, shown in the drawer. Opening the drawer
 * refreshes it.
 */
public class CatalogMissionWallControllerImpl extends AbstractMissionWallController implements IMissionWallDrawerView.Listener {

    @Inject
    public CatalogMissionWallControllerImpl(Context context, IAwardsManager awardsManager, IAppRepository appRepository,
            IAppManager appManager, Executor executor) {
        super(context, awardsManager, appRepository, appManager, executor);
    }

    @Override
    protected Iterable<Mission> queryMissions(IAwardsManager.MissionsSortOrder sortOrder) {
        // Runs on the base controller's executor, inside refresh, with the sort order captured
        // when that refresh started.
        return mAwardsManager.getMissions(null, sortOrder);
    }

    @Override
    public void OnDrawerOpened() {
        // While paused this does nothing; the next onResume reloads the wall.
        lazyRefresh();
    }

    @Override
    public void OnDrawerClosed() {
    }
}
