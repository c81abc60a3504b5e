// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package com.android.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;

import app.log.LogHelper;

/**
 * Started with the store's BUY_INTENT: sends it, which delivers the purchase result to the app's
 * purchases receiver, and closes.
 */
public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
        try {
            if (buyIntent != null) {
                // Sends the intent directly, where the library's activity starts it for a result
                // and passes that result on.
                buyIntent.send();
            }
        } catch (PendingIntent.CanceledException ex) {
            LogHelper.logWarning("ProxyBillingActivity", "Buy intent was canceled: " + ex);
        }
        finish();
    }
}
