/*
 * Sends the group dialog's callbacks back to SettingsActivity: a changed group becomes the
 * activity result, and onDismiss starts the create-group purchase.
 */
package app.settings.handler;

import android.app.Activity;
import android.content.Intent;

import app.groups.model.AppGroup;
import app.groups.ui.AppGroupManager;
import dev.soldavo.android.melnovel.billing.DonationBilling;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.setting.SettingsActivity;

/**
 * Create-group callback of SettingsActivity. A created group is handed back to MainActivity as the
 * activity result, so the app list refreshes.
 */
public class ResultCallback implements AppGroupManager.GroupActionListener {
    public final SettingsActivity activity;

    public ResultCallback(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGroupChanged(AppGroup group) {
        // Each call replaces the previous result, so only the last changed group reaches
        // MainActivity.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("data_changed", true).putExtra("result_data", group));
    }

    /**
     * The purchase label is the create-group string, read from the activity's context when the
     * call is made.
     */
    @Override
    public void onDismiss() {
        // Tapping the feature description of the unpurchased dialog starts the purchase.
        activity.startPurchase(DonationBilling.featureSkus.get(9), activity.context.getString(R.string.create_app_group));
    }

    @Override
    public void onGroupNameEntered(String groupName) {
    }

    @Override
    public void onSelectMore() {
    }
}
