/*
 * Immutable pair of a product id and the way its purchase ended, as passed to
 * AmazonBillingResultListener. toString joins them as "id: State", for example a canceled "gems"
 * purchase gives "gems: Canceled".
 */
package norrolio.common.billing;

/**
 * Outcome of one store purchase: the product id and how the purchase ended.
 */
public class BillingPurchaseResult {

    public enum PurchaseState {
        Success,
        Failed,
        Canceled
    }

    private final String mProductId;
    private final PurchaseState mPurchaseState;

    public BillingPurchaseResult(String productId, PurchaseState purchaseState) {
        mProductId = productId;
        mPurchaseState = purchaseState;
    }

    public String getProductId() {
        return mProductId;
    }

    public PurchaseState getPurchaseState() {
        return mPurchaseState;
    }

    @Override
    public String toString() {
        return mProductId + ": " + mPurchaseState;
    }
}
