/*
 * Connects the Amazon in-app purchasing SDK to an AmazonBillingResultListener. onActivityStart
 * stores the activity and listener and registers an inner observer. The observer's onSdkAvailable
 * decides support from sandbox mode and installed packages. startPurchase either fails at once
 * through the listener or sends a request and maps its id to the product. onPurchaseResponse looks
 * that id up, turns the status into a BillingPurchaseResult and passes it to the listener. Every
 * step is reported as a BillingAmazonFlow page view with connectivity, roaming and a session UUID.
 * onActivityStart must come before startPurchase, which uses mListener directly.
 */
package norrolio.common.billing.impl;

import android.app.Activity;
import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.billing.AmazonBillingResultListener;
import norrolio.common.billing.AmazonStoreBilling;
import norrolio.common.billing.BillingPurchaseResult;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.L;
import norrolio.common.utils.Ln;

public class AmazonStoreBillingImpl implements AmazonStoreBilling {
    private static final String SDK_TESTER_PACKAGE_NAME = "com.amazon.mas.test";
    /**
     * False until onSdkAvailable sets it, so any purchase started before that fails at once.
     */
    private boolean mIsBillingSupported;
    private Activity mOwnerActivity;

    private class DalrodexPurchasingObserver extends BasePurchasingObserver {
        public DalrodexPurchasingObserver(Context context) {
            super(context);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            // The lookup misses for an id not yet put by startPurchase or not from this instance;
            // the last requested product is used instead.
            String sku = mRequestIdToItemId.get(purchaseResponse.getRequestId());
            if (sku == null) {
                Ln.d("itemId is null, probably bad request");
                sku = mLastItemId;
            }
            // The default outcome is Failed; only the consumable-success and FAILED cases below
            // replace it.
            BillingPurchaseResult purchaseResult = new BillingPurchaseResult(sku, BillingPurchaseResult.PurchaseState.Failed);
            Item.ItemType itemType = null;
            Receipt receipt = purchaseResponse.getReceipt();

            if (receipt != null) {
                itemType = receipt.getItemType();
            }
            reportAnalytics("onPurchaseResponse/start/itemId=%s/status=%s/userId=%s/requestId=%s/itemType=%s",
                    sku, purchaseResponse.getPurchaseRequestStatus(),
                    purchaseResponse.getUserId(),
                    purchaseResponse.getRequestId(), itemType);

            // SUCCESSFUL with a CONSUMABLE receipt gives Success with the receipt's sku, and
            // FAILED gives Canceled. ENTITLED, SUBSCRIPTION, INVALID_SKU and ALREADY_ENTITLED keep
            // Failed.
            switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    // Only consumable items count as a successful purchase
                    switch (receipt.getItemType()) {
                        case ENTITLED:
                            break;
                        case CONSUMABLE:
                            sku = receipt.getSku();
                            purchaseResult = new BillingPurchaseResult(sku, BillingPurchaseResult.PurchaseState.Success);
                            break;
                        case SUBSCRIPTION:
                            break;
                    }

                    break;
                case INVALID_SKU:
                    break;
                case FAILED:
                    purchaseResult = new BillingPurchaseResult(sku, BillingPurchaseResult.PurchaseState.Canceled);
                    break;
                case ALREADY_ENTITLED:
                    break;
            }
            // Null only if onActivityStart was given a null listener; in that case the result is
            // dropped.
            if (mListener != null) {
                mListener.onBillingResult(purchaseResult);
            }
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
            boolean appstoreInstalled = AndroidUtils.isPackageInstalled(mOwnerActivity, "com.amazon.venezia");
            boolean sdktesterinstalled = AndroidUtils.isPackageInstalled(mOwnerActivity, SDK_TESTER_PACKAGE_NAME);
            reportAnalytics("onSdkAvailable/isSandbox=%b/storeInstalled=%b/sdkTesterInstalled=%b", isSandboxMode, appstoreInstalled, sdktesterinstalled);
            // Sandbox mode needs the SDK tester package and production needs the store package.
            // For example, tester installed but not sandbox gives false.
            mIsBillingSupported = (appstoreInstalled && !isSandboxMode) || (sdktesterinstalled && isSandboxMode);

            if (L.isEnabled() && !mIsBillingSupported) {
                if (isSandboxMode) {
                    L.e("Amazon Billing is NOT supported because sdk tester is not installed");
                } else {
                    L.e("Amazon Billing is NOT supported because Amazon App Store was not found");
                }
            }
        }
    }

    /**
     * Shared by all analytics lines of one purchase. The first purchase keeps the id made with the
     * instance, and each later purchase gets a fresh one.
     */
    private UUID mSessionUuid = UUID.randomUUID();
    private AmazonBillingResultListener mListener;
    private boolean mIsFirstPurchase = true;
    /**
     * Fallback product for responses whose request id is not in the map.
     */
    private String mLastItemId;

    /**
     * A concurrent map because startPurchase writes it and the observer callback reads it.
     */
    private final Map<String, String> mRequestIdToItemId = new ConcurrentHashMap<String, String>();

    public AmazonStoreBillingImpl() {

    }

    @Override
    public void onActivityStart(Activity activity, AmazonBillingResultListener amazonBillingResultListener) {
        // Replaces the previous activity and listener, and registers one more observer on each
        // call.
        mOwnerActivity = activity;
        mListener = amazonBillingResultListener;

        PurchasingObserver purchasingObserver = new DalrodexPurchasingObserver(activity);
        PurchasingManager.registerObserver(purchasingObserver);
    }

    @Override
    public void startPurchase(String productId) {
        String requestId;

        if (!isBillingSupported()) {
            mListener.onBillingResult(new BillingPurchaseResult(productId, BillingPurchaseResult.PurchaseState.Failed));
            return;
        }
        if (mIsFirstPurchase) {
            //don't create the session, we already created it in ctor
            mIsFirstPurchase = false;
        } else {
            mSessionUuid = UUID.randomUUID();
        }
        mLastItemId = productId;
        // The mapping is stored only after the request is sent and reported, which is why the
        // response handler needs the mLastItemId fallback.
        requestId = PurchasingManager.initiatePurchaseRequest(productId);
        reportAnalytics("startPurchase/itemId=%s/requestId=%s", productId, requestId);
        mRequestIdToItemId.put(requestId, productId);
    }

    /**
     * Wraps each step as "BillingAmazonFlow/<step>/isConnected=…/isRoaming=…/sessionId=<uuid>" and
     * tracks it under the game prefix. It needs mOwnerActivity, so it runs only after
     * onActivityStart.
     */
    private void reportAnalytics(String page, Object... objects) {
        GoogleAnalytics.reportGameAnalyticsPageView("BillingAmazonFlow/" + AndroidUtils.usFormat(page, objects)
                + "/isConnected=" + AndroidUtils.isConnected(mOwnerActivity)
                + "/isRoaming=" + AndroidUtils.isRoaming(mOwnerActivity)
                + "/sessionId=" + mSessionUuid.toString());
    }

    @Override
    public boolean isBillingSupported() {
        return mIsBillingSupported;
    }

}
