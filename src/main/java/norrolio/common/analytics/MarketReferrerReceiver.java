/*
 * Handles an install-referrer broadcast. When the intent carries a "referrer" extra, the value is
 * saved in the installation FilePref under MARKET_REFERRER_PREF_KEY, set as the analytics
 * referrer, and tracked as an Install_Referrer_Intent game page view. The intent is then always
 * passed to the library's AnalyticsReceiver, and any exception from it is logged.
 * GoogleAnalytics.init must already have run, since setReferrer throws before that.
 */
package norrolio.common.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.AnalyticsReceiver;

import norrolio.common.DalrodexSdk;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.L;
import norrolio.common.utils.Ln;

public class MarketReferrerReceiver extends BroadcastReceiver {
    public static final String MARKET_REFERRER_PREF_KEY = "market.referrer";
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrerString = intent.getStringExtra("referrer");
        if (referrerString != null) {
            FilePref prefs = new FilePref(context, DalrodexSdk.INSTALLATION_PREFS_NAME);
            prefs.edit().putString(MARKET_REFERRER_PREF_KEY, referrerString).commit();

            if(L.isEnabled())
            {
                L.d("Saving google anayltics referrer: " + referrerString);
            }
            //Save referrer in analytics
            GoogleAnalytics.setReferrer(referrerString);
            //Now report it to analytics reports
            GoogleAnalytics.reportGameAnalyticsPageView(AndroidUtils.usFormat("Install_Referrer_Intent/%s", referrerString));
        }

        // Catching here keeps a failure in the library receiver from escaping onReceive after the
        // referrer has already been saved.
        try
        {
            //Now fire google analytics receiver to save it too
            AnalyticsReceiver analyticsReceiver = new AnalyticsReceiver();
            analyticsReceiver.onReceive(context, intent);
        }
        catch (Exception e)
        {
            Ln.e(e,"MarketReferrerReceiver onReceive() failure");
        }
    }
}
