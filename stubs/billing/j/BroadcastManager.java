// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package j;

import android.content.Context;

import app.log.LogHelper;

import o0.PurchaseListener;
import o0.PurchasesReceiver;

/** Holds the client's purchases receiver and the context it is registered on. */
public class BroadcastManager {
    public final Context context;
    public final PurchasesReceiver receiver;

    public BroadcastManager(Context context, PurchaseListener listener) {
        this.context = context;
        this.receiver = new PurchasesReceiver(this, listener);
    }

    public void unregisterReceiver() {
        if (receiver.registered) {
            context.unregisterReceiver(receiver);
            receiver.registered = false;
        } else {
            LogHelper.logMessage("BillingBroadcastManager", "Receiver is not registered.");
        }
    }
}
