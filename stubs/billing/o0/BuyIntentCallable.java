// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

/** Asks the store for the buy intent of the first product of a purchase flow. */
public class BuyIntentCallable implements Callable<Bundle> {
    public final BillingClientImpl client;
    public final SkuDetails details;

    public BuyIntentCallable(BillingClientImpl client, int apiVersion, SkuDetails details, String skuType,
            PurchaseFlowParams params, Bundle extraParams) {
        this.client = client;
        this.details = details;
    }

    @Override
    public Bundle call() throws Exception {
        BillingClientImpl.Store store = client.f;
        return store == null ? null : store.buy(client.e, details);
    }
}
