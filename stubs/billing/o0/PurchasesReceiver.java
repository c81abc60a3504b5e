// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.log.LogHelper;

import com.android.billingclient.api.Purchase;

import j.BroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/** Receives the store's purchase updates (RESPONSE_CODE, DEBUG_MESSAGE, INAPP_PURCHASE_DATA_LIST) and hands them to the listener. */
public class PurchasesReceiver extends BroadcastReceiver {
    public final BroadcastManager manager;
    public final PurchaseListener listener;
    public boolean registered;

    public PurchasesReceiver(BroadcastManager manager, PurchaseListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        BillingResult result = new BillingResult(LogHelper.getResponseCode(extras, "BillingClient"),
                LogHelper.getDebugMessage(extras, "BillingClient"));
        // This stub reads only the purchase JSON and builds each Purchase without a signature,
        // unlike the Play billing library, which pairs each entry with its signature from
        // INAPP_DATA_SIGNATURE_LIST.
        ArrayList<String> data = extras == null ? null : extras.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<Purchase> purchases = data == null ? null : new ArrayList<>();
        if (data != null) {
            for (String json : data) {
                try {
                    purchases.add(new Purchase(json));
                } catch (JSONException ex) {
                    LogHelper.logWarning("BillingClient", "Skipped unreadable purchase data: " + ex);
                }
            }
        }
        listener.onPurchasesUpdated(result, purchases);
    }
}
