// Stand-in for Google Analytics for Android v1 (libGoogleAnalytics.jar, com.google.android.apps.analytics):
// analytics. No registry serves it. Nothing is sent over the network; the tracker keeps what it is sent.
package com.google.android.apps.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracker singleton. Page views sent after startNewSession are kept in order (getPageViews()),
 * together with the session's account, referrer and custom variables. A referrer saved by
 * AnalyticsReceiver is picked up by the next session.
 */
public class GoogleAnalyticsTracker {

    static final String PREFS_NAME = "com.google.android.apps.analytics";
    static final String PREF_REFERRER = "referrer";

    private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

    private final List<String> mPageViews = new ArrayList<String>();
    private final Map<Integer, String[]> mCustomVars = new HashMap<Integer, String[]>();
    private String mAccountId;
    private String mReferrer;
    private boolean mDebug;
    private boolean mDryRun;

    public static GoogleAnalyticsTracker getInstance() {
        return sInstance;
    }

    public synchronized void startNewSession(String accountId, int dispatchPeriodSeconds, Context context) {
        // dispatchPeriodSeconds is ignored here. The library sends queued hits on that period, and
        // this stub sends none.
        mAccountId = accountId;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (mReferrer == null) {
            mReferrer = prefs.getString(PREF_REFERRER, null);
        }
    }

    public synchronized void setDebug(boolean debug) {
        mDebug = debug;
    }

    public synchronized void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    /** @return false before startNewSession or for an empty referrer */
    public synchronized boolean setReferrer(String referrer) {
        if (mAccountId == null || referrer == null || referrer.length() == 0) {
            return false;
        }
        mReferrer = referrer;
        return true;
    }

    /** @param index slot 1..5 */
    public synchronized boolean setCustomVar(int index, String name, String value) {
        if (mAccountId == null || index < 1 || index > 5 || name == null || value == null) {
            return false;
        }
        mCustomVars.put(index, new String[] { name, value });
        return true;
    }

    /** Ignored before startNewSession, as the library drops hits without a session. */
    public synchronized void trackPageView(String pageUrl) {
        if (mAccountId == null) {
            return;
        }
        mPageViews.add(pageUrl);
        if (mDebug) {
            android.util.Log.d("GoogleAnalyticsTracker", (mDryRun ? "dry run " : "") + "page view " + pageUrl);
        }
    }

    public synchronized List<String> getPageViews() {
        return new ArrayList<String>(mPageViews);
    }

    public synchronized String getAccountId() {
        return mAccountId;
    }

    public synchronized String getReferrer() {
        return mReferrer;
    }

    /** @return {name, value} of the slot, or null */
    public synchronized String[] getCustomVar(int index) {
        return mCustomVars.get(index);
    }
}
