/*
 * Fetches a JSON object of named numbers for the game whose package matches this context, and
 * writes them as floats to that catalog entry's cloud variables in one bulkUpdate. setDownloadUri
 * must be called before sync does anything; setGameId is optional and only adds a query parameter.
 * A failure before bulkUpdate writes nothing.
 */
package norrolio.gameconsole.sync;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.HttpUtils;
import norrolio.common.utils.HttpUtils.HttpDownloadResult;
import norrolio.common.utils.HttpUtils.HttpRequestType;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IConnectivityMonitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the game's remotely controlled variables (e.g. the latest version and whether an
 * update is mandatory) into the running game's cloud variables.
 * Reply format: {"d":{"<variable name>":<number>, ...}}; the request carries "gameId".
 */
public class RemotelyControlledVarsSyncAdapter implements SyncAdapter {
    private final Context mContext;
    private final IAppManager mAppManager;
    private final ICloudVariableRepository mCloudRepository;
    private final IConnectivityMonitor mConnMon;

    private String mDownloadUri;
    private String mGameId;

    @Inject
    public RemotelyControlledVarsSyncAdapter(Context context, IAppManager appManager,
            ICloudVariableRepository cloudRepository, IConnectivityMonitor connMon) {
        mContext = context;
        mAppManager = appManager;
        mCloudRepository = cloudRepository;
        mConnMon = connMon;
    }

    public void setDownloadUri(String downloadUri) {
        mDownloadUri = downloadUri;
    }

    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    @Override
    public boolean isForActiveUsersOnly() {
        return true;
    }

    @Override
    public String getAdapterName() {
        return "remote.vars";
    }

    @Override
    public boolean sync(Countdown timeout) {
        // A null URI means setDownloadUri was never called; sync then returns false without
        // contacting the server.
        if (mDownloadUri == null || !mConnMon.isConnected()) {
            Ln.v("Remote variables: no download URL or no connection - will not sync");
            return false;
        }
        try {
            // The variables belong to this app's own catalog entry, found by package name; if the
            // app is missing from the local catalog, the sync ends.
            Application app = mAppManager.getLocalRepository().getByPackage(mContext.getPackageName());
            if (app == null) {
                Ln.w("Remote variables: %s is not in the catalog", mContext.getPackageName());
                return false;
            }
            // Without a game id the URI is requested as set; with one, gameId=<id> is added as a
            // query parameter.
            String url = (mGameId != null) ? HttpUtils.addQueryParam(mDownloadUri, "gameId", mGameId) : mDownloadUri;
            HttpDownloadResult<String> result = HttpUtils.downloadDataAsString(url, null, HttpRequestType.GET,
                    null, null, null, null, (int) timeout.remaining());
            if (result == null) {
                return false;
            }
            JSONObject vars = new JSONObject(result.getResult()).getJSONObject("d");
            Map<String, Float> values = new HashMap<String, Float>();
            // Every value must be numeric: a non-number throws JSONException before bulkUpdate, so
            // nothing is stored. Values become float, e.g. {"d":{"x":3}} stores x as 3.0f, and
            // integers above 2^24 may be rounded.
            for (Iterator<String> keys = vars.keys(); keys.hasNext();) {
                String key = keys.next();
                values.put(key, (float) vars.getDouble(key));
            }
            mCloudRepository.bulkUpdate(app, values);
            return true;
        } catch (IOException e) {
            Ln.e(e, "Remote variables: can't load the running game");
        } catch (JSONException e) {
            Ln.e(e, "Remote variables: invalid reply");
        }
        return false;
    }
}
