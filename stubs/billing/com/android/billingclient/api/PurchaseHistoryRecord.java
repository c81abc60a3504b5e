// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package com.android.billingclient.api;

/** A past purchase, kept as the store's JSON. */
public class PurchaseHistoryRecord {
    public final String json;

    /**
     * Takes no signature and never parses the JSON, unlike the library's constructor.
     */
    public PurchaseHistoryRecord(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord: " + json;
    }
}
