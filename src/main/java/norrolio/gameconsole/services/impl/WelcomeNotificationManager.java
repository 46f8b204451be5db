/*
 * configure supplies the URL; checkForNewNotification drops any earlier result, downloads the
 * reply and parses the message and its id. isNewNotificationAvailable compares that id with the
 * last id stored by deprecateMessage in a FilePref. The message fields are volatile, so values set
 * by a check running on one thread are seen by readers on another.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;

import norrolio.common.utils.FilePref;
import norrolio.common.utils.HttpUtils;
import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.services.IWelcomeNotificationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the welcome message from the configured URL. The reply is
 * {"d":{"Id":"&lt;message id&gt;","Message":"&lt;text&gt;"}}; a message is offered until
 * deprecateMessage() records its id as shown, so each message is shown once.
 */
public class WelcomeNotificationManager implements IWelcomeNotificationManager {

    private static final String PREF_NAME = "norrolio.gameconsole.services.impl.WelcomeNotificationManager";
    private static final String PREF_LAST_SHOWN_ID = "last.shown.id";
    /**
     * The same limit is used both when creating the HTTP client and as the download call's own
     * timeout.
     */
    private static final int DOWNLOAD_TIMEOUT_MS = 15000;

    private final FilePref mPref;
    private final IHttpClientFactory mHttpClientFactory;
    private String mUrl;
    private volatile String mMessageId;
    private volatile String mMessage;

    @Inject
    public WelcomeNotificationManager(Context context, IHttpClientFactory httpClientFactory) {
        mPref = new FilePref(context, PREF_NAME);
        mHttpClientFactory = httpClientFactory;
    }

    public void configure(String url) {
        mUrl = url;
    }

    @Override
    public void checkForNewNotification() {
        // Cleared first, so a failed, empty or unconfigured check leaves no message available.
        mMessageId = null;
        mMessage = null;
        if (mUrl == null) {
            return;
        }

        HttpUtils.HttpDownloadResult<String> result = HttpUtils.downloadDataAsString(mUrl,
                mHttpClientFactory.create(DOWNLOAD_TIMEOUT_MS), HttpUtils.HttpRequestType.GET,
                null, null, null, null, DOWNLOAD_TIMEOUT_MS);
        // A null result, a missing body and an empty body all count as no message.
        if (result == null || result.getResult() == null || result.getResult().length() == 0) {
            if (Ln.isDebugEnabled()) {
                Ln.d("No welcome notification from %s", mUrl);
            }
            return;
        }

        try {
            JSONObject d = new JSONObject(result.getResult()).optJSONObject("d");
            // If "d" or "Message" is missing or null, both fields stay null and nothing is
            // offered.
            if (d != null && !d.isNull("Message")) {
                // The text is set before the id, so once a reader sees a non-null id the message
                // is already there.
                mMessage = d.getString("Message");
                // Without an Id the text itself serves as the id: the same text is not offered
                // again once deprecated, but a changed text is.
                mMessageId = d.isNull("Id") ? mMessage : d.getString("Id");
            }
        } catch (JSONException e) {
            Ln.e(e, "Invalid welcome notification from %s", mUrl);
        }
    }

    @Override
    public boolean isNewNotificationAvailable() {
        // With "a" stored as last shown, a downloaded id "a" gives false and "b" gives true;
        // nothing stored yet also gives true.
        return mMessageId != null && !mMessageId.equals(mPref.getString(PREF_LAST_SHOWN_ID, null));
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public void deprecateMessage() {
        // Nothing is recorded when no message was loaded, so an earlier stored id is kept.
        if (mMessageId != null) {
            mPref.edit().putString(PREF_LAST_SHOWN_ID, mMessageId).commit();
        }
    }
}
