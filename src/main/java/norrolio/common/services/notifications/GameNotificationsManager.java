/*
 * Fetches a JSON list of game notifications with a GET request. Each entry whose Id has no shown
 * flag in this class's file preference is posted as a notification and then flagged. start
 * registers the manager as a sync adapter and downloads once with a 30-second timeout. sync
 * downloads again within whatever time the sync countdown has left. Every download returns false
 * at once while no URL has been set or the enabled preference is false.
 */
package norrolio.common.services.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.HttpUtils;
import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.views.impl.Catalog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the game notifications from the configured URL and posts each one once as an Android
 * notification; tapping it opens the catalog for the notification's game. The reply is
 * {"d":[{"Id":"...","Title":"...","Message":"...","Package":"&lt;game package&gt;"}, ...]}.
 * start() downloads once and registers the manager as the Notifications sync adapter, so later
 * syncs download again.
 */
public class GameNotificationsManager implements SyncAdapter {

    private static final String PREF_NAME = "norrolio.common.services.notifications.GameNotificationsManager";
    private static final String PREF_ENABLED = "notifications.enabled";
    /**
     * Prefix of the per-notification shown flags, for example "shown.42" for the Id "42".
     */
    private static final String PREF_SHOWN_PREFIX = "shown.";
    private static final String NOTIFICATION_TAG = "dalrodex.game.notification";
    private static final String CHANNEL_ID = "dalrodex.game.notifications";
    private static final int DOWNLOAD_TIMEOUT_MS = 30000;

    private final Context mContext;
    private final IHttpClientFactory mHttpClientFactory;
    private final SyncAdapterProvider mSyncAdapterProvider;
    private final FilePref mPref;
    /**
     * Null until setUrl is called; while it is null, every download returns false without a
     * request.
     */
    private String mUrl;

    @Inject
    public GameNotificationsManager(Context context, IHttpClientFactory httpClientFactory, SyncAdapterProvider syncAdapterProvider) {
        mContext = context;
        mHttpClientFactory = httpClientFactory;
        mSyncAdapterProvider = syncAdapterProvider;
        mPref = new FilePref(context, PREF_NAME);
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean getNotificationsEnabled() {
        // Defaults to true when the preference was never written; this class only reads it.
        return mPref.getBoolean(PREF_ENABLED, true);
    }

    /**
     * Blocks for the first download; call it off the main thread.
     */
    public void start() {
        // Registration comes before the first download, so the adapter is registered even when
        // that download fails.
        mSyncAdapterProvider.registerSyncAdapter(this, SyncAdapterCategory.Notifications);
        download(DOWNLOAD_TIMEOUT_MS);
    }

    @Override
    public boolean sync(Countdown timeout) {
        // The remaining time is clamped before the cast so a large long cannot wrap into a
        // negative int. For example, 5000000000 ms becomes 2147483647.
        return download((int) Math.min(timeout.remaining(), Integer.MAX_VALUE));
    }

    @Override
    public boolean isForActiveUsersOnly() {
        // Runs for all users, unlike PromotionsService, which asks for active users only.
        return false;
    }

    @Override
    public String getAdapterName() {
        return "game.notifications";
    }

    private boolean download(int timeoutMs) {
        if (mUrl == null || !getNotificationsEnabled()) {
            return false;
        }

        HttpUtils.HttpDownloadResult<String> result = HttpUtils.downloadDataAsString(mUrl,
                mHttpClientFactory.create(timeoutMs), HttpUtils.HttpRequestType.GET,
                null, null, null, null, timeoutMs);
        // A null result or a null body counts as a failed download, and no notification is
        // touched.
        if (result == null || result.getResult() == null) {
            Ln.w("Game notifications download failed: %s", mUrl);
            return false;
        }

        try {
            JSONArray notifications = new JSONObject(result.getResult()).optJSONArray("d");
            // A reply without a "d" array gives null, so the loop runs zero times and the download
            // still returns true.
            for (int i = 0; notifications != null && i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                String id = notification.getString("Id");
                // The flag is written right after posting, so an Id is posted at most once across
                // downloads. An entry without Id throws JSONException and ends the loop. Entries
                // already handled stay flagged, and later ones wait for the next download.
                if (!mPref.getBoolean(PREF_SHOWN_PREFIX + id, false)) {
                    // A missing Package or a JSON null one both give null here, because isNull is
                    // true for either, and post then uses this app's own package.
                    post(id, notification.optString("Title", ""), notification.optString("Message", ""),
                            notification.isNull("Package") ? null : notification.getString("Package"));
                    mPref.edit().putBoolean(PREF_SHOWN_PREFIX + id, true).commit();
                }
            }
            return true;
        } catch (JSONException e) {
            Ln.e(e, "Invalid game notifications from %s", mUrl);
            return false;
        }
    }

    private void post(String id, String title, String message, String packageName) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(mContext, Catalog.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, DalrodexSdk.LAUNCH_EVENT_GAME_NOTIFICATION);
        intent.putExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY, packageName != null ? packageName : mContext.getPackageName());
        // The request code is the Id's hash, giving each notification its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, a later intent with the same request code replaces the extras of
        // the earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        // Notification channels exist from Android 8.0 (API 26) on; creating a channel whose id
        // already exists does not reset it, so doing it on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Game notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        int icon = mContext.getApplicationInfo().icon;
        // Uses the app's icon, or a system drawable when the application info has no icon (value
        // 0).
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_more)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // The tag plus the Id's hash identify the notification, so posting the same Id again
        // replaces the shown notification instead of adding one.
        manager.notify(NOTIFICATION_TAG, id.hashCode(), builder.build());
        if (Ln.isDebugEnabled()) {
            Ln.d("Posted game notification %s: %s", id, title);
        }
    }
}
