// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

/** The answers the client gives without asking the service (codes as BillingClient.BillingResponseCode). */
public final class BillingResponses {
    public static final BillingResult SERVICE_TIMEOUT = new BillingResult(-3, "Timed out waiting for the billing service.");
    public static final BillingResult SERVICE_DISCONNECTED = new BillingResult(-1, "Not connected to the billing service.");
    public static final BillingResult OK = new BillingResult(0, "");
    public static final BillingResult BILLING_UNAVAILABLE = new BillingResult(3, "Billing is unavailable on this device.");
    public static final BillingResult ITEM_UNAVAILABLE = new BillingResult(4, "The item is not served.");
    public static final BillingResult ERROR = new BillingResult(6, "The billing service failed.");
    public static final BillingResult ITEM_ALREADY_OWNED = new BillingResult(7, "The item is already owned.");
    public static final BillingResult ITEM_NOT_OWNED = new BillingResult(8, "The item is not owned.");
    public static final BillingResult ALREADY_CONNECTING = new BillingResult(5, "Already connecting.");
    public static final BillingResult INVALID_PURCHASE_TOKEN = new BillingResult(5, "The purchase token is empty.");
    public static final BillingResult EMPTY_SKU_TYPE = new BillingResult(5, "The SKU type is empty.");
    public static final BillingResult ACKNOWLEDGE_NOT_SUPPORTED = new BillingResult(-2, "Not supported: acknowledge.");
    public static final BillingResult SUBSCRIPTIONS_NOT_SUPPORTED = new BillingResult(-2, "Not supported: subscriptions.");
    public static final BillingResult SUBSCRIPTIONS_UPDATE_NOT_SUPPORTED = new BillingResult(-2, "Not supported: subscription update.");
    public static final BillingResult EXTRA_PARAMS_NOT_SUPPORTED = new BillingResult(-2, "Not supported: extra params.");
    public static final BillingResult MULTI_ITEM_NOT_SUPPORTED = new BillingResult(-2, "Not supported: several items.");
    public static final BillingResult OFFER_ID_TOKEN_NOT_SUPPORTED = new BillingResult(-2, "Not supported: offer id token.");

    private BillingResponses() {
    }
}
