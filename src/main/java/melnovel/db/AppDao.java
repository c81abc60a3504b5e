/*
 * Reads and writes per-app network rule rows through the ContentResolver at one provider URI,
 * ProviderUris.appsUri, selecting rows by package name plus user id or by uid. Each row holds an
 * app's group id, identity fields, system and launchable flags, three rule flags (use_vpn,
 * blocked_wifi, blocked_mobile), a last-selected time and a warning flag. The writers update
 * matching rows, and several uid setters insert a new row when nothing matched. When asked to
 * notify, they post notifyChange on a URI whose path encodes the operation and its counts, so
 * observers can tell what changed. The readers turn cursor rows into AppEntry objects, package
 * lists, counts, a joined string or a single flag, and they log failures and return a default. A
 * userId of -1 becomes "user_id != 0" in every package-and-user query, so it matches any user
 * except user 0.
 */
package melnovel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ui.listener.StringBuilderErrorLogger;

import app.groups.model.AppEntry;
import app.groups.model.ListItem;

import app.melnovel.support.ProviderUris;

import app.log.LogTags;

import java.util.ArrayList;
import java.util.List;

public class AppDao {
    /**
     * Prefix put before every log message of this class, built once by LogTags.buildTag from this
     * class and a ":" separator.
     */
    public static final String logPrefix = LogTags.buildTag(AppDao.class, new StringBuilder(), ":");
    /**
     * Supplies the ContentResolver for every query, insert, update, delete and notifyChange below.
     */
    public final Context context;

    public AppDao(Context context) {
        this.context = context;
    }

    /**
     * Inserts one row unless containsApp already finds a row with the same packageName and userId,
     * the "package" and "user_id" columns. Returns false both for a duplicate and for a failed
     * insert.
     */
    public boolean addApp(boolean notify, AppEntry appEntry) {
        // Each AppEntry field maps to a fixed column here. getAppByPackageName and
        // getRecentApps read the same mapping back, so any column change must be made in all
        // three places.
        if (!containsApp(appEntry.packageName, appEntry.userId)) {
            ContentValues values = new ContentValues();
            values.put("app_group_id", appEntry.appGroupId);
            values.put("app_id", appEntry.id);
            values.put("uid", appEntry.uid);
            values.put("name", appEntry.getLabel());
            values.put("package", appEntry.packageName);
            values.put("summary", appEntry.summary);
            // Booleans are stored as 1 or 0, and every reader treats only a stored 1 as true.
            values.put("is_system", appEntry.isSystem ? 1 : 0);
            values.put("is_launchable", appEntry.isLaunchable ? 1 : 0);
            values.put("use_vpn", appEntry.useVpn ? 1 : 0);
            values.put("blocked_wifi", appEntry.blockedWifi ? 1 : 0);
            values.put("blocked_mobile", appEntry.blockedMobile ? 1 : 0);
            values.put("user_id", appEntry.userId);
            // getRecentApps and getRecentAppCount count a row as recent only when this value is
            // above 0.
            values.put("selected_last_time", appEntry.selectedLastTime);
            values.put("is_showing_warning", appEntry.isShowingWarning ? 1 : 0);

            // Makes at most two insert attempts. A null URI or a thrown exception is logged and
            // the insert is tried once more, with no delay. After a second failure the loop ends
            // and the method returns false.
            for (int i = 0; i < 2; i++) {
                Uri uri = null;
                try {
                    uri = context.getContentResolver().insert(ProviderUris.appsUri, values);
                    if (uri != null) {
                        // Notifies on the row URI the provider returned, not on a summary URI as
                        // the bulk methods do.
                        if (notify) context.getContentResolver().notifyChange(uri, null);
                        return true;
                    } else {
                        Log.e("example_melnovel", logPrefix + "addApp: ret uri is null: " + appEntry.toString());
                    }
                } catch (Exception e) {
                    Log.e("example_melnovel", logPrefix + "addApp: exception: " + appEntry.toString() + ", exception: " + e);
                }
            }
        } else {
            Log.d("example_melnovel", logPrefix + "addApp: already added " + appEntry.packageName);
        }
        return false;
    }

    /**
     * Inserts each non-null entry that is not stored yet, passing notify=false, and then posts at
     * most one change for the whole batch. The URI carries the inserted count and the list size.
     * For example, 5 entries with one null, one already stored and three inserted give appsUri +
     * "/insert/3.5". Each entry is looked up twice, once here and once inside addApp.
     */
    public void addApps(boolean notify, ArrayList<AppEntry> appEntryArrayList) {
        if (appEntryArrayList.size() > 0) {
            int cnt = 0;
            for (AppEntry appEntry : appEntryArrayList) {
                if (appEntry != null) {
                    if (!containsApp(appEntry.packageName, appEntry.userId)) {
                        if (addApp(false, appEntry))
                            cnt += 1;
                    }
                }
            }
            // No notification when nothing was inserted, even if notify is true. An empty list
            // does nothing at all.
            if (notify && (cnt > 0)) {
                Uri uri = Uri.parse(ProviderUris.appsUri.toString() + "/insert/" + cnt + "." + appEntryArrayList.size());
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }

    /**
     * True when at least one row matches the package and user. A userId of -1 produces "package=?
     * and user_id!=?" with args {packageName, "0"}, so it matches a row for any user except user
     * 0. Any other userId is an exact match. A failed query is logged and reported as false, which
     * makes addApp go ahead with its insert.
     */
    public boolean containsApp(String packageName, int userId) {
        Uri uri = ProviderUris.appsUri;
        try (Cursor cursor = context.getContentResolver().query(uri, null, "package=? and "
                        + "user_id" + ((userId == -1) ? "!=?" : "=?"),
                new String[]{packageName, String.valueOf((userId == -1 ? 0 : userId))}, null)) {
            // A null cursor from the provider counts as not found.
            if ((null != cursor) && cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "contains: ", e, "example_melnovel");
        }
        return false;
    }

    /**
     * Uses the same selection as containsApp and builds an AppEntry from the first matching row.
     * When several rows match, which can happen with userId -1, the first row in provider order
     * wins. Returns null when nothing matches or when reading fails.
     */
    public AppEntry getAppByPackageName(String packageName, int userId) {
        Uri uri = ProviderUris.appsUri;
        try (Cursor cursor = context.getContentResolver().query(uri, null, "package=? and "
                        + "user_id" + ((userId == -1) ? "!=?" : "=?"),
                new String[]{packageName, String.valueOf((userId == -1 ? 0 : userId))}, null)) {
            if ((null != cursor) && cursor.moveToFirst()) {
                AppEntry appEntry = new AppEntry(
                        cursor.getLong(cursor.getColumnIndex("app_id")),
                        cursor.getInt(cursor.getColumnIndex("uid")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("package")),
                        cursor.getString(cursor.getColumnIndex("summary")),
                        cursor.getInt(cursor.getColumnIndex("is_system")) == 1,
                        cursor.getInt(cursor.getColumnIndex("is_launchable")) == 1
                );
                // Columns the AppEntry constructor does not take are copied one by one after
                // construction, using the same column names addApp writes.
                appEntry.appGroupId = cursor.getLong(cursor.getColumnIndex("app_group_id"));
                appEntry.useVpn = cursor.getInt(cursor.getColumnIndex("use_vpn")) == 1;
                appEntry.blockedWifi = cursor.getInt(cursor.getColumnIndex("blocked_wifi")) == 1;
                appEntry.blockedMobile = cursor.getInt(cursor.getColumnIndex("blocked_mobile")) == 1;
                appEntry.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                appEntry.selectedLastTime = cursor.getLong(cursor.getColumnIndex("selected_last_time"));
                appEntry.isShowingWarning = cursor.getInt(cursor.getColumnIndex("is_showing_warning")) == 1;
                return appEntry;
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "getAppByPackageName: ", e, "example_melnovel");
        }
        return null;
    }

    /**
     * Counts rows with selected_last_time above 0, the same filter getRecentApps uses but without
     * its limit. Returns 0 for a null cursor or a failure, so 0 does not tell an empty table from
     * an error.
     */
    public int getRecentAppCount() {
        Uri uri = ProviderUris.appsUri;
        final String SELECTED_LAST_TIME_GREATER_THAN_0 = "selected_last_time>0";
        try (Cursor cursor = context.getContentResolver().query(uri, null, SELECTED_LAST_TIME_GREATER_THAN_0, null, null)) {
            if ((null != cursor)) {
                return cursor.getCount();
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "countRecentApps: ", e, "example_melnovel");
        }

        return 0;
    }

    /**
     * Returns recent rows newest first, each wrapped as a ListItem whose second argument is null.
     * A limit of 0 or less means no limit. Otherwise reading stops once the list holds limit
     * items. For example, rows with times 9, 7, 5 and 2 and limit 3 give the entries for 9, 7 and
     * 5, while limit 0 gives all four.
     */
    public ArrayList<ListItem> getRecentApps(int limit) {
        final Uri uri = ProviderUris.appsUri;
        ArrayList<ListItem> appEntries = new ArrayList<>();
        final String SELECTED_LAST_TIME_GREATER_THAN_0 = "selected_last_time>0";
        final String LATEST_FIRST = "selected_last_time DESC";
        try (Cursor cursor = context.getContentResolver().query(uri, null, SELECTED_LAST_TIME_GREATER_THAN_0, null, LATEST_FIRST)) {
            if ((null != cursor) && cursor.moveToFirst()) {
                do {
                    // A row that fails to convert is skipped silently and does not count toward
                    // the limit.
                    try {
                        AppEntry appEntry = new AppEntry(
                                cursor.getLong(cursor.getColumnIndex("app_id")),
                                cursor.getInt(cursor.getColumnIndex("uid")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("package")),
                                cursor.getString(cursor.getColumnIndex("summary")),
                                cursor.getInt(cursor.getColumnIndex("is_system")) == 1,
                                cursor.getInt(cursor.getColumnIndex("is_launchable")) == 1
                        );
                        appEntry.appGroupId = cursor.getLong(cursor.getColumnIndex("app_group_id"));
                        appEntry.useVpn = cursor.getInt(cursor.getColumnIndex("use_vpn")) == 1;
                        appEntry.blockedWifi = cursor.getInt(cursor.getColumnIndex("blocked_wifi")) == 1;
                        appEntry.blockedMobile = cursor.getInt(cursor.getColumnIndex("blocked_mobile")) == 1;
                        appEntry.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                        appEntry.selectedLastTime = cursor.getLong(cursor.getColumnIndex("selected_last_time"));
                        appEntry.isShowingWarning = cursor.getInt(cursor.getColumnIndex("is_showing_warning")) == 1;
                        appEntries.add(new ListItem(appEntry, null));
                    } catch (Exception ignored) {
                    }
                } while ((limit <= 0 || (appEntries.size() < limit)) && cursor.moveToNext());
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "searchRecentApps: ", e, "example_melnovel");
        }

        return appEntries;
    }

    /**
     * Total row count across all users. Returns 0 for a null cursor or a failure.
     */
    public int getAppCount() {
        Uri uri = ProviderUris.appsUri;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if ((null != cursor)) {
                return cursor.getCount();
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "getCount: ", e, "example_melnovel");
        }

        return 0;
    }

    /**
     * Number of rows with this uid. This can exceed one, because rows are inserted per package and
     * user, not per uid.
     */
    public int countAppsByUid(int uid) {
        Uri uri = ProviderUris.appsUri;
        try (Cursor cursor = context.getContentResolver().query(uri, null, "uid=?", new String[]{String.valueOf(uid)}, null)) {
            if ((null != cursor)) {
                return cursor.getCount();
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "getCountForUid: ", e, "example_melnovel");
        }

        return 0;
    }

    /**
     * connectivityType chooses the column: 1 reads blocked_wifi, 2 reads blocked_mobile, and any
     * other value reads use_vpn. Only the first row with this uid is read. The result is true only
     * when that column holds 1, and false when no row exists, the cursor is null or reading fails.
     */
    public boolean isUseVpn(int uid, int connectivityType) {
        Uri uri = ProviderUris.appsUri;
        try {
            String typeName = (connectivityType == 1 ? "blocked_wifi"
                    : (connectivityType == 2) ? "blocked_mobile" : "use_vpn");
            try (Cursor cursor = context.getContentResolver().query(uri, null, "uid=?", new String[]{Integer.toString(uid)}, null)) {
                if ((null != cursor) && cursor.moveToFirst()) {
                    return (cursor.getInt(cursor.getColumnIndex(typeName)) == 1);
                }
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "isUseVpn: ", e, "example_melnovel");
        }

        return false;
    }

    /**
     * Chooses the column as isUseVpn does, but selects rows by package and user as containsApp
     * does. Unlike isUseVpn, it returns true when no row matches or on a failure, so only a stored
     * value other than 1 gives false. For example, an unknown package with type 2 gives true, and
     * a stored blocked_mobile of 0 gives false.
     */
    public boolean isUseVpnByPackage(String packageName, int userId, int connectivityType) {
        Uri uri = ProviderUris.appsUri;
        try {
            String typeName = (connectivityType == 1 ? "blocked_wifi"
                    : (connectivityType == 2) ? "blocked_mobile" : "use_vpn");
            try (Cursor cursor = context.getContentResolver().query(uri, null,
                    "package=? and " + "user_id" + ((userId == -1) ? "!=?" : "=?"),
                    new String[]{packageName, String.valueOf((userId == -1 ? 0 : userId))}, null)) {
                if ((null != cursor) && cursor.moveToFirst()) {
                    return (cursor.getInt(cursor.getColumnIndex(typeName)) == 1);
                }
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "isUseVpn2: ", e, "example_melnovel");
        }

        return true;
    }

    /**
     * Sets all three rule columns to the same value on every row with this uid. If no row matched,
     * it inserts a row built from those same three values. Returns true after an update that
     * changed rows or an insert that succeeded. Returns false when the insert yields null or
     * anything throws, and such exceptions are dropped without logging.
     */
    public boolean setBlockedForUid(boolean notify, int uid, boolean isBlocked) {
        ContentValues values = new ContentValues();
        values.put("use_vpn", isBlocked ? 1 : 0);
        values.put("blocked_wifi", isBlocked ? 1 : 0);
        values.put("blocked_mobile", isBlocked ? 1 : 0);

        String[] whereArgs = new String[]{Integer.toString(uid)};
        try {
            int updatedCount = context.getContentResolver().update(ProviderUris.appsUri, values, "uid=?", whereArgs);
            if (updatedCount > 0) {
                if (notify) {
                    // For example, uid 10123 with two rows updated to blocked gives appsUri +
                    // "/update/uid=10123.count=2.use_vpn=true".
                    Uri uri = Uri.parse(ProviderUris.appsUri.toString() + "/update/uid=" + uid + ".count=" + updatedCount + ".use_vpn=" + isBlocked);
                    context.getContentResolver().notifyChange(uri, null);
                }

                return true;
            } else {
                // The fallback insert notifies on the returned row URI instead of a summary URI.
                Uri uri = context.getContentResolver().insert(ProviderUris.appsUri, values);
                if (uri != null) {
                    if (notify) context.getContentResolver().notifyChange(uri, null);
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Moves every row of the given group id to the new group id.
     */
    public int updateAppGroupId(boolean notify, long oldGroupId, long newGroupId) {
        // Returns the number of rows moved, or 0 when none matched or the update threw. The change
        // is posted only for a count above 0. For example, group 4 with three rows gives appsUri +
        // "/update/gid=4.count=3".
        ContentValues values = new ContentValues();
        values.put("app_group_id", newGroupId);
        String[] whereArgs = new String[]{String.valueOf(oldGroupId)};
        try {
            int updatedCount = context.getContentResolver().update(ProviderUris.appsUri, values, "app_group_id=?", whereArgs);
            if (notify && (updatedCount > 0)) {
                Uri uri = Uri.parse(ProviderUris.appsUri.toString() + "/update/gid=" + oldGroupId + ".count=" + updatedCount);
                context.getContentResolver().notifyChange(uri, null);
            }
            return updatedCount;
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * update if uid was existed, then replace with row_id.
     */
    public int updateGroupForUid(boolean notify, int uid, long rowId) {
        ContentValues values = new ContentValues();
        values.put("app_group_id", rowId);
        // The argument order, uid then rowId, follows the order of the two placeholders in the
        // selection.
        String[] whereArgs = new String[]{String.valueOf(uid), String.valueOf(rowId)};
        try {
            int updatedCount = context.getContentResolver().update(ProviderUris.appsUri, values, "uid=? and " + "app_group_id" + "!=?", whereArgs);
            if (notify && (updatedCount > 0)) {
                Uri uri = Uri.parse(ProviderUris.appsUri.toString() + "/update/uid=" + uid + ".count=" + updatedCount + ".app_group_id=" + rowId);
                context.getContentResolver().notifyChange(uri, null);
            }
            return updatedCount;
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Updates use_vpn and blocked_mobile on the uid's rows and leaves blocked_wifi as it is. If no
     * row matched, it inserts a row holding only those two values. It returns nothing and drops
     * exceptions, so the caller cannot tell whether anything was written.
     */
    public void setVpnAndMobileBlocked(boolean notify, int uid, boolean blockedMobile, boolean enableVpn) {
        ContentValues values = new ContentValues();
        values.put("use_vpn", enableVpn ? 1 : 0);
        values.put("blocked_mobile", blockedMobile ? 1 : 0);

        String[] whereArgs = new String[]{Integer.toString(uid)};
        try {
            int updatedCount = context.getContentResolver().update(ProviderUris.appsUri, values, "uid=?", whereArgs);
            if (updatedCount <= 0) {
                Uri uri = context.getContentResolver().insert(ProviderUris.appsUri, values);
                if (notify && uri != null)
                    context.getContentResolver().notifyChange(uri, null);
            } else {
                if (notify) {
                    // The change URI records the blocked_mobile value only, not enableVpn.
                    Uri uri = Uri.parse(ProviderUris.appsUri.toString() + "/update/uid=" + uid + ".count=" + updatedCount + ".blocked_mobile=" + blockedMobile);
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Works like the other uid setters, but every value, uid included, arrives as a String and is
     * stored as given. Readers such as isUseVpn treat a column as set only when it reads back as
     * the integer 1, so the strings should read as 0 or 1.
     */
    public void setRulesForUid(boolean notify, String uid, String enableVpn, String blockedWifi, String blockedMobile) {
        ContentValues values = new ContentValues();
        values.put("use_vpn", enableVpn);
        values.put("blocked_wifi", blockedWifi);
        values.put("blocked_mobile", blockedMobile);

        String[] whereArgs = new String[]{uid};
        try {
            int updatedCount = context.getContentResolver().update(ProviderUris.appsUri, values, "uid=?", whereArgs);
            if (updatedCount <= 0) {
                Uri uri = context.getContentResolver().insert(ProviderUris.appsUri, values);
                if (notify && uri != null)
                    context.getContentResolver().notifyChange(uri, null);
            } else {
                if (notify) {
                    // The enableVpn text is placed into the URI exactly as passed.
                    Uri uri = Uri.parse(ProviderUris.appsUri.toString() + "/update/uid=" + uid + ".count=" + updatedCount + ".use_vpn=" + enableVpn);
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Mirrors setVpnAndMobileBlocked for Wi-Fi: it updates use_vpn and blocked_wifi, leaves
     * blocked_mobile unchanged and inserts a two-column row when no uid row matched.
     */
    public void setVpnAndWifiBlocked(boolean notify, int uid, boolean blockedWifi, boolean enableVpn) {
        ContentValues values = new ContentValues();
        values.put("use_vpn", enableVpn ? 1 : 0);
        values.put("blocked_wifi", blockedWifi ? 1 : 0);

        String[] whereArgs = new String[]{Integer.toString(uid)};
        try {
            int updatedCount = context.getContentResolver().update(ProviderUris.appsUri, values, "uid=?", whereArgs);
            if (updatedCount <= 0) {
                Uri uri = context.getContentResolver().insert(ProviderUris.appsUri, values);
                if (notify && uri != null)
                    context.getContentResolver().notifyChange(uri, null);
            } else {
                if (notify) {
                    Uri uri = Uri.parse(ProviderUris.appsUri.toString() + "/update/uid=" + uid + ".count=" + updatedCount + ".blocked_wifi=" + blockedWifi);
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Matches by package only, so the rows for that package under every user id change. There is
     * no notification and no insert, and errors are ignored.
     */
    public void setLaunchable(String packageName, boolean launchable) {
        ContentValues values = new ContentValues();
        values.put("is_launchable", launchable ? 1 : 0);

        String[] whereArgs = new String[]{packageName};
        try {
            context.getContentResolver().update(ProviderUris.appsUri, values,
                    "package=?", whereArgs);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the summary on every row with this uid, or inserts a row holding only the summary
     * when none matched. Errors are ignored.
     */
    public void setSummaryForUid(boolean notify, int uid, String summary) {
        ContentValues values = new ContentValues();
        values.put("summary", summary);

        try {
            String[] whereArgs = new String[]{Integer.toString(uid)};

            int updatedCount = context.getContentResolver().update(ProviderUris.appsUri, values, "uid=?", whereArgs);
            if (updatedCount <= 0) {
                Uri uri = context.getContentResolver().insert(ProviderUris.appsUri, values);
                if (notify && uri != null)
                    context.getContentResolver().notifyChange(uri, null);
            } else {
                if (notify) {
                    // The summary text is joined into the URI path exactly as given.
                    Uri uri = Uri.parse(ProviderUris.appsUri.toString() + "/update/uid=" + uid + ".count=" + updatedCount + ".summary=" + summary);
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stamps every row of the package across all users. A value above 0 puts those rows into
     * getRecentApps, ordered by this value, and 0 or below takes them out. No change notification
     * is posted.
     */
    public void setSelectedLastTime(String packageName, long lastUpdate) {
        ContentValues values = new ContentValues();
        values.put("selected_last_time", lastUpdate);
        try {
            context.getContentResolver().update(ProviderUris.appsUri, values, "package=?", new String[]{packageName});
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes every row. Unlike the other methods, it does not catch exceptions from the delete,
     * so they reach the caller. The change URI is appsUri + "/delete/all.<count>" and is posted
     * only when at least one row was removed.
     */
    public void deleteAllApps(boolean notify) {
        int deletedCount = context.getContentResolver().delete(ProviderUris.appsUri, null, null);
        if (notify && (deletedCount > 0)) {
            Uri uri = Uri.parse(ProviderUris.appsUri.toString() + "/delete/all." + deletedCount);
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Lists the package of each row whose chosen rule column is 0 for the given user. Column
     * choice and the -1 user rule are the same as in isUseVpn and containsApp. With userId -1 the
     * same package can appear once for each other user.
     */
    public List<String> getPackagesNotUseVpn(int userId, int connectivityType) {
        Uri uri = ProviderUris.appsUri;
        List<String> names = new ArrayList<>();
        try {
            String typeName = (connectivityType == 1 ? "blocked_wifi"
                    : (connectivityType == 2) ? "blocked_mobile" : "use_vpn");
            // Only the user id is bound as an argument. The column name comes from three fixed
            // strings, never from caller text.
            try (Cursor cursor = context.getContentResolver().query(uri, null, typeName + "==0 and " + "user_id" + ((userId == -1) ? "!=?" : "=?"), new String[]{String.valueOf((userId == -1 ? 0 : userId))}, null)) {
                if ((null != cursor) && cursor.moveToFirst()) {
                    do {
                        try {
                            names.add(cursor.getString(cursor.getColumnIndex("package")));
                        } catch (Exception ignored) {
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "getPackagesNotUseVpn: ", e, "example_melnovel");
        }

        return names;
    }

    /**
     * The counterpart of getPackagesNotUseVpn for a stored 1. A value that is neither 0 nor 1
     * appears in neither list.
     */
    public List<String> getPackagesUseVpn(int userId, int connectivityType) {
        Uri uri = ProviderUris.appsUri;
        List<String> names = new ArrayList<>();
        try {
            String typeName = (connectivityType == 1 ? "blocked_wifi"
                    : (connectivityType == 2) ? "blocked_mobile" : "use_vpn");
            try (Cursor cursor = context.getContentResolver().query(uri, null, typeName + "=1 and " + "user_id" + ((userId == -1) ? "!=?" : "=?"), new String[]{String.valueOf((userId == -1 ? 0 : userId))}, null)) {
                if ((null != cursor) && cursor.moveToFirst()) {
                    do {
                        try {
                            names.add(cursor.getString(cursor.getColumnIndex("package")));
                        } catch (Exception ignored) {
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "getPackagesUseVpn: ", e, "example_melnovel");
        }

        return names;
    }

    /**
     * Lists the packages for the user whose chosen rule column is 1 and which are also launchable
     * and flagged as showing a warning. Two fixed package names are excluded as quoted literals
     * written into the selection.
     */
    public ArrayList<String> getPackagesShowingWarning(int userId, int connectivityType) {
        ArrayList<String> packages = new ArrayList<>();
        String typeName = (connectivityType == 1 ? "blocked_wifi"
                : (connectivityType == 2) ? "blocked_mobile" : "use_vpn");

        String selection = "user_id" + ((userId == -1) ? "!=?" : "=?") + " and "
                + typeName + "=1 and "
                + "is_launchable" + "=1 and "
                + "is_showing_warning" + "=1 and "
                + "package" + "!='" + "dev.example.android.applocker" + "' and "
                + "package" + "!='com.android.settings" + "'";
        // The user id is the only "?" in the selection, so this single argument fills it.
        String[] selectionArgs = new String[]{String.valueOf((userId == -1 ? 0 : userId))};
        try (Cursor cur = context.getContentResolver().query(ProviderUris.appsUri, null, selection, selectionArgs, null)) {
            if ((null != cur) && cur.moveToFirst()) {
                do {
                    try {
                        packages.add(cur.getString(cur.getColumnIndex("package")));
                    } catch (Exception ignored) {
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "getPackagesShowingWarning: ", e, "example_melnovel");
        }
        return packages;
    }

    /**
     * Reads the first row for the package under any user. Returns true when no row exists or on a
     * failure, so an unknown package counts as launchable.
     */
    public boolean isLaunchable(String packageName) {
        Uri uri = ProviderUris.appsUri;
        try {
            try (Cursor cursor = context.getContentResolver().query(uri, null, "package=?", new String[]{packageName}, null)) {
                if ((null != cursor) && cursor.moveToFirst()) {
                    return (cursor.getInt(cursor.getColumnIndex("is_launchable")) == 1);
                }
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "isLaunchable: ", e, "example_melnovel");
        }

        return true;
    }

    /**
     * Rows with use_vpn set, as "uid:use_vpn:blocked_wifi:blocked_mobile" entries joined by
     * commas, the form ProfileDialog.applyProfile splits. Empty when none or on error.
     */
    public String getUidsUseVpn() {
        StringBuilder sb = new StringBuilder();
        try (Cursor cursor = context.getContentResolver().query(ProviderUris.appsUri, null, "use_vpn=?", new String[]{"1"}, null)) {
            if ((null != cursor) && cursor.moveToFirst()) {
                do {
                    // A comma goes only between entries, so the string never starts or ends with
                    // one.
                    if (sb.length() > 0) sb.append(",");
                    // For example, a row with uid 10050, use_vpn 1, blocked_wifi 0 and
                    // blocked_mobile 1 adds "10050:1:0:1". Two rows give
                    // "10050:1:0:1,10051:1:1:1".
                    sb.append(cursor.getInt(cursor.getColumnIndex("uid"))).append(":")
                            .append(cursor.getInt(cursor.getColumnIndex("use_vpn"))).append(":")
                            .append(cursor.getInt(cursor.getColumnIndex("blocked_wifi"))).append(":")
                            .append(cursor.getInt(cursor.getColumnIndex("blocked_mobile")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "getUidsUseVpn: ", e, "example_melnovel");
        }
        return sb.toString();
    }

    /**
     * Sets all three rule columns to the target value on rows where at least one of them still
     * differs from it. Rows already fully at the target are not touched, so the returned count
     * covers only rows that changed. Returns 0 after a logged failure.
     */
    public int setUseVpnForAll(boolean notify, boolean enableVpn) {
        ContentValues values = new ContentValues();
        values.put("use_vpn", (enableVpn ? 1 : 0));
        values.put("blocked_wifi", (enableVpn ? 1 : 0));
        values.put("blocked_mobile", (enableVpn ? 1 : 0));

        String selection = "";
        selection += "use_vpn" + "=? or ";
        selection += "blocked_wifi" + "=? or ";
        selection += "blocked_mobile" + "=?";

        final String VPN_00 = "0", VPN_01 = "1";

        // For enableVpn true the args are {"0","0","0"}, which selects rows with any column at 0
        // and sets them all to 1. For false they are {"1","1","1"}, which selects rows with any
        // column at 1 and sets them all to 0.
        String[] whereArgs = new String[]{
                (enableVpn ? VPN_00 : VPN_01),
                (enableVpn ? VPN_00 : VPN_01),
                (!enableVpn ? VPN_01 : VPN_00)
        };

        try {
            int updatedCount = context.getContentResolver().update(ProviderUris.appsUri, values, selection, whereArgs);
            if (notify && updatedCount > 0) {
                Uri uri = Uri.parse(ProviderUris.appsUri.toString() + "/update/all.count=" + updatedCount + ".vpn=" + enableVpn);
                context.getContentResolver().notifyChange(uri, null);
            }

            return updatedCount;
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "setUseVpnForAll, ", e, "example_melnovel");
        }

        return 0;
    }

}
