/*
 * Keeps app settings as text in a preference table keyed by a string, read and written through the
 * content provider at ProviderUris.preferenceUri with the key appended to the path. When the
 * provider fails, it falls back to opening the database directly through MelnovelDatabaseHelper.
 * Typed setters turn values into text and pass them to putPreference, and typed getters parse what
 * getPreference returns, substituting a default when the key is missing or the text will not
 * parse. Many toggle setters read the current value first and write only on a change, and a
 * changed VPN status also asks the tile and the widget to refresh.
 */
package app.melnovel.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import dev.soldavo.android.melnovel.appwidget.XWidgetProvider;
import dev.soldavo.android.melnovel.quicksetting.XTileService;

public class PreferenceStore {
	/**
	 * Table and columns used only on the direct database path; the provider path addresses a row
	 * by appending the key to the provider URI instead.
	 */
	private static final String TABLE_PREFERENCE = "preference";
	private static final String KEY_KEY = "_key";
	private static final String KEY_VALUE = "value";

	/**
	 * Renaming any of these strings leaves values already saved under the old string unreachable,
	 * since reads and writes look rows up by this exact text.
	 */
	private static final String KEY_APP_MONITOR_ENABLED = "app_monitor_enabled";
	private static final String KEY_IS_AUTO_BLOCK_NEW_APPS = "is_auto_block_new_apps";
	private static final String KEY_IS_BLOCK_PER_NETWORK_TYPE = "is_block_per_network_type";
	private static final String KEY_IS_BLOCK_SCHEDULER = "is_block_scheduler";
	private static final String KEY_NETWORK_TYPE = "network_type";
	private static final String KEY_INSTALLED_APPS_HASH_CODE = "installed_apps_hash_code";
	private static final String KEY_IS_LIGHT_MODE = "is_light_mode";
	private static final String KEY_OPEN_APP_COUNT = "open_app_count";
	private static final String KEY_OPEN_APP_COUNT_FOR_ADS = "open_app_count_for_ads";
	private static final String KEY_PROFILE_ID_LAST_APPLIED = "profile_id_last_applied";
	private static final String KEY_IS_PROFILES_WIDGET = "is_profiles_widget";
	private static final String KEY_IS_PURCHASED_AUTO_BLOCK_NEW_APPS = "is_purchased_auto_block_new_apps";
	private static final String KEY_IS_PURCHASED_BLOCK_SCHEDULER = "is_purchased_block_scheduler";
	private static final String KEY_IS_PURCHASED_CREATE_GROUP = "is_purchased_create_group";
	private static final String KEY_IS_PURCHASED_PROFILES_WIDGET = "is_purchased_profiles_widget";
	private static final String KEY_IS_PURCHASED_QUICK_SETTINGS = "is_purchased_quick_settings";
	private static final String KEY_IS_PURCHASED_VIEW_BLOCKED_DATA_USAGE = "is_purchased_view_blocked_data_usage";
	private static final String KEY_IS_QUICK_SETTINGS = "is_quick_settings";
	private static final String KEY_RELOAD_APP_LIST = "reload_app_list";
	private static final String KEY_SELECTED_SHOW_OPTION = "selected_show_option";
	private static final String KEY_SHOW_ADS_TIP = "show_ads_tip";
	private static final String KEY_SHOW_ALWAYS_ON_TIP = "show_always_on_tip";
	private static final String KEY_SHOW_DONATE_TIP = "show_donate_tip";
	private static final String KEY_SHOW_GUIDE_TIP = "show_guide_tip";
	private static final String KEY_SHOW_IGNORE_BATTERY_OPTIMIZATION_TIP = "show_ignore_battery_optimization_tip";
	private static final String KEY_SHOW_ON_TOP = "show_on_top";
	private static final String KEY_TIP_CHANGE_LAST_TIME = "tip_change_last_time";
	private static final String KEY_TIP_CHANGE_LAST_TIME_FOR_ADS = "tip_change_last_time_for_ads";
	private static final String KEY_UNBLOCKED_APPS = "unblocked_apps";
	private static final String KEY_IS_VIEW_BLOCKED_DATA_USAGE = "is_view_blocked_data_usage";
	private static final String KEY_VPN_STATUS = "vpn_status";
	private static final String KEY_SHOW_APP_GROUPS = "show_app_groups";
	private static final String KEY_SUSPEND_WHEN_NO_NETWORK = "suspend_when_no_network";

	/**
	 * Projection for the direct database query, so only the value column is read.
	 */
	public static final String[] VALUE_COLUMNS = {KEY_VALUE};
	/**
	 * Used for every content resolver call, for opening the database helper, and for the tile and
	 * widget refresh requests.
	 */
	public Context context;

	public PreferenceStore(Context context) {
		this.context = context;
	}

	public void setAppMonitorEnabled(boolean value) {
		putPreference(KEY_APP_MONITOR_ENABLED, Boolean.toString(value));
	}

	/**
	 * Reads the current value first and writes only when it differs, returning true just when a
	 * write was made; e.g. passing false when nothing is stored reads false and returns false
	 * without writing.
	 */
	public boolean setAutoBlockNewApps(boolean value) {
		if (value != isAutoBlockNewApps()) {
			putPreference(KEY_IS_AUTO_BLOCK_NEW_APPS, Boolean.toString(value));
			return true;
		}
		return false;
    }

    /**
     * A missing key reads as true here, so setBlockPerNetworkType(true) on a fresh store writes
     * nothing and returns false, while false is written and returns true.
     */
    public boolean setBlockPerNetworkType(boolean value) {
		if (value != isBlockPerNetworkType()) {
			putPreference(KEY_IS_BLOCK_PER_NETWORK_TYPE, Boolean.toString(value));
			return true;
		}
		return false;
	}

    /**
     * Same compare-then-write as the other toggles, but the caller is not told whether a write
     * happened.
     */
    public void setBlockScheduler(boolean value) {
		if (value != isBlockScheduler()) {
			putPreference(KEY_IS_BLOCK_SCHEDULER, Boolean.toString(value));
		}
	}

    public void setNetworkType(int value) {
		putPreference(KEY_NETWORK_TYPE, String.valueOf(value));
	}

    /**
     * Stored as decimal text and read back through getInt, so a saved -1 cannot be told apart from
     * a missing value.
     */
    public void setInstalledAppsHashCode(int value) {
		putPreference(KEY_INSTALLED_APPS_HASH_CODE, String.valueOf(value));
	}

    public void setLightMode(boolean value) {
		if (value != isLightMode()) {
			putPreference(KEY_IS_LIGHT_MODE, Boolean.toString(value));
		}
	}

    public void setOpenAppCount(int value) {
		putPreference(KEY_OPEN_APP_COUNT, Integer.toString(value));
	}

    public void setOpenAppCountForAds(int value) {
		putPreference(KEY_OPEN_APP_COUNT_FOR_ADS, Integer.toString(value));
	}

    /**
     * Read back through getLong, where a missing or unparseable value becomes 0.
     */
    public void setProfileIdLastApplied(long value) {
		putPreference(KEY_PROFILE_ID_LAST_APPLIED, Long.toString(value));
	}

    public void setProfilesWidget(boolean value) {
		if (value != isProfilesWidget()) {
			putPreference(KEY_IS_PROFILES_WIDGET, Boolean.toString(value));
		}
	}

    public boolean setPurchasedAutoBlockNewApps(boolean value) {
		if (value != isPurchasedAutoBlockNewApps()) {
			putPreference(KEY_IS_PURCHASED_AUTO_BLOCK_NEW_APPS, Boolean.toString(value));
			return true;
		}
		return false;
	}

    public boolean setPurchasedBlockScheduler(boolean value) {
		if (value != isPurchasedBlockScheduler()) {
			putPreference(KEY_IS_PURCHASED_BLOCK_SCHEDULER, Boolean.toString(value));
			return true;
		}
		return false;
    }

    public boolean setPurchasedCreateGroup(boolean value) {
		if (value != isPurchasedCreateGroup()) {
			putPreference(KEY_IS_PURCHASED_CREATE_GROUP, Boolean.toString(value));
			return true;
		}
		return false;
    }

    public boolean setPurchasedProfilesWidget(boolean value) {
		if (value != isPurchasedProfilesWidget()) {
			putPreference(KEY_IS_PURCHASED_PROFILES_WIDGET, Boolean.toString(value));
			return true;
		}
		return false;
    }

    public boolean setPurchasedQuickSettings(boolean value) {
		if (value != isPurchasedQuickSettings()) {
			putPreference(KEY_IS_PURCHASED_QUICK_SETTINGS, Boolean.toString(value));
			return true;
		}
		return false;
    }

    public boolean setPurchasedViewBlockedDataUsage(boolean value) {
		if (value != isPurchasedViewBlockedDataUsage()) {
			putPreference(KEY_IS_PURCHASED_VIEW_BLOCKED_DATA_USAGE, Boolean.toString(value));
			return true;
		}
		return false;
	}

    public void setQuickSettings(boolean value) {
		if (value != isQuickSettings()) {
			putPreference(KEY_IS_QUICK_SETTINGS, Boolean.toString(value));
		}
	}

    /**
     * Written without comparing first; isReloadAppList treats a missing value as true, so only an
     * explicit false turns it off.
     */
    public void setReloadAppList(boolean value) {
		putPreference(KEY_RELOAD_APP_LIST, Boolean.toString(value));
	}

    /**
     * Any int is stored, but getSelectedShowOption maps 2 back to 0 on read.
     */
    public void setSelectedShowOption(int value) {
		putPreference(KEY_SELECTED_SHOW_OPTION, Integer.toString(value));
	}

	public void setShowAdsTip(boolean value) {
		putPreference(KEY_SHOW_ADS_TIP, Boolean.toString(value));
	}

    public void setShowAlwaysOnTip(boolean value) {
		putPreference(KEY_SHOW_ALWAYS_ON_TIP, Boolean.toString(value));
	}

    public void setShowDonateTip(boolean value) {
		putPreference(KEY_SHOW_DONATE_TIP, Boolean.toString(value));
	}

    public void setShowGuideTip(boolean value) {
		putPreference(KEY_SHOW_GUIDE_TIP, Boolean.toString(value));
	}

    public void setShowIgnoreBatteryOptimizationTip(boolean value) {
		putPreference(KEY_SHOW_IGNORE_BATTERY_OPTIMIZATION_TIP, Boolean.toString(value));
	}

    public int getNetworkType() {
		return getInt(KEY_NETWORK_TYPE);
	}

    public void setShowOnTop(int value) {
		putPreference(KEY_SHOW_ON_TOP, Integer.toString(value));
	}

    public int getInstalledAppsHashCode() {
		return getInt(KEY_INSTALLED_APPS_HASH_CODE);
	}

    public void setTipChangeLastTime(long value) {
		putPreference(KEY_TIP_CHANGE_LAST_TIME, Long.toString(value));
	}

	/**
	 * Integer.parseInt throws NumberFormatException on null as well, so a missing key and
	 * non-numeric text both come back as -1; e.g. "12" gives 12, "abc" gives -1.
	 */
	public int getInt(String key) {
        try {
            return Integer.parseInt(getPreference(key));
        } catch (NumberFormatException ignore) {
            return -1;
        }
    }

    public void setTipChangeLastTimeForAds(long value) {
		putPreference(KEY_TIP_CHANGE_LAST_TIME_FOR_ADS, Long.toString(value));
	}

    /**
     * Works like getInt but with 0 as the default, both for missing keys and for text such as
     * "1.5".
     */
    public final long getLong(String key) {
        try {
            return Long.parseLong(getPreference(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * -1 (missing or unparseable) and 2 both become 0; e.g. stored "1" returns 1, stored "2"
     * returns 0.
     */
    public int getSelectedShowOption() {
        int selected = getInt(KEY_SELECTED_SHOW_OPTION);
        return (selected == -1 || selected == 2) ? 0 : selected;
    }

    public void setUnblockedApps(int value) {
		putPreference(KEY_UNBLOCKED_APPS, String.valueOf(value));
	}

    public long getProfileIdLastApplied() {
        return getLong(KEY_PROFILE_ID_LAST_APPLIED);
    }

    public int getShowOnTop() {
        int value = getInt(KEY_SHOW_ON_TOP);
        return value == -1 ? 0 : value;
    }

    public boolean setViewBlockedDataUsage(boolean value) {
		if (value != isViewBlockedDataUsage()) {
			putPreference(KEY_IS_VIEW_BLOCKED_DATA_USAGE, Boolean.toString(value));
			return true;
		}
		return false;
	}

    /**
     * Compares against getVpnStatus, so with nothing stored the current value counts as 2, and
     * setVpnStatus(2) writes nothing and refreshes nothing.
     */
    public void setVpnStatus(int value) {
		if (value != getVpnStatus()) {
			putPreference(KEY_VPN_STATUS, Integer.toString(value));

			// The quick settings tile refresh is requested only on Nougat or later, while the
			// widget refresh follows every changed status.
			if (NetworkUtils.isSdkAtLeastNougat()) {
				XTileService.requestTileUpdate(context);
			}
			XWidgetProvider.requestUpdate(context);
		}
	}

    /**
     * Any -1 from getInt, whether missing, unparseable or stored as -1, is reported as 2.
     */
    public int getVpnStatus() {
        int value = getInt(KEY_VPN_STATUS);
        return value == -1 ? 2 : value;
    }

    /**
     * An absent or empty value reads as false, and so does any text other than "true" (case
     * ignored).
     */
    public boolean isAppMonitorEnabled() {
        String value = getPreference(KEY_APP_MONITOR_ENABLED);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    public boolean isAutoBlockNewApps() {
        String value = getPreference(KEY_IS_AUTO_BLOCK_NEW_APPS);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    /**
     * Unlike most toggles, an absent or empty value reads as true; a stored "false" or any other
     * text still gives false.
     */
    public boolean isBlockPerNetworkType() {
        String value = getPreference(KEY_IS_BLOCK_PER_NETWORK_TYPE);
        return TextUtils.isEmpty(value) || Boolean.parseBoolean(value);
    }

    public boolean isBlockScheduler() {
        String value = getPreference(KEY_IS_BLOCK_SCHEDULER);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    public boolean isLightMode() {
        String value = getPreference(KEY_IS_LIGHT_MODE);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    public boolean isProfilesWidget() {
        String value = getPreference(KEY_IS_PROFILES_WIDGET);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    public boolean isPurchasedAutoBlockNewApps() {
        String value = getPreference(KEY_IS_PURCHASED_AUTO_BLOCK_NEW_APPS);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    public boolean isPurchasedBlockScheduler() {
        String value = getPreference(KEY_IS_PURCHASED_BLOCK_SCHEDULER);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    public boolean isPurchasedCreateGroup() {
        String value = getPreference(KEY_IS_PURCHASED_CREATE_GROUP);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    public boolean isPurchasedProfilesWidget() {
        String value = getPreference(KEY_IS_PURCHASED_PROFILES_WIDGET);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    public boolean isPurchasedQuickSettings() {
        String value = getPreference(KEY_IS_PURCHASED_QUICK_SETTINGS);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    public boolean isPurchasedViewBlockedDataUsage() {
        String value = getPreference(KEY_IS_PURCHASED_VIEW_BLOCKED_DATA_USAGE);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    public boolean isQuickSettings() {
        String value = getPreference(KEY_IS_QUICK_SETTINGS);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    /**
     * Defaults to true when nothing is stored, as isShowAppGroups does below.
     */
    public boolean isReloadAppList() {
        String value = getPreference(KEY_RELOAD_APP_LIST);
        return TextUtils.isEmpty(value) || Boolean.parseBoolean(value);
    }

    public boolean isShowAppGroups() {
        String value = getPreference(KEY_SHOW_APP_GROUPS);
        return TextUtils.isEmpty(value) || Boolean.parseBoolean(value);
    }

    public boolean isSuspendWhenNoNetwork() {
        String value = getPreference(KEY_SUSPEND_WHEN_NO_NETWORK);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    public boolean isViewBlockedDataUsage() {
        String value = getPreference(KEY_IS_VIEW_BLOCKED_DATA_USAGE);
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

	/**
	 * First tries an update through the provider. If no row changed, it inserts with the key
	 * added. The direct database write runs only when the update changed nothing and the insert
	 * returned null, or when either call threw.
	 */
	public final void putPreference(String key, String value) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_VALUE, value);

		// Starts at -1 so that an update that throws still counts as "no row changed" in the
		// fallback check.
		int result = -1;
		Uri contentUri = ProviderUris.preferenceUri;
		// Starts as the provider URI, so the direct database write below only runs when the insert returned null or a call threw
		Uri uri = contentUri;
		try {
			// The update is addressed by the key in the URI path with no selection; a count of
			// zero or less means no row for that key yet.
			result = context.getContentResolver().update(Uri.withAppendedPath(contentUri, key), contentValues, null, null);
			if (result <= 0) {
				// The key column is added only for the insert, since the update finds its row
				// through the URI.
				contentValues.put(KEY_KEY, key);
				uri = context.getContentResolver().insert(Uri.withAppendedPath(contentUri, key), contentValues);
			}
		} catch (Exception ignore) {
			// A failure in either provider call forces the direct write below.
			uri = null;
		}

		// E.g. the update throws, so result is -1 and uri is null, and the direct write runs; if
		// the update returns 0 and the insert returns a URI, it does not.
		if (result <= 0 && uri == null) {
			// A helper is created per call and closed afterwards, so no database handle is kept
			// between writes.
			SQLiteOpenHelper databaseHelper = new MelnovelDatabaseHelper(context);
			String whereClause = KEY_KEY + " = ?";
			String[] whereArgs = {key};
			ContentValues cv = new ContentValues();
			cv.put(KEY_KEY, key);
			cv.put(KEY_VALUE, value);

			try (SQLiteDatabase db = databaseHelper.getWritableDatabase()) {
				// Updating first changes an existing row in place; the insert runs only when no
				// row matched the key.
				result = db.update(TABLE_PREFERENCE, cv, whereClause, whereArgs);
				if (result <= 0) {
					db.insert(TABLE_PREFERENCE, null, cv);
				}
			} catch (Exception ignore) {
			}
			// The helper is closed after try-with-resources has closed the database; errors in the
			// write are swallowed, so the setter gives no sign of failure.
			databaseHelper.close();
		}
	}

	/**
	 * Returns the stored text or null; a null reaches the typed getters, which turn it into their
	 * defaults.
	 */
	public final String getPreference(String key) {
		String value = null;

		try {
			Uri contentUri = ProviderUris.preferenceUri;
			// A null cursor or an empty result leaves value null without trying the database; only
			// an exception from the provider leads to the fallback.
			try (Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(contentUri, key), null, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					value = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
				}
			}
		} catch (Exception ignore) {
			// Read the database directly when the provider can't be queried
			SQLiteOpenHelper databaseHelper = new MelnovelDatabaseHelper(context);
			String selection = KEY_KEY + " = ?";
			String[] selectionArgs = {key};

			// Read access is enough here; errors are swallowed, so a failed fallback returns null
			// just as a missing key does.
			try (SQLiteDatabase db = databaseHelper.getReadableDatabase()) {
				try (Cursor cursor = db.query(TABLE_PREFERENCE, VALUE_COLUMNS, selection, selectionArgs, null, null, null)) {
					if (cursor != null && cursor.moveToFirst()) {
						int valueIndex = cursor.getColumnIndex(KEY_VALUE);
						value = cursor.getString(valueIndex);
					}
				}
			} catch (Exception ex) {
			}
			databaseHelper.close();
		}

		return value;
	}
}
