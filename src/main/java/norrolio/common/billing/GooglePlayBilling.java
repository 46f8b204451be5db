/*
 * Contract for a Google Play purchase flow: init with a public key, start a purchase from an
 * activity, then pass the activity result back to get a BillingPurchaseResult.
 */
package norrolio.common.billing;

import android.app.Activity;
import android.content.Intent;

public interface GooglePlayBilling {
	public static final int REQUEST_CODE_PURCHASE = 4097;

    void init(String publicKey);

	public boolean startPurchase(Activity activity, String productId);

	public BillingPurchaseResult onGooglePlayActivityResult(int requestCode, int resultCode, Intent data);

	public boolean isBillingSupported();
}
