/*
 * Reacts to boot and shutdown broadcasts through the VPN status held in PreferenceStore. On
 * shutdown it marks an active VPN with status 3. XApplication.onCreate, which runs when the
 * process starts, treats 3 as a status to restart from.
 */
package dev.soldavo.android.melnovel.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.melnovel.support.PreferenceStore;

public class XReceiver extends BroadcastReceiver {
    private static final String TAG = "appmaker_melnovel";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Log.d(TAG, "XReceiver: onReceive: action=" + intent.getAction());

        PreferenceStore ps = new PreferenceStore(context);
        switch (intent.getAction()) {
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
            case Intent.ACTION_BOOT_COMPLETED: {
                int status = ps.getVpnStatus();
                Log.d(TAG, "XReceiver: onReceive: status=" + status);
                // On boot this method only logs. The restart itself happens in
                // XApplication.onCreate, which runs when the process is started to deliver this
                // broadcast.
                if (status == 3) {
                    Log.d(TAG, "XReceiver: onReceive: need to start vpn");
                }
                break;
            }
            case Intent.ACTION_SHUTDOWN: {
                int status = ps.getVpnStatus();
                Log.d(TAG, "XReceiver: onReceive: status=" + status);
                // Only statuses 1 and 4 are rewritten to 3, so any other status survives the
                // reboot unchanged.
                if (status == 1 || status == 4) {
                    ps.setVpnStatus(3);
                }
                break;
            }
        }
    }
}
