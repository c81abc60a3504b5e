/*
 * Reacts to group actions for the main activity. Entering a name and selecting more do nothing. A
 * changed group refreshes the app list with all flags false. Dismissal opens settings with entry 9
 * of DonationBilling.featureSkus and the create-app-group string.
 */
package ui.listener;

import app.groups.ui.AppGroupManager;
import app.groups.model.AppGroup;

import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.billing.DonationBilling;
import dev.soldavo.android.melnovel.lite.R;

public class MainActivityPurchaseCallback implements AppGroupManager.GroupActionListener {
	public final MainActivity activity;
	public MainActivityPurchaseCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGroupNameEntered(String groupName) {
		
	}

	@Override
	public void onSelectMore() {
		
	}

	@Override
	public void onGroupChanged(AppGroup updatedGroup) {
		activity.refreshAppList(false, false, false);	
	}

	@Override
	public void onDismiss() {
		activity.openSettings((String) DonationBilling.featureSkus.get(9), activity.context.getString(R.string.create_app_group));
	}
	
}
