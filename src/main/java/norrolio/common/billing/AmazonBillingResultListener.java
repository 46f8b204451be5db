package norrolio.common.billing;

/**
 * Receives the outcome of a purchase started through AmazonStoreBilling.startPurchase.
 */
public interface AmazonBillingResultListener {

    /**
     * Gets the product id and whether the purchase succeeded, failed or was canceled.
     */
    void onBillingResult(BillingPurchaseResult result);
}
