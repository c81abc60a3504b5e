/*
 * On a dialog button, reports request code 100 with result code -2 to the activity, then dismisses
 * the dialog.
 */
package ui.listener;

import android.content.DialogInterface;

import base.BaseActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {
	public final BaseActivity activity;
	public CancelClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.onActivityResult(100, -2, null);
		dialog.dismiss();
	}
}
