/*
 * Checks the app's permission state and asks the user for overlay permission. canGetUsageStats
 * asks AppOpsManager about the app's own usage-stats operation, and canDrawOverlays answers true
 * below Android 10 and asks Settings otherwise. showOverlayPermissionDialog builds and shows a
 * dialog whose Settings button opens the overlay permission screen for this package. The result of
 * that screen comes back to the activity's onActivityResult under the request code the caller
 * supplied.
 */
package app.permission;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import dev.soldavo.android.melnovel.lite.R;

public class PermissionHelper {
	public final Context context;
	/**
	 * Looked up once in the constructor from the context passed in.
	 */
	public final UsageStatsManager usageStatsManager;

	public PermissionHelper(Context context) {
		this.context = context;
		this.usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
	}

	public boolean canDrawOverlays() {
		// The overlay permission is only checked from Android 10 on
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return true;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return Settings.canDrawOverlays(context);
	}

	public boolean canGetUsageStats() {
		try {
			ApplicationInfo info = context.getApplicationInfo();
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			// Checks the app's own uid and package; only MODE_ALLOWED counts, so MODE_DEFAULT or
			// MODE_IGNORED give false.
			int mode = appOps.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS, info.uid, info.packageName);
			return (mode == AppOpsManager.MODE_ALLOWED);
		} catch (Exception e) {
			// Any exception is logged and treated as no access.
			Log.e("appdev_melnovel", "canGetPackageUsageStats failed: " + e);
		}

		return false;
	}

	public AlertDialog showOverlayPermissionDialog(final Activity activity, final int requestCode) {
		// Returns null without showing anything before Android 6 and on low-RAM devices from
		// Android 10 on, so callers must handle a null dialog.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return null;
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (manager.isLowRamDevice()) {
				return null;
			}
		}

		return new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.dialog_request_op_appear_on_top_title))
			.setMessage(activity.getString(R.string.dialog_request_op_appear_on_top_message))
			.setCancelable(true)
			.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(activity.getString(R.string.settings), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The package: URI points the settings screen at this app; a failed launch
						// is ignored, but the dialog is still dismissed.
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
						activity.startActivityForResult(intent, requestCode);
					} catch (Exception ignore) {
					}
					dialog.dismiss();
				}

			}).show();

	}

}
