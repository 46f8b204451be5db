package norrolio.publicsdk;

/**
 * Outcome of DalrodexPublicActions.chargeCoins; called on a background thread.
 */
public interface ChargeCoinsCallback {
    /**
     * Both callbacks get the charge's transaction ID, amount and item, so one callback object can
     * tell several charges apart.
     */
    void onSuccess(String transactionId, int amount, String item);

    void onFail(String transactionId, int amount, String item);
}
