package ui.listener;

import android.content.DialogInterface;

import dev.soldavo.android.melnovel.MainActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public CancelClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Passes request 100, result -2 and null data to onActivityResult, then dismisses.
		activity.onActivityResult(100, -2, null);
		dialog.dismiss();
	}
}
