// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package com.android.billingclient.api;

import o0.PurchaseHistoryListener;

public abstract class BillingClient {
    /**
     * Declares fewer codes than the library, which also defines ERROR 6 and ITEM_NOT_OWNED 8.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public abstract boolean isReady();

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryListener listener);
}
