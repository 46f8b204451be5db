/*
 * Seeds the "installation" FilePref under MarketReferrerReceiver's key, then triggers the SDK's
 * application-create callback, then reads the referrer back from the analytics tracker singleton;
 * the write has to come before the start-up call for the check to mean anything.
 */
package norrolio.publicsdk;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import norrolio.common.analytics.MarketReferrerReceiver;
import norrolio.common.utils.FilePref;

import static org.junit.Assert.assertEquals;

/** Job 15: a start-up after the install referrer was stored gives that referrer to analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoredReferrerStartTest {

    @Test
    public void nextStartUsesTheStoredReferrer() {
        // what MarketReferrerReceiver left in the previous run
        new FilePref(RuntimeEnvironment.getApplication(), "installation").edit()
                .putString(MarketReferrerReceiver.MARKET_REFERRER_PREF_KEY, "utm_source=candy_ads").commit();

        // The test sets no referrer on the tracker itself, so the assertion holds only if this
        // start-up carries the stored value across.
        DalrodexPublicSdk.getLifecycleListener(RuntimeEnvironment.getApplication()).onApplicationCreate();

        assertEquals("utm_source=candy_ads", GoogleAnalyticsTracker.getInstance().getReferrer());
    }
}
