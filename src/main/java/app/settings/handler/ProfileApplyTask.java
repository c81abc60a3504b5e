/*
 * Splits applying a profile into two parts. A blocking part writes the rules and preferences on
 * the calling thread. A UI-thread part then handles the dialog, the activity result, the VPN
 * reconnect and the toast.
 */
package app.settings.handler;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import app.groups.model.LogRecord;
import app.melnovel.support.NotificationHelper;
import dev.soldavo.android.melnovel.appwidget.XWidgetProvider;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.setting.SettingsActivity;
import profiles.ProfileDialog;

/**
 * Applies a profile picked in SettingsActivity on a background thread, then closes the progress
 * dialog, reconnects the VPN and reports the outcome on the UI thread. An applied profile is handed
 * back to MainActivity as the activity result, so the app list reloads.
 */
public class ProfileApplyTask implements Runnable {
    public final SettingsActivity activity;
    public final LogRecord profile;

    public ProfileApplyTask(SettingsActivity activity, LogRecord profile) {
        this.activity = activity;
        this.profile = profile;
    }

    @Override
    public void run() {
        // Blocks until the profile's source has been applied through the app database; every later
        // step depends on the boolean it returns.
        final boolean applied = ProfileDialog.applyProfile(profile.source, activity.appDao, new NotificationHelper(activity.context));
        Log.d("jdoe_melnovel", "SettingsActivity: ProfileApplyTask: applied=" + applied);
        // On failure, neither the last-applied id nor the widget changes.
        if (applied) {
            activity.preferences.setProfileIdLastApplied(profile.id);
            XWidgetProvider.requestUpdate(activity.context);
        }
        // The dialog, the activity result and the toast are posted to the main thread, because
        // they may only be touched there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.progressHelper.dismissDialog();
                // A successful apply can still show the failure toast, because ok then takes the
                // result of reconnectVpn.
                boolean ok = applied;
                if (applied) {
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("data_changed", true).putExtra("result_data", profile));
                    // reconnectVpn does nothing unless the VPN status is 1 or 4.
                    ok = activity.reconnectVpn();
                }
                Toast.makeText(activity.context, ok ? R.string.applied_the_profile_successfully : R.string.failed_to_apply_the_profile, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
