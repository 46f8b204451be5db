/*
 * Serves the bundled bootstrap JSON and images from the app's assets through IResourceHelper. It
 * keeps the same contract as the server strategy, so MissionsSyncAdapter can use either one;
 * timeouts are ignored.
 */
package norrolio.gameconsole.sync.retrival;

import android.content.Context;

import java.io.FileNotFoundException;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.common.IResourceHelper;

/**
 * Reads the catalog and missions data bundled in the assets under "bootstrap/", for the first
 * start before any network. Image URLs in the bundled data are asset paths.
 */
public class LocalAssetsRetrivalStrategy implements SyncDataRetrivalStrategy {
    private static final String CATEGORIES_ASSET = "bootstrap/categories.json";
    private static final String RESOLUTIONS_ASSET = "bootstrap/resolutions.json";
    /**
     * Filled with the catalog width and height, e.g. 480 and 800 give
     * "bootstrap/catalog_480x800.json".
     */
    private static final String CATALOG_ASSET_FORMAT = "bootstrap/catalog_%dx%d.json";
    private static final String MISSIONS_ASSET = "bootstrap/missions.json";

    private final Context mContext;
    private final IResourceHelper mResourceHelper;

    public LocalAssetsRetrivalStrategy(Context context, IResourceHelper resourceHelper) {
        mContext = context;
        mResourceHelper = resourceHelper;
    }

    @Override
    public String getCategoriesJson(int timeoutMs) {
        return readAsset(CATEGORIES_ASSET);
    }

    @Override
    public String getResolutionsJson(int timeoutMs) {
        return readAsset(RESOLUTIONS_ASSET);
    }

    @Override
    public String getCatalogJson(CatalogSize size, int timeoutMs) {
        return readAsset(AndroidUtils.usFormat(CATALOG_ASSET_FORMAT, size.Width, size.Height));
    }

    @Override
    public String getMissionsJson(int timeoutMs) {
        return readAsset(MISSIONS_ASSET);
    }

    /**
     * Bundled data has no server time.
     */
    @Override
    public long getServerCurrentTimestamp() {
        return 0;
    }

    @Override
    public byte[] getImage(String url, boolean requiredForNewApp, int timeoutMs) {
        // The url is read as an asset path; requiredForNewApp and the timeout play no part.
        return mResourceHelper.readImageFromAssets(url);
    }

    private String readAsset(String name) {
        try {
            return mResourceHelper.readAsset(name);
        } catch (FileNotFoundException e) {
            Ln.w("Bootstrap asset %s is missing in %s", name, mContext.getPackageName());
            return null;
        }
    }
}
