// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
