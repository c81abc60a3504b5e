/*
 * On dialog cancellation, reports request code 100 with result code -2 to the activity.
 */
package ui.listener;

import android.content.DialogInterface;

import base.BaseActivity;

public class CancelListener implements DialogInterface.OnCancelListener {
	public final BaseActivity activity;
	public CancelListener(BaseActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.onActivityResult(100, -2, null);		
	}
}
