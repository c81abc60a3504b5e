/*
 * Tallies consume responses for PurchaseHandler and decides whether the job ends or the purchase
 * check runs again.
 */
package dev.soldavo.android.melnovel.billing;

import android.util.Log;

import o0.BillingResult;

public class ConsumeListener implements o0.ConsumeListener {
  public final BillingJobService.PurchaseHandler handler;

  public ConsumeListener(BillingJobService.PurchaseHandler handler) {
    this.handler = handler;
  }

  /**
   * Every response, even with a null result, adds one to consumeCount. Codes -2, 3 and -1 end the
   * job; 0 and 8 count as a success, set handled and lower pendingConsume, ending the job once it
   * reaches 0; other codes change nothing more.
   */
  @Override
  public void onConsumeResponse(BillingResult result, String token) {
    handler.consumeCount.set(handler.consumeCount.get() + 1);
    if (null != result) {
      Log.d("appdev_melnovel", handler.logTag + DonationBilling.logPrefix + "onConsumeResponse:" + handler.consumeCount.get() + "," + result.a + ", " + result.b);
      switch (result.a) {
        case -2:
        case 3:
        case -1:
          handler.scheduleJobFinish(false);
          break;
        case 0:
        case 8:
          int remain = handler.pendingConsume.get() - 1;
          Log.d("appdev_melnovel", handler.logTag + DonationBilling.logPrefix + "onConsumeResponse: completed: remain=" + remain);
          handler.handled.set(true);
          handler.pendingConsume.set(remain);
          if (remain <= 0) {
            Log.d("appdev_melnovel", handler.logTag + DonationBilling.logPrefix + "onConsumeResponse: done");
            handler.scheduleJobFinish(false);
          }
          break;
        default:
          break;
      }
    }
    // Example: with consumeTarget 2, one success and one code 5 leave pendingConsume at 1 after
    // two responses, so the check restarts waiting for that one; after a finish this call does
    // nothing.
    if (handler.consumeCount.get() >= handler.consumeTarget.get()) {
      Log.d("appdev_melnovel", handler.logTag + DonationBilling.logPrefix + "onConsumeResponse: retry");
      handler.startHandlePurchases(handler.pendingConsume.get());
    }
  }
}
