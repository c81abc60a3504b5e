// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

/**
 * One call to the store on the client's worker thread: a consume or an acknowledge (the answer goes
 * to the listener on the main thread), or a buy intent for a product (the answer is the call's
 * result).
 */
public class BillingCallable implements Callable<Object> {
    public final BillingClientImpl client;
    public final String purchaseToken;
    public final ConsumeListener consumeListener;
    public final AcknowledgeListener acknowledgeListener;
    public final SkuDetails details;

    private BillingCallable(BillingClientImpl client, String purchaseToken, ConsumeListener consumeListener,
            AcknowledgeListener acknowledgeListener, SkuDetails details) {
        this.client = client;
        this.purchaseToken = purchaseToken;
        this.consumeListener = consumeListener;
        this.acknowledgeListener = acknowledgeListener;
        this.details = details;
    }

    public BillingCallable(BillingClientImpl client, ConsumeRequest request, ConsumeListener listener) {
        this(client, request.purchaseToken, listener, null, null);
    }

    public BillingCallable(BillingClientImpl client, AcknowledgeRequest request, AcknowledgeListener listener) {
        this(client, request.purchaseToken, null, listener, null);
    }

    public BillingCallable(BillingClientImpl client, PurchaseFlowParams params, SkuDetails details) {
        this(client, null, null, null, details);
    }

    public BillingCallable(BillingClientImpl client, SkuDetails details, String skuType) {
        this(client, null, null, null, details);
    }

    @Override
    public Object call() throws Exception {
        BillingClientImpl.Store store = client.f;
        if (details != null) {
            return store == null ? null : store.buy(client.e, details);
        }
        BillingResult result;
        if (store == null) {
            result = BillingResponses.SERVICE_DISCONNECTED;
        } else if (consumeListener != null) {
            result = store.consume(purchaseToken);
        } else {
            result = store.acknowledge(purchaseToken);
        }
        client.handler.post(() -> {
            if (consumeListener != null) {
                consumeListener.onConsumeResponse(result, purchaseToken);
            } else {
                acknowledgeListener.onAcknowledgePurchaseResponse(result);
            }
        });
        return null;
    }
}
