// Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing): app-store billing.
// No registry serves it. This stand-in has no store account behind it, so every purchase answers unpaid.
package com.amazon.inapp.purchasing;

public final class Item {

    public enum ItemType {
        CONSUMABLE,
        ENTITLED,
        SUBSCRIPTION
    }

    private Item() {
    }
}
