/*
 * On a dialog button, starts the stored intent for a result with request code 100, the code the
 * cancel listeners also report, then dismisses the dialog.
 */
package ui.listener;

import android.content.DialogInterface;
import android.content.Intent;

import base.BaseActivity;

public class StartActivityClickListener implements DialogInterface.OnClickListener {
	public final Intent intent;
	public final BaseActivity activity;
	public StartActivityClickListener(BaseActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivityForResult(intent, 100);
		dialog.dismiss();
	}
}
