// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

/** Tells the listener that a consume call timed out. */
public class ConsumeTimeoutRunnable implements Runnable {
    public final ConsumeListener listener;
    public final ConsumeRequest request;

    public ConsumeTimeoutRunnable(ConsumeListener listener, ConsumeRequest request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    public void run() {
        listener.onConsumeResponse(BillingResponses.SERVICE_TIMEOUT, request.purchaseToken);
    }
}
