// Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing): app-store billing.
// No registry serves it. This stand-in has no store account behind it, so every purchase answers unpaid.
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    private final String mRequestId;
    private final String mUserId;
    private final Receipt mReceipt;
    private final PurchaseRequestStatus mStatus;

    PurchaseResponse(String requestId, String userId, Receipt receipt, PurchaseRequestStatus status) {
        mRequestId = requestId;
        mUserId = userId;
        mReceipt = receipt;
        mStatus = status;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getUserId() {
        return mUserId;
    }

    /** @return the receipt of a successful purchase, otherwise null */
    public Receipt getReceipt() {
        return mReceipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }
}
