// Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing): app-store billing.
// No registry serves it. This stand-in has no store account behind it, so every purchase answers unpaid.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Observer base bound to a context; subclasses override the answers they need.
 */
public abstract class BasePurchasingObserver implements PurchasingObserver {

    private final Context mContext;

    public BasePurchasingObserver(Context context) {
        mContext = context;
    }

    Context getContext() {
        return mContext;
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }
}
