/*
 * Receives product detail callbacks for the job's billing helper and only logs them under the
 * handler's log tag; unlike the donation screen it finishes nothing on an empty list or an error.
 */
package dev.soldavo.android.melnovel.billing;

import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class PurchaseLogListener implements DonationBilling.ProductDetailsListener {
  public final BillingJobService.PurchaseHandler handler;

  public PurchaseLogListener(BillingJobService.PurchaseHandler handler) {
    this.handler = handler;
  }

  @Override
  public void onProductDetails(List<SkuDetails> skuDetailsList) {
    Log.d("appdev_melnovel", handler.logTag + "onProductsLoaded:" + (skuDetailsList == null ? "null" : skuDetailsList.size()));
  }

  @Override
  public void onProductDetailsError() {
    Log.d("appdev_melnovel", handler.logTag + "onFinishActivityNeeded");
  }
}
