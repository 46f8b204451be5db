// Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing): app-store billing.
// No registry serves it. This stand-in has no store account behind it, so every purchase answers unpaid.
package com.amazon.inapp.purchasing;

/**
 * Receives the SDK's asynchronous answers, on the main thread.
 */
public interface PurchasingObserver {

    void onSdkAvailable(boolean isSandboxMode);

    void onPurchaseResponse(PurchaseResponse purchaseResponse);
}
