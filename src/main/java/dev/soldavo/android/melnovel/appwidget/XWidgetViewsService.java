/*
 * Supplies the rows of the widget's profile list. The system calls onGetViewFactory to get a
 * ProfileListFactory for each adapter intent. onDataSetChanged, triggered when the update job
 * notifies the list, loads the saved profiles, the last-applied id and whether the widget is
 * narrow. getCount and getViewAt then read that state to build each row. A row click fills the
 * profile id into the template broadcast set by XWidgetUpdateService.
 */
package dev.soldavo.android.melnovel.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import dev.soldavo.android.melnovel.lite.R;
import ui.listener.StringBuilderErrorLogger;
import app.groups.model.LogRecord;
import profiles.ProfileStore;
import app.melnovel.support.NetworkUtils;
import app.melnovel.support.PreferenceStore;
import app.log.LogTags;

import java.util.ArrayList;

public class XWidgetViewsService extends RemoteViewsService {
	private static final String LOG_TAG = "jdoe_melnovel";
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ProfileListFactory(this, intent);
	}
	
	public static class ProfileListFactory implements RemoteViewsFactory {
		public static final String TAG_PREFIX = LogTags.buildTag(ProfileListFactory.class, new StringBuilder(), ": ");
		
		public final Context context;
		public final AppWidgetManager appWidgetManager;
		public final ProfileStore profileStore;
		public final PreferenceStore settings;
		public ArrayList<LogRecord> items;
		/**
		 * Stays -1 when the factory gets no intent, and becomes INVALID_APPWIDGET_ID when the
		 * intent lacks the extra.
		 */
		public int widgetId = -1;
		public long activeProfileId = -1; // activeProfileId is the id of the profile that was last applied.
		public boolean narrowWidget; // narrow widget: minimum width of at most 220

		public ProfileListFactory(Context context, Intent intent) {
			this.context = context;
			this.appWidgetManager = AppWidgetManager.getInstance(context);
			this.profileStore = new ProfileStore(context);
			this.settings = new PreferenceStore(context);

			if (intent != null) {
				this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			this.narrowWidget = false;

			Log.d(LOG_TAG, TAG_PREFIX + "init widgetId = " + widgetId);
		}
		
		@Override
		public void onCreate() {
			Log.d(LOG_TAG, TAG_PREFIX + "onCreate");
		}
		
		@Override
		public void onDataSetChanged() {
			Log.d(LOG_TAG, TAG_PREFIX + "onDataSetChanged");
			// Run with this app's identity instead of the caller's.
			long identityToken = Binder.clearCallingIdentity();
			try {
				Bundle newOptions = appWidgetManager.getAppWidgetOptions(widgetId);
				// getInt returns 0 when the width key is missing, which counts as narrow, while a
				// null bundle counts as wide. For example, a minimum width of 180 selects the
				// narrow row layout.
				narrowWidget = newOptions != null && newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= 220;
				items = profileStore.getProfiles(true);
				// A non-empty list gets one extra default-constructed record at the end, which
				// getViewAt hides when its title is null. Three profiles thus give a count of
				// four, with row 3 hidden.
				if (items.size() > 0) items.add(new LogRecord());
				activeProfileId = settings.getProfileIdLastApplied();
			} finally {
				// In finally, so the caller's identity is restored even when loading throws.
				Binder.restoreCallingIdentity(identityToken);
			}
		}
		
		@Override
		public void onDestroy() {
			Log.d(LOG_TAG, TAG_PREFIX + "onDestroy");
			if (items != null) {
				items.clear();
				items = null;
			}
		}
		
		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}
		
		@Override
		public RemoteViews getViewAt(int position) {
			try {
				LogRecord item = items.get(position);
				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);

				// Matches the trailing record added in onDataSetChanged; the row stays in the
				// count, but its layout is gone.
				if (position == getCount()-1 && item.title == null) {
					rv.setViewVisibility(R.id.widget_list_item_layout, View.GONE);
				} else {
					rv.setViewVisibility(R.id.widget_list_item_layout, View.VISIBLE);
					// The last-applied profile is drawn in a different color so the active one
					// stands out.
					rv.setTextColor(R.id.widget_list_item_text, (activeProfileId == item.id) ?
						context.getResources().getColor(R.color.list_view_item_1st_line_blocked_text_color_dark) :
						context.getResources().getColor(R.color.widget_list_item_text_color_dark));
					rv.setTextViewText(R.id.widget_list_item_text, item.title);

					// Narrow widgets show the date in the second sub-text view and hide the first;
					// wide widgets do the reverse, with the same date format.
					if (narrowWidget) {
						rv.setViewVisibility(R.id.widget_list_item_sub_1_text, View.GONE);
						rv.setViewVisibility(R.id.widget_list_item_sub_2_text, View.VISIBLE);
						rv.setTextViewText(R.id.widget_list_item_sub_2_text, NetworkUtils.formatDate(item.timestamp, "MMM dd, yyyy"));
					} else {
						rv.setViewVisibility(R.id.widget_list_item_sub_1_text, View.VISIBLE);
						rv.setViewVisibility(R.id.widget_list_item_sub_2_text, View.GONE);
						rv.setTextViewText(R.id.widget_list_item_sub_1_text, NetworkUtils.formatDate(item.timestamp, "MMM dd, yyyy"));
					}

					// Set the click intent so that we can handle item click.
					Bundle extras = new Bundle();
					extras.putLong("extra_profile_id", item.id);
					extras.putString("extra_profile_selected_uids", item.source);
					Intent intent = new Intent();
					intent.putExtras(extras);
					// This fill-in is merged into the template PendingIntent.
					// XWidgetProvider.onReceive reads only extra_profile_id and looks the uids up
					// again itself.
					rv.setOnClickFillInIntent(R.id.widget_list_item_layout, intent);
				}
				return rv;
			} catch (Exception e) {
				StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG_PREFIX, " getViewAt: ", e, LOG_TAG);
			}
			// Reached only when building the row threw, for example when items is null or the
			// position is out of range.
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public RemoteViews getLoadingView() {
			// Null lets the system use its default loading view.
			return null;
		}
	}
}
