/*
 * Logs the result's a and b fields at debug level when purchases are updated. The purchase list
 * itself is not read.
 */
package ui.listener;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.billing.DonationBilling;

import java.util.List;

import o0.BillingResult;
import o0.PurchaseListener;

public class PurchaseUpdateListener implements PurchaseListener {

	public PurchaseUpdateListener(MainActivity activity) {
	}
	@Override
	public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
		Log.d("appdev_melnovel", "MainActivity:" + DonationBilling.logPrefix + "onPurchasesUpdated:"
				+ responseCode.a + ", "
				+ responseCode.b);
	}
}
