/*
 * Handles billing connection events for the main activity and logs each one with whether the
 * billing helper is null. A setup result whose field a is zero refreshes the cache and queries all
 * purchases through that helper.
 */
package ui.listener;

import android.util.Log;

import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.billing.DonationBilling;

import o0.BillingConnectionListener;
import o0.BillingResult;

public class BillingSetupListener implements BillingConnectionListener {
	public final MainActivity activity;

	public BillingSetupListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBillingServiceDisconnected() {
		Log.e("appdev_melnovel", "MainActivity:" + DonationBilling.logPrefix + "onBillingServiceDisconnected:"
				+ (activity.billingHelper== null));
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResponseCode) {
		Log.d("appdev_melnovel", "MainActivity:" + DonationBilling.logPrefix + "onBillingSetupFinished:"
						+ (activity.billingHelper== null)
						+ ","
						+ billingResponseCode.a + ", "
						+ billingResponseCode.b);
		if (billingResponseCode.a == 0)
			try {
				if (activity.billingHelper!= null) {
					activity.billingHelper.refreshCacheAndRecheckPurchases();
					activity.billingHelper.queryAllPurchases(true);
					}
			} catch (Exception e) {
				StringBuilderErrorLogger.appendAndLogError(new StringBuilder().append("MainActivity:"),
						DonationBilling.logPrefix, "onBillingSetupFinished:recheckPurchases: ", e, "appdev_melnovel");
				}
	}
}
