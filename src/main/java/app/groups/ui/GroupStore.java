/*
 * Reads and writes app group rows through the app-groups content provider URI: it inserts a group,
 * checks whether a name or default id already exists, lists groups in display order, and saves the
 * expanded flag. Each method catches provider errors itself and returns a fallback (-1, false, or
 * a possibly partial list) instead of throwing, so callers only see success or failure values.
 * addGroup calls containsName to reject duplicate names before inserting.
 */
package app.groups.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.log.LogTags;

import java.util.ArrayList;

import app.groups.model.AppGroup;
import app.melnovel.support.ProviderUris;
import ui.listener.StringBuilderErrorLogger;

public class GroupStore {
    /**
     * Log prefix built from this class and placed in front of every error message below.
     */
    public static final String logPrefix = LogTags.buildTag(GroupStore.class, new StringBuilder(), ": ");
    public final Context context;

    public GroupStore(Context context) {
        this.context = context;
    }

    /**
     * Returns the new row id, or -1 for a null group, a blocked name, or two failed inserts. When
     * uniqueName is true, an existing group with the same name blocks the insert.
     */
    public final long addGroup(boolean notify, AppGroup appGroup, boolean uniqueName) {
        // Stays -1 unless an insert returns a URI whose id can be parsed.
        long groupId = -1;
        // A failing name query reads as not found, so the insert goes ahead.
        if (appGroup == null || (uniqueName && containsName(appGroup.getName()))) {
            if (appGroup != null) {
                Log.e("sample_melnovel", logPrefix + "addAppGroup: already added " + appGroup.getName());
            }
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", appGroup.getName());
            contentValues.put("default_id", appGroup.defaultId);
            contentValues.put("is_expanded", appGroup.expanded ? 1 : 0);
            contentValues.put("order_index", appGroup.orderIndex);
            // one retry if the insert fails
            for (int i = 0; i < 2; i++) {
                try {
                    Uri retUri = context.getContentResolver().insert(ProviderUris.appGroupsUri, contentValues);
                    if (retUri != null) {
                        if (notify) {
                            // Observers of the new row's URI are told only when notify is true.
                            context.getContentResolver().notifyChange(retUri, null);
                        }
                        // The id is taken from the third path segment of the returned URI; if that
                        // segment is missing or not numeric, the exception is logged and the loop
                        // makes its second attempt.
                        groupId = Long.parseLong(retUri.getPathSegments().get(2));
                        break;
                    } else {
                        Log.e("sample_melnovel", logPrefix + "addAppGroup: ret uri is null: " + appGroup.toString());
                    }
                } catch (Exception e) {
                    Log.e("sample_melnovel", logPrefix + "addAppGroup: exception: " + appGroup.toString() + ", exception: " + e);
                }
            }
        }
        return groupId;
    }

    public boolean containsDefaultId(int defaultId) {
        Uri uri = ProviderUris.appGroupsUri;
        boolean found = false;
        try {
            // Only whether any row matches is checked; none of the cursor's columns are read.
            Cursor query = context.getContentResolver().query(uri, null, "default_id=?", new String[]{String.valueOf(defaultId)}, null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        found = true;
                    }
                } catch (Throwable error) {
                    // Closes the cursor and rethrows the original error, keeping any close failure
                    // as a suppressed exception, the same result try-with-resources would give.
                    try {
                        query.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            }
            if (query != null) {
                query.close();
            }
            return found;
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "contains: ", e, "sample_melnovel");
            // Any query failure is logged and read as not found.
            return false;
        }
    }

    /**
     * The selection adds no COLLATE clause, unlike the name sort in getGroups.
     */
    public boolean containsName(String name) {
        Uri uri = ProviderUris.appGroupsUri;
        boolean found = false;
        try {
            Cursor query = context.getContentResolver().query(uri, null, "name=?", new String[]{name}, null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        found = true;
                    }
                } catch (Throwable error) {
                    try {
                        query.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            }
            if (query != null) {
                query.close();
            }
            return found;
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "contains: ", e, "sample_melnovel");
            return false;
        }
    }

    /**
     * Returns groups whose default_id is at most maxDefaultId, sorted by order_index and then
     * either by name ignoring case when ascOrderName is true, or newest _id first otherwise. For
     * example, maxDefaultId -2 keeps only groups with default_id -2 or lower, which are the ones
     * the menu lets users rename.
     */
    public ArrayList<AppGroup> getGroups(boolean ascOrderName, int maxDefaultId) {
        Uri uri = ProviderUris.appGroupsUri;
        ArrayList<AppGroup> appGroups = new ArrayList<>();
        try {
            Cursor query = context.getContentResolver().query(uri, null, "default_id<=?", new String[]{String.valueOf(maxDefaultId)}, "order_index ASC, " + (ascOrderName ? "name COLLATE NOCASE ASC" : "_id DESC"));
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        do {
                            // A row that fails to read is skipped on its own, so one bad row does
                            // not drop the rest.
                            try {
                                AppGroup appGroup = new AppGroup(query.getLong(query.getColumnIndex("_id")), query.getString(query.getColumnIndex("name")), query.getInt(query.getColumnIndex("default_id")), query.getInt(query.getColumnIndex("is_expanded")) == 1, query.getInt(query.getColumnIndex("order_index")));
                                appGroups.add(appGroup);
                            } catch (Exception e) {
                            }
                        } while (query.moveToNext());
                    }
                } catch (Throwable error) {
                    try {
                        query.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            }
            if (query != null) {
                query.close();
            }
            return appGroups;
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "getAppGroup: ", e, "sample_melnovel");
            return appGroups;
        }
    }

    /**
     * Write failures are ignored, so the stored expanded flag may keep its old value.
     */
    public void setExpanded(long id, boolean isExpand) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_expanded", isExpand ? 1 : 0);
        try {
            context.getContentResolver().update(ProviderUris.appGroupsUri, contentValues, "_id=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        }
    }
}
