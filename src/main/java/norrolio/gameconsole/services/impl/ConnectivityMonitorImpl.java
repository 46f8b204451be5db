/*
 * isConnected passes the injected context to AndroidUtils.isConnected on each call and caches no
 * connection state.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.services.IConnectivityMonitor;

/**
 * Asks the connectivity service for the active network each time.
 */
public class ConnectivityMonitorImpl implements IConnectivityMonitor {
    private final Context mContext;

    @Inject
    public ConnectivityMonitorImpl(Context context) {
        mContext = context;
    }

    @Override
    public boolean isConnected() {
        return AndroidUtils.isConnected(mContext);
    }
}
