/*
 * Sets up the shared user-data sync base as the "userdata.down" adapter with the type ReadWrite;
 * every injected service is passed unchanged to UserDataSyncAdapterBase.
 */
package norrolio.gameconsole.sync;

import android.content.Context;

import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;

/**
 * Logs in, sends the local changes and applies the totals the server answers with.
 */
public class UserDataDownSyncAdapter extends UserDataSyncAdapterBase {

    @Inject
    public UserDataDownSyncAdapter(Context context, IConnectivityMonitor connMon, IAwardsManager awardsManager,
            IMissionRepository missionRepository, IHttpClientFactory httpFactory, IAppManager appManager,
            TutorialStateRepo gtStateRepo, BootstrapService bootstrapService) {
        super(context, connMon, awardsManager, missionRepository, httpFactory, appManager, gtStateRepo, bootstrapService);
        // Assigned after super() returns, so it replaces any type the base constructor set;
        // UserDataUpSyncAdapter differs only here, where it sets ReadOnly, and in its name.
        mAdapterType = SyncAdapterType.ReadWrite;
    }

    @Override
    public String getAdapterName() {
        return "userdata.down";
    }
}
