/*
 * Contract for an Amazon store purchase flow: register at activity start, then check support and
 * start purchases.
 */
package norrolio.common.billing;

import android.app.Activity;

public interface AmazonStoreBilling {
    void onActivityStart(Activity dalrodexActivity, AmazonBillingResultListener amazonBillingResultListener);

    void startPurchase(String productId);

    boolean isBillingSupported();
}
