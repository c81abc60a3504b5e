package app.settings.handler;

import android.content.DialogInterface;

import dev.soldavo.android.melnovel.setting.SettingsActivity;

/**
 * Negative button of the VPN consent dialog in SettingsActivity.
 */
public class VpnDeclineListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public VpnDeclineListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes request 100, result -2 and null data to onActivityResult, then dismisses.
        activity.onActivityResult(100, -2, null);
        dialog.dismiss();
    }
}
