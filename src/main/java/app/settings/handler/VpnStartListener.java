package app.settings.handler;

import android.content.DialogInterface;
import android.content.Intent;

import dev.soldavo.android.melnovel.setting.SettingsActivity;

/**
 * Positive button of the VPN consent dialog in SettingsActivity: opens the system consent screen.
 */
public class VpnStartListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final Intent intent;

    public VpnStartListener(SettingsActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The consent result comes back to SettingsActivity.onActivityResult as request 100.
        activity.startActivityForResult(intent, 100);
        dialog.dismiss();
    }
}
