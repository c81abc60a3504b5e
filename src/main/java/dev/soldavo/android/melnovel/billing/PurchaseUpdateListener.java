/*
 * Receives purchase update callbacks for the job's billing connection and only logs the result's
 * fields, changing no handler state, so job progress never depends on it. A null result is logged
 * as such and returns early.
 */
package dev.soldavo.android.melnovel.billing;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.List;

import o0.BillingResult;
import o0.PurchaseListener;

import tracing.MessageLogger;

public class PurchaseUpdateListener implements PurchaseListener {
  public final BillingJobService.PurchaseHandler handler;

  public PurchaseUpdateListener(BillingJobService.PurchaseHandler handler) {
    this.handler = handler;
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    if (null == result) {
      MessageLogger.log(new StringBuilder().append(handler.logTag), DonationBilling.logPrefix,
          "onPurchasesUpdated:result null", "appdev_melnovel");
      return;
    }
    Log.d("appdev_melnovel", handler.logTag + DonationBilling.logPrefix + "onPurchasesUpdated:" + result.a + ", " + result.b);
  }
}
