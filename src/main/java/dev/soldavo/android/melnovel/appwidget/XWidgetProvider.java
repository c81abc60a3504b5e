/*
 * Drives the home-screen widget from its system callbacks and from profile clicks. Resize and
 * update callbacks hand the widget ids to XWidgetUpdateService.scheduleUpdate, which rebuilds the
 * views in a job. A list-row click arrives as an "action_change_profile" broadcast carrying a
 * profile id. onReceive looks up that profile's uids, applies them, records the profile as last
 * applied and restarts the VPN when needed. requestUpdate lets other code redraw every placed
 * widget.
 */
package dev.soldavo.android.melnovel.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.groups.model.LogRecord;
import melnovel.db.AppDao;
import dev.soldavo.android.melnovel.billing.DonationBilling;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.setting.SettingsActivity;
import dev.soldavo.android.melnovel.vpn.XVpnService;
import ui.listener.ErrorLogger;
import profiles.ProfileDialog;
import profiles.ProfileStore;
import app.melnovel.support.NotificationHelper;
import app.melnovel.support.PreferenceStore;

import java.util.ArrayList;

public class XWidgetProvider extends AppWidgetProvider {
	private static final String LOG_TAG = "jdoe_melnovel";
	private static final String TAG = "XWidgetProvider";
	
	/**
	 * Shared by every PendingIntent the widget builds; they stay distinct because their target
	 * intents differ in component or action.
	 */
	public static final int REQUEST_CODE = 0;
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		Log.d(LOG_TAG, TAG + ": onAppWidgetOptionsChanged");
		try {
			// Only the resized widget is rebuilt, and the rebuild makes its list reread the
			// widget's minimum width.
			XWidgetUpdateService.scheduleUpdate(context, new int[]{appWidgetId});
		} catch (Exception e) {
			ErrorLogger.logError(TAG + ": ", "onAppWidgetOptionsChanged failed: ", e, LOG_TAG);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && "action_change_profile".equals(intent.getAction())) {
			Log.d(LOG_TAG, TAG + ": onReceive: action_change_profile");
			boolean ok = false;
			try {
				// Without the extra the id is -1, which matches no profile unless one has that id,
				// so the failure toast shows.
				long profileId = intent.getLongExtra("extra_profile_id", -1);
				String appUids = findProfileUids(context, profileId);
				AppDao appDao = new AppDao(context);
				NotificationHelper notificationHelper = new NotificationHelper(context);
				// A null uid string means no titled profile had this id; a false result from
				// applyProfile is treated the same way, and the VPN is left untouched.
				if (appUids != null && ProfileDialog.applyProfile(appUids, appDao, notificationHelper)) {
					ok = true;
					PreferenceStore settings = new PreferenceStore(context);
					settings.setProfileIdLastApplied(profileId);
					int status = settings.getVpnStatus();
					// VPN status 1 or 4: start the VPN again with the applied profile
					if (status == 1 || status == 4) {
						// If the restart fails, the profile is still applied and recorded, but the
						// result counts as a failure: the widget is redrawn, an error toast shows
						// and the ongoing notification is replaced.
						if (!XVpnService.requestStartVpn(context, false, false, false, false)) {
							ok = false;
							requestUpdate(context);
							Log.e(LOG_TAG, TAG + ": onReceive: sendStartVpn failed");
							Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn),
								Toast.LENGTH_SHORT).show();
							notificationHelper.cancelOngoingNotification();
							notificationHelper.showOngoingNotificationVerbose(context.getApplicationContext(), appDao, settings, null, -1L);
						}
					} else {
						requestUpdate(context);
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, TAG + ": onReceive: action_change_profile error: " + e);
			}
			// Shown for every action_change_profile broadcast, even after an exception, so the
			// user always sees a result.
			Toast.makeText(context, context.getResources().getString(ok ?
				R.string.applied_the_profile_successfully : R.string.failed_to_apply_the_profile), Toast.LENGTH_SHORT).show();
		}
		// Called for every intent so the standard widget broadcasts still reach onUpdate and the
		// other callbacks.
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(LOG_TAG, TAG + ": onUpdate");
		try {
			XWidgetUpdateService.scheduleUpdate(context, appWidgetIds);
		} catch (Exception e) {
			ErrorLogger.logError(TAG + ": ", "onUpdate failed: ", e, LOG_TAG);
		}
	}

	/**
	 * Linear search over getProfiles(true). Null entries and entries without a title never match.
	 * Returns the matching profile's source field, which onReceive passes to applyProfile as the
	 * uid string.
	 */
	private static String findProfileUids(Context context, long profileId) {
		ArrayList<LogRecord> profiles = new ProfileStore(context).getProfiles(true);
		if (profiles != null) {
			for (LogRecord profile : profiles) {
				if (profile != null && profile.title != null && profile.id == profileId) {
					return profile.source;
				}
			}
		}
		return null;
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Sends ACTION_APPWIDGET_UPDATE with the ids of all this provider's widgets back to this
	 * class. super.onReceive routes it to onUpdate, which schedules the rebuild job. Failures are
	 * only logged.
	 */
	public static void requestUpdate(Context context) {
		try {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, XWidgetProvider.class));
			Intent intent = new Intent(context, XWidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			pendingIntent.send();
		} catch (Exception e) {
			ErrorLogger.logError(TAG + ": ", "requestUpdate failed: ", e, LOG_TAG);
		}
	}
	
	/**
	 * Target of every panel click on the widget; the extras tell SettingsActivity which feature
	 * sku and display name it is opened for.
	 */
	public static PendingIntent buildSettingsIntent(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra("feature_sku", DonationBilling.featureSkus.get(6));
		intent.putExtra("feature_name", context.getString(R.string.profiles_widget));
		return PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
