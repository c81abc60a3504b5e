/*
 * Reads and writes saved profiles as rows of the content provider at ProviderUris.profilesUri,
 * using the columns _id, name, summary, selected_uids and saved_time. Query and insert failures
 * are logged and become an empty or partial list, false, or no stored row. Delete does not catch,
 * so its exceptions reach the caller.
 */
package profiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import app.log.LogTags;

import java.util.ArrayList;

import ui.listener.StringBuilderErrorLogger;

import app.melnovel.support.ProviderUris;

import app.groups.model.LogRecord;

public class ProfileStore {
    public static final String logTag = LogTags.buildTag(ProfileStore.class, new StringBuilder(), ":");
    public Context context;

    public ProfileStore(Context context) {
        this.context = context;
    }

    /**
     * When sorted is true, newest rows come first by saved_time; otherwise the provider's order is
     * kept. The returned list is never null.
     */
    public ArrayList<LogRecord> getProfiles(boolean sorted) {
        Uri uri = ProviderUris.profilesUri;
        ArrayList<LogRecord> list = new ArrayList<>();
        try {
            String sortOrder = null;
            if (sorted) {
                sortOrder = "saved_time DESC";
            }
            // try-with-resources closes the cursor even when reading a row throws.
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, sortOrder)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // A row that fails to read, for example because a column is missing, is
                        // skipped while the remaining rows are still read.
                        try {
                            LogRecord log = new LogRecord(
                                    cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
                                    cursor.getString(cursor.getColumnIndex("name")),
                                    cursor.getString(cursor.getColumnIndex("summary")),
                                    cursor.getString(cursor.getColumnIndex("selected_uids")),
                                    cursor.getLong(cursor.getColumnIndex("saved_time")));
                            list.add(log);
                        } catch (Exception ex) {
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "getProfiles: ", ex, "melnovel_app");
        }
        return list;
    }

    /**
     * Both the name and the selection string must match exactly. Any query error is logged and
     * gives false.
     */
    public boolean contains(String name, String selectedUids) {
        Uri uri = ProviderUris.profilesUri;
        try (Cursor cursor = context.getContentResolver().query(uri, null, "name=? and selected_uids=?",
                new String[]{name, selectedUids}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception ex) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "contains: ", ex, "melnovel_app");
        }
        return false;
    }

    public void addProfile(String name, String summary, String selectedUids, long savedTime) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("summary", summary);
        values.put("selected_uids", selectedUids);
        values.put("saved_time", savedTime);
        // the insert is tried at most twice
        for (int retry = 0; retry < 2; retry++) {
            try {
                if (context.getContentResolver().insert(ProviderUris.profilesUri, values) != null) {
                    break;
                }
                Log.e("melnovel_app", logTag + "addProfile: ret uri is null: " + "[" + name + ": " + summary + "]");
            } catch (Exception ex) {
                Log.e("melnovel_app", logTag + "addProfile: exception: " + "[" + name + ": " + summary + "]" + ", exception: " + ex);
            }
        }
    }

    public int deleteProfileById(long id) {
        // The id is bound as a string argument, and the result is the number of rows removed.
        return context.getContentResolver().delete(ProviderUris.profilesUri, "_id=?", new String[]{String.valueOf(id)});
    }
}
