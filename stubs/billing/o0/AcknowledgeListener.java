// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

public interface AcknowledgeListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
