/*
 * Fetches catalog and missions JSON and images by HTTP GET, each with its own timeout. Every JSON
 * getter goes through download(). For catalog and missions, download() adds the last-sync
 * timestamp when one is known and records the server time from the reply; categories and
 * resolutions skip both steps. getServerCurrentTimestamp is therefore 0 until a catalog or
 * missions download has returned, and after that it holds the latest one.
 */
package norrolio.gameconsole.sync.retrival;

import java.io.IOException;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.HttpUtils;
import norrolio.common.utils.HttpUtils.HttpDownloadResult;
import norrolio.common.utils.HttpUtils.HttpRequestType;
import norrolio.common.utils.Ln;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Downloads the catalog and missions data from the game server. The catalog and missions requests
 * carry the server time of the last successful sync (parameter "lastSyncTimestamp") so that the
 * server can tell which images changed since then.
 */
public class ServerRetrivalStrategy implements SyncDataRetrivalStrategy {
    private static final String LAST_SYNC_TIMESTAMP_PARAM = "lastSyncTimestamp";

    private final long mLastSyncTimestamp;
    private final boolean mBypassNetworkCache;
    private final String mCategoriesUrl;
    private final String mResolutionsUrl;
    private final String mCatalogUrl;
    private final String mMissionsUrl;

    private long mServerCurrentTimestamp = 0;

    public ServerRetrivalStrategy(long lastSyncTimestamp, boolean bypassNetworkCache, String categoriesUrl,
            String resolutionsUrl, String catalogUrl, String missionsUrl) {
        mLastSyncTimestamp = lastSyncTimestamp;
        mBypassNetworkCache = bypassNetworkCache;
        mCategoriesUrl = categoriesUrl;
        mResolutionsUrl = resolutionsUrl;
        mCatalogUrl = catalogUrl;
        mMissionsUrl = missionsUrl;
    }

    @Override
    public String getCategoriesJson(int timeoutMs) {
        return download(mCategoriesUrl, false, timeoutMs);
    }

    @Override
    public String getResolutionsJson(int timeoutMs) {
        return download(mResolutionsUrl, false, timeoutMs);
    }

    @Override
    public String getCatalogJson(CatalogSize size, int timeoutMs) {
        // Checked before formatting; the URL is a format string that takes the width and then the
        // height, e.g. a "%dx%d" part becomes "480x800".
        if (mCatalogUrl == null) {
            return null;
        }
        return download(AndroidUtils.usFormat(mCatalogUrl, size.Width, size.Height), true, timeoutMs);
    }

    @Override
    public String getMissionsJson(int timeoutMs) {
        return download(mMissionsUrl, true, timeoutMs);
    }

    @Override
    public long getServerCurrentTimestamp() {
        return mServerCurrentTimestamp;
    }

    @Override
    public byte[] getImage(String url, boolean requiredForNewApp, int timeoutMs) {
        // Images get neither the timestamp nor cache bypassing.
        HttpDownloadResult<HttpEntity> result = HttpUtils.downloadEntity(url, null, HttpRequestType.GET,
                null, null, null, null, timeoutMs);
        if (result == null || result.getResult() == null) {
            // requiredForNewApp only decides whether Ln.w is called; the result is null either
            // way.
            if (requiredForNewApp) {
                Ln.w("Can't download required image: %s", url);
            }
            return null;
        }
        try {
            return EntityUtils.toByteArray(result.getResult());
        } catch (IOException e) {
            Ln.e(e, "Can't read image: %s", url);
            return null;
        }
    }

    private String download(String url, boolean sendsTimestamp, int timeoutMs) {
        if (url == null) {
            return null;
        }
        // 0 means there was no earlier successful sync, so the first request goes without the
        // parameter; with 1500 the URL gains lastSyncTimestamp=1500.
        if (sendsTimestamp && mLastSyncTimestamp > 0) {
            url = HttpUtils.addQueryParam(url, LAST_SYNC_TIMESTAMP_PARAM, Long.toString(mLastSyncTimestamp));
        }
        // Applied last, so dontCacheUrl gets the URL with the timestamp parameter already added.
        if (mBypassNetworkCache) {
            url = HttpUtils.dontCacheUrl(url);
        }
        HttpDownloadResult<String> result = HttpUtils.downloadDataAsString(url, null, HttpRequestType.GET,
                null, null, null, null, timeoutMs);
        if (result == null) {
            return null;
        }
        // Only replies to requests that sent the timestamp update the server time; a null result
        // leaves the previous value in place.
        if (sendsTimestamp) {
            mServerCurrentTimestamp = result.getServerCurrentTimestamp();
        }
        return result.getResult();
    }
}
