/*
 * Connects UnblockActivity to the VPN service. On connect it stores an interface for the binder in
 * the activity's vpnService field, logs whether one was obtained, refreshes the activity's in-use
 * package state for its own package and hides its progress indicator. On disconnect it clears that
 * field.
 */
package app.permission;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import dev.soldavo.android.melnovel.appmonitor.UnblockActivity;
import ui.listener.VpnServiceInterface;

public class UnblockServiceConnection implements ServiceConnection {
    public final UnblockActivity activity;

    public UnblockServiceConnection(UnblockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        VpnServiceInterface vpnService;
        // A null binder leaves vpnService null, yet the package update and the progress hiding
        // below still run.
        if (iBinder == null) {
            vpnService = null;
        } else {
            // Use the local object when bound in-process, otherwise talk to the service through a proxy
            IInterface localInterface = iBinder.queryLocalInterface("dev.soldavo.android.melnovel.IXVpnService");
            vpnService = localInterface != null && localInterface instanceof VpnServiceInterface
                    ? (VpnServiceInterface) localInterface
                    : new VpnServiceInterface.VpnServiceStub.VpnServiceProxy(iBinder);
        }
        activity.vpnService = vpnService;

        Log.d("appdev_melnovel", new StringBuilder().append("UnblockActivity: ").append("onServiceConnected: null=").append(activity.vpnService == null).toString());

        UnblockActivity.updateInUsePackage(activity, activity.getPackageName(), false, false, false);
        activity.showProgress(false);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.e("appdev_melnovel", "UnblockActivity: onServiceDisconnected");

        // Later reads in the activity see null until onServiceConnected runs again.
        activity.vpnService = null;
    }
}
