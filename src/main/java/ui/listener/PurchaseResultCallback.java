/*
 * When a profile is selected, updates the activity's app list with that record. Records whose
 * title is null are ignored.
 */
package ui.listener;

import dev.soldavo.android.melnovel.MainActivity;
import app.groups.model.LogRecord;
import profiles.ProfileDialog;

public class PurchaseResultCallback implements ProfileDialog.ProfileSelectListener {

	public final MainActivity activity;

	public PurchaseResultCallback(MainActivity activity, boolean refresh) {
		this.activity = activity;
	}

	@Override
	public void onProfileSelected(LogRecord record) {
		if (record.title != null) {
			activity.updateAppList(false, false, false, true, record);
		}
	}

}
