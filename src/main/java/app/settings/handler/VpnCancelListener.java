package app.settings.handler;

import android.content.DialogInterface;

import dev.soldavo.android.melnovel.setting.SettingsActivity;

/**
 * Cancel listener of the VPN consent dialog in SettingsActivity.
 */
public class VpnCancelListener implements DialogInterface.OnCancelListener {
    public final SettingsActivity activity;

    public VpnCancelListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A canceled dialog reports the same -2 result as VpnDeclineListener.
        activity.onActivityResult(100, -2, null);
    }
}
