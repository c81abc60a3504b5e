// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package com.android.billingclient.api;

import java.util.List;

import o0.BillingResult;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store describes it in JSON: productId, purchaseToken, purchaseState (a PurchaseState), acknowledged, autoRenewing. */
public class Purchase {
    public final JSONObject c;

    /**
     * Takes only the JSON, where the library's constructor also takes the purchase's signature.
     */
    public Purchase(String json) throws JSONException {
        this.c = new JSONObject(json);
    }

    public String getSku() {
        return c.optString("productId");
    }

    public String getPurchaseToken() {
        return c.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return c.optInt("purchaseState");
    }

    @Override
    public String toString() {
        return "Purchase: " + c;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /** The purchases owned (a) and how the query went (b). */
    public static class PurchasesResult {
        public final List<Purchase> a;
        public final BillingResult b;

        public PurchasesResult(BillingResult b, List<Purchase> a) {
            this.a = a;
            this.b = b;
        }
    }
}
