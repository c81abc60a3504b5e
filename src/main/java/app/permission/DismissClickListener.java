/*
 * Dialog button handler that only closes the dialog it was clicked in.
 */
package app.permission;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
	public DismissClickListener(PermissionHelper permissionHelper) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
