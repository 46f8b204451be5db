// Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing): app-store billing.
// No registry serves it. This stand-in has no store account behind it, so every purchase answers unpaid.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Entry point of the SDK. registerObserver reports availability (sandbox mode unless the app was
 * installed by the Amazon Appstore, com.amazon.venezia); each purchase request is answered FAILED
 * with no receipt: nothing was paid.
 */
public final class PurchasingManager {

    private static final String AMAZON_APPSTORE_PACKAGE = "com.amazon.venezia";
    private static final String USER_ID = UUID.randomUUID().toString();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static volatile PurchasingObserver sObserver;

    private PurchasingManager() {
    }

    public static void registerObserver(final PurchasingObserver observer) {
        sObserver = observer;
        boolean sandbox = true;
        if (observer instanceof BasePurchasingObserver) {
            android.content.Context context = ((BasePurchasingObserver) observer).getContext();
            sandbox = !AMAZON_APPSTORE_PACKAGE.equals(
                    context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        }
        final boolean isSandboxMode = sandbox;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onSdkAvailable(isSandboxMode);
            }
        });
    }

    /**
     * @return the request id that the observer's onPurchaseResponse will carry
     */
    public static String initiatePurchaseRequest(String sku) {
        final String requestId = UUID.randomUUID().toString();
        final PurchasingObserver observer = sObserver;
        if (observer != null) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Here every request gets FAILED and a null receipt, whatever the sku. The
                    // Amazon SDK shows its purchase dialog and can answer SUCCESSFUL with a
                    // receipt.
                    observer.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID, null,
                            PurchaseResponse.PurchaseRequestStatus.FAILED));
                }
            });
        }
        return requestId;
    }
}
