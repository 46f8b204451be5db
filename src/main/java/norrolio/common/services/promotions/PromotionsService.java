/*
 * Mirrors promotion banners from a server into app-private files during Promotions sync runs. sync
 * fetches the list, maps each Id to its BannerUrl, and asks the callback which Ids to fetch, or
 * takes all of them when there is no callback. Only chosen Ids that are on the list and have no
 * stored file name are downloaded. downloadBanner writes the bytes and then records the file name,
 * so a banner that failed to download or store is tried again on the next sync. Instances come
 * only from init, which hands the new service to the injector's SyncAdapterProvider.
 */
package norrolio.common.services.promotions;

import android.app.Application;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncService;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.HttpUtils;
import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promotion banners, run as the Promotions sync adapter (enabled only by Settings.promotionsEnabled).
 * Each sync downloads the promotions list {"d":[{"Id":"...","BannerUrl":"..."}, ...]}, lets the game
 * choose the banners it needs, and stores each chosen banner no larger than the size limit in the
 * file "promotion_&lt;Id&gt;"; the prefs key "promotions.banner.&lt;Id&gt;" holds that file name.
 */
public class PromotionsService implements SyncAdapter {

    /** Chooses, from the banner ids on offer, the ones the game wants downloaded. */
    public interface SelectRequiredBannersCallback {
        List<String> selectRequiredBanners(List<String> availableBannerIds);
    }

    private static final String PREF_BANNER_PREFIX = "promotions.banner.";

    private final Context mContext;
    private final FilePref mPrefs;
    private final String mSyncUrl;
    private final SelectRequiredBannersCallback mCallback;
    private final long mMaxBannerSizeBytes;

    private PromotionsService(Context context, FilePref prefs, String syncUrl, SelectRequiredBannersCallback callback, long maxBannerSizeBytes) {
        mContext = context;
        mPrefs = prefs;
        mSyncUrl = syncUrl;
        mCallback = callback;
        mMaxBannerSizeBytes = maxBannerSizeBytes;
    }

    /**
     * Registers the promotions adapter; it runs whenever syncService runs the Promotions category.
     */
    public static void init(Application app, FilePref prefs, SyncService syncService, String syncUrl,
                            SelectRequiredBannersCallback callback, long maxBannerSizeBytes) {
        PromotionsService service = new PromotionsService(app, prefs, syncUrl, callback, maxBannerSizeBytes);
        MoDi.getInjector(app).getInstance(SyncAdapterProvider.class).registerSyncAdapter(service, SyncAdapterCategory.Promotions);
    }

    @Override
    public boolean sync(Countdown timeout) {
        IHttpClientFactory httpClientFactory = MoDi.getInjector(mContext).getInstance(IHttpClientFactory.class);
        // Each request gets a client built for the time left on the countdown at that moment. The
        // list download and every banner download therefore share the one sync timeout.
        HttpUtils.HttpDownloadResult<String> list = HttpUtils.downloadDataAsString(mSyncUrl,
                httpClientFactory.create(remainingMs(timeout)), HttpUtils.HttpRequestType.GET,
                null, null, null, null, remainingMs(timeout));
        if (list == null || list.getResult() == null) {
            return false;
        }

        // When an Id appears twice in the list, the later BannerUrl wins.
        Map<String, String> bannerUrls = new HashMap<String, String>();
        try {
            // Unlike the notifications download, a missing "d" array or any entry without Id or
            // BannerUrl fails the whole sync before any banner is fetched.
            JSONArray promotions = new JSONObject(list.getResult()).getJSONArray("d");
            for (int i = 0; i < promotions.length(); i++) {
                JSONObject promotion = promotions.getJSONObject(i);
                bannerUrls.put(promotion.getString("Id"), promotion.getString("BannerUrl"));
            }
        } catch (JSONException e) {
            Ln.e(e, "Invalid promotions list from %s", mSyncUrl);
            return false;
        }

        // The callback gets its own copy of the Ids, so changes it makes to that list do not touch
        // the map.
        List<String> required = mCallback != null
                ? mCallback.selectRequiredBanners(new ArrayList<String>(bannerUrls.keySet()))
                : new ArrayList<String>(bannerUrls.keySet());
        boolean success = true;
        for (String id : required) {
            // Ids the callback returns that are not on the list are ignored. An Id that already
            // has a file name in prefs is skipped, even if the server now gives it a different
            // URL.
            if (bannerUrls.containsKey(id) && mPrefs.getString(PREF_BANNER_PREFIX + id, null) == null) {
                // The &= keeps the loop going after a failure, so every remaining banner is still
                // tried, and sync returns false if any one failed. For example, with three banners
                // and the second failing, all three are tried and the result is false.
                success &= downloadBanner(id, bannerUrls.get(id), httpClientFactory, timeout);
            }
        }
        return success;
    }

    private boolean downloadBanner(String id, String url, IHttpClientFactory httpClientFactory, Countdown timeout) {
        HttpUtils.HttpDownloadResult<HttpEntity> banner = HttpUtils.downloadEntity(url,
                httpClientFactory.create(remainingMs(timeout)), HttpUtils.HttpRequestType.GET,
                null, null, null, null, remainingMs(timeout));
        if (banner == null || banner.getResult() == null) {
            return false;
        }
        String fileName = "promotion_" + id;
        FileOutputStream out = null;
        try {
            // The whole banner is read into memory before its size is checked against the limit.
            byte[] data = EntityUtils.toByteArray(banner.getResult());
            // An oversized banner is neither written nor recorded and counts as a failure, so the
            // next sync fetches it again.
            if (data.length > mMaxBannerSizeBytes) {
                Ln.w("Banner %s is %d bytes, over the limit of %d", id, data.length, mMaxBannerSizeBytes);
                return false;
            }
            // MODE_PRIVATE replaces any existing file of this name, for example one left by an
            // earlier attempt for the same Id.
            out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(data);
        } catch (IOException e) {
            Ln.e(e, "Cannot store banner %s", id);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Ln.e(e, "Cannot close banner %s", id);
                }
            }
        }
        // Recorded only after the write succeeded. A failure when closing the stream is only
        // logged, and the banner is still recorded.
        mPrefs.edit().putString(PREF_BANNER_PREFIX + id, fileName).commit();
        return true;
    }

    private static int remainingMs(Countdown timeout) {
        // Clamps the remaining long time to the int range, so a huge value becomes
        // Integer.MAX_VALUE instead of wrapping negative.
        return (int) Math.min(timeout.remaining(), Integer.MAX_VALUE);
    }

    @Override
    public boolean isForActiveUsersOnly() {
        // Asks the sync service to run this adapter for active users only.
        return true;
    }

    @Override
    public String getAdapterName() {
        return "promotions";
    }
}
