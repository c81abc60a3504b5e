// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

/** Tells a product details or acknowledge listener that its call timed out. */
public class TimeoutRunnable implements Runnable {
    public final SkuDetailsListener skuDetailsListener;
    public final AcknowledgeListener acknowledgeListener;

    public TimeoutRunnable(SkuDetailsListener listener) {
        this.skuDetailsListener = listener;
        this.acknowledgeListener = null;
    }

    public TimeoutRunnable(AcknowledgeListener listener) {
        this.skuDetailsListener = null;
        this.acknowledgeListener = listener;
    }

    @Override
    public void run() {
        if (skuDetailsListener != null) {
            skuDetailsListener.onSkuDetailsResponse(BillingResponses.SERVICE_TIMEOUT, null);
        } else {
            acknowledgeListener.onAcknowledgePurchaseResponse(BillingResponses.SERVICE_TIMEOUT);
        }
    }
}
