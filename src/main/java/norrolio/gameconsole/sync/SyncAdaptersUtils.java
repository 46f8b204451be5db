package norrolio.gameconsole.sync;

import android.content.Context;

import norrolio.common.utils.FilePref;

/**
 * Keeps the server timestamp of an adapter's last successful sync, stored per adapter name.
 */
public class SyncAdaptersUtils {
    private static final String PREFS_NAME = "norrolio.SyncAdapters.prefs";
    private static final String KEY_TIMESTAMP_SUFFIX = ".server.timestamp";

    private final Context mContext;
    private final String mAdapterName;

    /**
     * adapterName keys the stored timestamp, so two adapters with the same name share one value.
     */
    public SyncAdaptersUtils(Context context, String adapterName) {
        mContext = context;
        mAdapterName = adapterName;
    }

    /**
     * @return the saved timestamp, 0 when the adapter never synced
     */
    public long LoadAdapterTimestamp() {
        // The key is the name plus the suffix, e.g. "MissionsSyncAdapter.server.timestamp".
        return new FilePref(mContext, PREFS_NAME).getLong(mAdapterName + KEY_TIMESTAMP_SUFFIX, 0);
    }

    public void SaveAdapterTimestamp(long timestamp) {
        new FilePref(mContext, PREFS_NAME).edit().putLong(mAdapterName + KEY_TIMESTAMP_SUFFIX, timestamp).commit();
    }
}
