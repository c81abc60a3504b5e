/*
 * Watches the job's billing connection and finishes the job without reschedule when the service
 * disconnects or when setup returns a result whose a field is not 0. A null result is only logged
 * and leaves the job running.
 */
package dev.soldavo.android.melnovel.billing;

import android.util.Log;

import o0.BillingConnectionListener;
import o0.BillingResult;

import tracing.MessageLogger;

public class BillingSetupListener implements BillingConnectionListener {
  public final BillingJobService.PurchaseHandler handler;

  public BillingSetupListener(BillingJobService.PurchaseHandler handler) {
    this.handler = handler;
  }

  @Override
  public void onBillingServiceDisconnected() {
    Log.e("appdev_melnovel", handler.logTag + DonationBilling.logPrefix + "onBillingServiceDisconnected:" + (null == handler.billingHelper));
    handler.scheduleJobFinish(false);
  }

  @Override
  public void onBillingSetupFinished(BillingResult result) {
    if (null == result) {
      MessageLogger.log(new StringBuilder().append(handler.logTag), DonationBilling.logPrefix,
          "onBillingSetupFinished:result null", "appdev_melnovel");
      return;
    }
    Log.d("appdev_melnovel", handler.logTag + DonationBilling.logPrefix + "onBillingSetupFinished:" + (null == handler.billingHelper) + "," + result.a + ", " + result.b);
    // A value of 0 leaves the job waiting for the delayed purchase check.
    if (result.a != 0) {
      handler.scheduleJobFinish(false);
    }
  }
}
