/*
 * Dialog button handler that opens the system usage access settings screen, with the result
 * returned to the activity under the stored request code, and then closes the dialog.
 */
package app.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class UsageAccessClickListener implements DialogInterface.OnClickListener {
	public final int requestCode;
	public final Activity activity;
	
	public UsageAccessClickListener(PermissionHelper permissionHelper, Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A failed launch is ignored, but the dialog is still dismissed.
		try {
			Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception ignore) {
		}
		dialog.dismiss();
	}
}
