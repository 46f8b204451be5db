// Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing): app-store billing.
// No registry serves it. This stand-in has no store account behind it, so every purchase answers unpaid.
package com.amazon.inapp.purchasing;

/**
 * Proof of a paid purchase. The unpaid stand-in never issues one.
 */
public final class Receipt {

    private final String mSku;
    private final Item.ItemType mItemType;

    Receipt(String sku, Item.ItemType itemType) {
        mSku = sku;
        mItemType = itemType;
    }

    public String getSku() {
        return mSku;
    }

    public Item.ItemType getItemType() {
        return mItemType;
    }
}
