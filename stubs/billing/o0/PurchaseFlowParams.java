// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

/** What a purchase flow is launched with. */
public class PurchaseFlowParams {
    public boolean hasPackageName;
    public String accountId;
    public String obfuscatedProfileId;
    public String oldSku;
    public String oldSkuPurchaseToken;
    public int prorationMode;
    public ArrayList<SkuDetails> skuDetailsList;
    public boolean vrPurchaseFlow;
}
