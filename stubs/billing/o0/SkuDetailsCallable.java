// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Asks the store which of the SKUs it serves as products of one type; the answer goes to the listener on the main thread. */
public class SkuDetailsCallable implements Callable<Object> {
    public final BillingClientImpl client;
    public final String skuType;
    public final List<SkuItem> skus;
    public final SkuDetailsListener listener;

    public SkuDetailsCallable(BillingClientImpl client, String skuType, List<SkuItem> skus, SkuDetailsListener listener) {
        this.client = client;
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Object call() {
        BillingClientImpl.Store store = client.f;
        List<String> wanted = new ArrayList<>();
        for (SkuItem item : skus) {
            wanted.add(item.sku);
        }
        List<SkuDetails> found = store == null ? null : store.products(skuType, wanted);
        BillingResult result = store == null ? BillingResponses.SERVICE_DISCONNECTED : BillingResponses.OK;
        client.handler.post(() -> listener.onSkuDetailsResponse(result, found));
        return null;
    }
}
