/*
 * Rebuilds the widget's RemoteViews inside a JobService. scheduleUpdate queues at most one job
 * under a fixed id and passes the widget ids in the job extras. onStartJob then builds one view
 * tree per id from PreferenceStore: an on/off icon from the VPN status, plus one of three panels
 * (the profile list, a purchase prompt or a disabled notice). The list rows come from
 * XWidgetViewsService, and a row click is a broadcast back to XWidgetProvider.
 */
package dev.soldavo.android.melnovel.appwidget;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.lite.R;
import ui.listener.ErrorLogger;
import app.melnovel.support.PreferenceStore;

import java.util.List;

public class XWidgetUpdateService extends JobService {
	private static final String LOG_TAG = "jdoe_melnovel";
	
	public static void scheduleUpdate(Context context, int[] appWidgetIds) {
		String TAG = XWidgetUpdateService.class.getSimpleName();
		// All update requests share this one job id, so a call made while a job is already pending
		// is dropped, together with its widget ids.
		int JOB_ID = 2;
		JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler == null) {
			Log.e(LOG_TAG, TAG + ": startService: null");
			return;
		}

		// getPendingJob exists only from API 24, so older releases scan the whole pending list for
		// the same id instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (jobScheduler.getPendingJob(JOB_ID) != null) {
				Log.e(LOG_TAG, TAG + ": startService:job has already been queued");
				return;
			}
		} else {
			List<JobInfo> list = jobScheduler.getAllPendingJobs();
			for(JobInfo info : list) {
				if (info.getId() == JOB_ID) {
					Log.e(LOG_TAG, TAG + ": startService:job has already been queued");
					return;
				}
			}
		}

		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, XWidgetUpdateService.class));
		// A zero override deadline lets the job run as soon as the scheduler can, without waiting
		// for any constraint.
		builder.setOverrideDeadline(0);
		PersistableBundle extras = new PersistableBundle();
		extras.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		builder.setExtras(extras);
		jobScheduler.schedule(builder.build());
		Log.d(LOG_TAG, TAG + ": startService:scheduled");
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		final String TAG = XWidgetUpdateService.class.getSimpleName();
		Log.d(LOG_TAG, TAG + ": onStartJob");
		try {
			PersistableBundle extras = params.getExtras();
			// These are the ids stored by scheduleUpdate; a null or empty array updates nothing.
			int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				final int N = appWidgetIds.length;
				for (int i=0; i<N; i++) {
					int appWidgetId = appWidgetIds[i];
					RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.widget_view);

					PreferenceStore settings = new PreferenceStore(this);
					// VPN status 1 shows the "on" icon
					if (settings.getVpnStatus() == 1) {
						rv.setViewVisibility(R.id.widget_app_icon_on, View.VISIBLE);
						rv.setViewVisibility(R.id.widget_app_icon_off, View.GONE);
					} else {
						rv.setViewVisibility(R.id.widget_app_icon_on, View.GONE);
						rv.setViewVisibility(R.id.widget_app_icon_off, View.VISIBLE);
					}

					boolean profilesWidget = settings.isProfilesWidget();
					boolean purchasedProfilesWidget = settings.isPurchasedProfilesWidget();
					// profilesWidget takes precedence. The list shows whenever it is on. The
					// purchase panel shows only when it is off and not purchased, and the disabled
					// panel when it is off but purchased. Every panel opens buildSettingsIntent.
					if (profilesWidget) {
						rv.setViewVisibility(R.id.widget_list_layout, View.VISIBLE);
						rv.setViewVisibility(R.id.widget_purchase_layout, View.GONE);
						rv.setViewVisibility(R.id.widget_disabled_layout, View.GONE);
						PendingIntent pendingIntent = XWidgetProvider.buildSettingsIntent(this);
						rv.setOnClickPendingIntent(R.id.widget_list_layout, pendingIntent);

						Intent intent = new Intent(this, XWidgetViewsService.class);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						// Putting the intent's own URI in its data makes each widget's adapter
						// intent differ under Intent.filterEquals, which ignores extras, so each
						// widget gets its own view factory.
						intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
						rv.setRemoteAdapter(R.id.widget_list_view, intent);
						rv.setEmptyView(R.id.widget_list_view, R.id.widget_empty_view);

						Intent changeProfileIntent = new Intent(this, XWidgetProvider.class);
						changeProfileIntent.setAction("action_change_profile");
						changeProfileIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						// Template for the list rows: each row's fill-in intent adds
						// extra_profile_id, which produces the action_change_profile broadcast
						// that XWidgetProvider.onReceive handles.
						PendingIntent changeProfilePendingIntent = PendingIntent.getBroadcast(this, XWidgetProvider.REQUEST_CODE, changeProfileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						rv.setPendingIntentTemplate(R.id.widget_list_view, changeProfilePendingIntent);
					} else if (!purchasedProfilesWidget) {
						rv.setViewVisibility(R.id.widget_list_layout, View.GONE);
						rv.setViewVisibility(R.id.widget_purchase_layout, View.VISIBLE);
						rv.setViewVisibility(R.id.widget_disabled_layout, View.GONE);
						PendingIntent pendingIntent = XWidgetProvider.buildSettingsIntent(this);
						rv.setOnClickPendingIntent(R.id.widget_purchase_layout, pendingIntent);
					} else {
						rv.setViewVisibility(R.id.widget_list_layout, View.GONE);
						rv.setViewVisibility(R.id.widget_purchase_layout, View.GONE);
						rv.setViewVisibility(R.id.widget_disabled_layout, View.VISIBLE);
						PendingIntent pendingIntent = XWidgetProvider.buildSettingsIntent(this);
						rv.setOnClickPendingIntent(R.id.widget_disabled_layout, pendingIntent);
					}

					Intent mainIntent = new Intent(this, MainActivity.class);
					PendingIntent mainPendingIntent = PendingIntent.getActivity(this, XWidgetProvider.REQUEST_CODE, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					rv.setOnClickPendingIntent(R.id.widget_title_layout, mainPendingIntent);

					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
					// Triggers the factory's onDataSetChanged, so the rows, the active profile and
					// the width are reloaded on every rebuild.
					if (profilesWidget) {
						appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list_view);
					}
					appWidgetManager.updateAppWidget(appWidgetId, rv);
				}
			}
		} catch (Exception e) {
			ErrorLogger.logError(TAG + ": ", "onStartJob failed: ", e, LOG_TAG);
		}
		// All work is done synchronously above, so the job is already finished and jobFinished
		// need not be called.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning false asks the scheduler not to retry a stopped job.
		return false;
	}
}
