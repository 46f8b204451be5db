// Stand-in for Google Analytics for Android v1 (libGoogleAnalytics.jar, com.google.android.apps.analytics):
// analytics. No registry serves it. Nothing is sent over the network; the tracker keeps what it is sent.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Install-referrer receiver of the library: saves the "referrer" extra of
 * com.android.vending.INSTALL_REFERRER for the tracker's next session.
 */
public class AnalyticsReceiver extends BroadcastReceiver {

    static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (INSTALL_REFERRER_ACTION.equals(intent.getAction()) && referrer != null) {
            context.getSharedPreferences(GoogleAnalyticsTracker.PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(GoogleAnalyticsTracker.PREF_REFERRER, referrer).commit();
        }
    }
}
