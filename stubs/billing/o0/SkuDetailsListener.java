// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface SkuDetailsListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details);
}
