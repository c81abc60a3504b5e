package ui.listener;

import android.content.DialogInterface;

import dev.soldavo.android.melnovel.MainActivity;

public class CancelListener implements DialogInterface.OnCancelListener {
	public final MainActivity activity;
	public CancelListener(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		// A canceled dialog reports the same -2 result as CancelClickListener.
		activity.onActivityResult(100, -2, null);		
	}
}
