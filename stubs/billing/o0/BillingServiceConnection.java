// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.log.LogHelper;

import com.android.billingclient.api.BillingClientImpl;

/** The client's connection to the billing service; tells the listener how setup went until the client ends it. */
public class BillingServiceConnection implements ServiceConnection {
    public final Object lock = new Object();
    public final BillingClientImpl client;
    public BillingConnectionListener listener;
    public boolean disconnected;

    public BillingServiceConnection(BillingClientImpl client, BillingConnectionListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogHelper.logMessage("BillingClient", "Billing service connected.");
        // Ignores the binder and sets up at once, where the library gets the service from the
        // binder and sets up on its worker thread.
        BillingResult result = client.onServiceBound();
        synchronized (lock) {
            if (listener != null && !disconnected) {
                listener.onBillingSetupFinished(result);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogHelper.logWarning("BillingClient", "Billing service disconnected.");
        client.f = null;
        client.a = 0;
        synchronized (lock) {
            if (listener != null && !disconnected) {
                listener.onBillingServiceDisconnected();
            }
        }
    }
}
