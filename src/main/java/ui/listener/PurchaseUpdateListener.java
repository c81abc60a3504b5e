package ui.listener;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.billing.DonationBilling;

import java.util.List;

import payments.BillingStatus;
import payments.PurchaseListener;

/**
 * Only logs the status; the purchase list is never read, so a null list is harmless.
 */
public class PurchaseUpdateListener implements PurchaseListener {

	public PurchaseUpdateListener(MainActivity activity) {
	}
	@Override
	public void onPurchasesUpdated(BillingStatus responseCode, List<Purchase> purchases) {
		Log.d("appdev_melnovel", "MainActivity:" + DonationBilling.logPrefix + "onPurchasesUpdated:"
				+ responseCode.responseCode + ", "
				+ responseCode.debugMessage);
	}
}
