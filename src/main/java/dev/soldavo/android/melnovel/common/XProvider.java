/*
 * Exposes the app's SQLite tables through a ContentProvider, with one UriMatcher code per table.
 * In every matched case the URI's first path segment is passed straight to SQLite as the table
 * name, and preference rows are addressed by a "_key" column taken from the second segment.
 * Inserts and updates on preferences also call notifyChange on a URI that spells out the
 * operation, key and value. Every operation catches its own exceptions, logs them through
 * ErrorLogger, and returns null or 0 in place of throwing.
 */
package dev.soldavo.android.melnovel.common;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.melnovel.support.MelnovelDatabaseHelper;
import app.melnovel.support.ProviderUris;
import ui.listener.ErrorLogger;

public class XProvider extends ContentProvider {
    private static final String TAG = "appmaker_melnovel";

    /**
     * Created in onCreate only when a Context is available. Each query, insert, update and delete
     * asks it for a database on every call, and none of them closes that database.
     */
    public MelnovelDatabaseHelper dbHelper;
    /**
     * Code 1 is "preference/<key>", and codes 4 to 7 are the bare table paths "apps", "profiles",
     * "scheduler" and "app_groups". In each of these, path segment 0 is the same as the table
     * name.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("dev.appmaker.android.melnovel.lite.provider", "preference/*", 1);
        uriMatcher.addURI("dev.appmaker.android.melnovel.lite.provider", "preference", 2);

        uriMatcher.addURI("dev.appmaker.android.melnovel.lite.provider", "apps", 4);
        uriMatcher.addURI("dev.appmaker.android.melnovel.lite.provider", "profiles", 5);
        uriMatcher.addURI("dev.appmaker.android.melnovel.lite.provider", "scheduler", 6);

        uriMatcher.addURI("dev.appmaker.android.melnovel.lite.provider", "app_groups", 7);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            dbHelper = new MelnovelDatabaseHelper(context);
        }
        // Returns true even when no Context was available and dbHelper stayed null.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor result = null;
        try {
            // A null database gives null, and any exception is logged and also gives null, so
            // callers must handle a null Cursor.
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db == null) {
                return null;
            }

            switch (uriMatcher.match(uri)) {
                case 1: {
                    // the preference key is taken from the last path segment
                    String key = uri.getPathSegments().get(1);
                    // For ".../preference/theme", the segments are ["preference", "theme"]: table
                    // "preference", filtered to _key = "theme". The caller's projection and
                    // selection are ignored here.
                    result = db.query(uri.getPathSegments().get(0),
                            null,
                            "_key=?",
                            new String[]{key},
                            null,
                            null,
                            sortOrder);
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7:
                    // The caller's projection, selection and selectionArgs reach SQLite unchanged,
                    // so the caller decides which rows come back.
                    result = db.query(uri.getPathSegments().get(0),
                            projection,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            sortOrder);
                    break;
                default:
                    Log.w(TAG, "XProvider:query: unknown URI = " + uri);
                    break;
            }
        } catch (Exception e) {
            ErrorLogger.logError("XProvider:", "query: failed: ", e, TAG);
        }

        return result;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        try {
            long rowId;
            Uri resultUri = null;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                return null;
            }

            switch (uriMatcher.match(uri)) {
                case 1: {
                    // For preferences, the key comes from the ContentValues, not from the URI, so
                    // the key segment of the insert URI plays no part in what is stored.
                    String key = values.getAsString("_key");
                    String stringValue = values.getAsString("value");
                    long id = db.insert(uri.getPathSegments().get(0), null, values);
                    // SQLiteDatabase.insert returns -1 on failure, so id >= 0 means a row was
                    // added. The notify URI then looks like ".../insert/theme/dark", and a missing
                    // "value" is spelled "null" by string concatenation.
                    if (id >= 0L) {
                        resultUri = Uri.parse(ProviderUris.preferenceUri.toString() + "/" + "insert" + "/" + key + "/" + stringValue);
                        Context context = getContext();
                        ContentResolver resolver = context.getContentResolver();
                        resolver.notifyChange(resultUri, null);
                    }
                    break;
                }
                case 4: {
                    String packageName = values.getAsString("package");
                    // An "apps" row is only inserted when it has a "package" value. Without one,
                    // nothing is written and null is returned.
                    if (packageName != null) {
                        rowId = db.insert(uri.getPathSegments().get(0), null, values);
                        if (rowId >= 0L) {
                            resultUri = Uri.parse(ProviderUris.appsUri.toString() + "/" + "insert" + "/" + packageName);
                        }
                    }
                    break;
                }
                case 5: {
                    String name = values.getAsString("name");
                    if (name != null) {
                        rowId = db.insert(uri.getPathSegments().get(0), null, values);
                        if (rowId >= 0L) {
                            resultUri = Uri.parse(ProviderUris.profilesUri.toString() + "/" + "insert" + "/" + name);
                        }
                    }
                    break;
                }
                case 6: {
                    // Scheduler and group rows have no required column, and their result URI ends
                    // with the new row id, for example ".../insert/5".
                    rowId = db.insert(uri.getPathSegments().get(0), null, values);
                    if (rowId >= 0L) {
                        resultUri = Uri.parse(ProviderUris.schedulerUri.toString() + "/" + "insert" + "/" + rowId);
                    }
                    break;
                }
                case 7: {
                    rowId = db.insert(uri.getPathSegments().get(0), null, values);
                    if (rowId >= 0L) {
                        resultUri = Uri.parse(ProviderUris.appGroupsUri.toString() + "/" + "insert" + "/" + rowId);
                    }
                    break;
                }
                default:
                    Log.w(TAG, "XProvider:insert: unknown URI = " + uri);
                    break;
            }

            // Only preference inserts are broadcast through notifyChange. For the other tables,
            // the returned URI is the only sign that the insert succeeded.
            return resultUri;
        } catch (Exception e) {
            ErrorLogger.logError("XProvider:", "insert: failed: ", e, TAG);
        }
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int result = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                return 0;
            }

            switch (uriMatcher.match(uri)) {
                case 1: {
                    String key = uri.getPathSegments().get(1);
                    String stringValue = values.getAsString("value");
                    // A preference update runs only when "value" is present. Every column in
                    // values is written to the rows whose _key matches the URI's key. Observers
                    // are notified only when at least one row changed, using a URI such as
                    // ".../update/theme/dark".
                    if (stringValue != null) {
                        result = db.update(uri.getPathSegments().get(0),
                                values,
                                "_key=?",
                                new String[]{key});
                        if (result > 0) {
                            Uri resultUri = Uri.parse(ProviderUris.preferenceUri.toString() + "/" + "update"
                                    + "/" + uri.getPathSegments().get(1) + "/" + stringValue);
                            Context context = getContext();
                            ContentResolver resolver = context.getContentResolver();
                            resolver.notifyChange(resultUri, null);
                        }
                    }
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7:
                    result = db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
                    break;
                default:
                    Log.w(TAG, "XProvider:update: unknown URI = " + uri);
                    break;
            }
        } catch (Exception e) {
            ErrorLogger.logError("XProvider:", "update: failed: ", e, TAG);
        }
        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                return 0;
            }

            switch (uriMatcher.match(uri)) {
                case 1: {
                    // Preference deletes go by the key in the URI, ignore the caller's selection,
                    // and, unlike insert and update, send no change notification.
                    String key = uri.getPathSegments().get(1);
                    count = db.delete(uri.getPathSegments().get(0),
                            "_key = ?",
                            new String[]{key});
                    break;
                }
                case 4:
                    // A null selection deletes every row in the table. Only then is the table's id
                    // counter reset, so the next insert into a cleared "apps" table gets row id 1
                    // again. Partial deletes, or deletes that remove nothing, keep the counter
                    // where it was.
                    count = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
                    if (selection == null && count > 0) {
                        resetSequence(db, "apps");
                    }
                    break;
                case 5:
                    count = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
                    if (selection == null && count > 0) {
                        resetSequence(db, "profiles");
                    }
                    break;
                case 6:
                    count = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
                    if (selection == null && count > 0) {
                        resetSequence(db, "scheduler");
                    }
                    break;
                case 7:
                    count = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
                    if (selection == null && count > 0) {
                        resetSequence(db, "app_groups");
                    }
                    break;
                default:
                    Log.w(TAG, "XProvider:delete: unknown URI = " + uri);
                    break;
            }

        } catch (Exception e) {
            ErrorLogger.logError("XProvider:", "delete: failed: ", e, TAG);
        }
        // Stays 0 for an unknown URI, a null database or a caught exception.
        return count;
    }

    // Resets the autoincrement counter of the given table
    public final void resetSequence(SQLiteDatabase db, String table) {
        // SQLite keeps the largest AUTOINCREMENT id of each table in a row of SQLITE_SEQUENCE.
        // Deleting that row makes ids start over. A table with no such row is left as it is.
        final String DELETE_INCREMENT_COUNTERS_TABLE = "DELETE FROM " + "SQLITE_SEQUENCE WHERE NAME = ?";
        db.execSQL(DELETE_INCREMENT_COUNTERS_TABLE, new Object[]{table});
    }
}
