/*
 * Owns the SQLite schema in melnovel.db: the preference, apps, profiles, scheduler and app_groups
 * tables at version 6. onCreate builds the current schema directly. onUpgrade and onDowngrade step
 * between versions through version-gated blocks. Each method runs in one transaction, so a failing
 * statement rolls back all of its changes. Upgrades add tables and columns; downgrades drop tables
 * and rebuild apps without the newer columns.
 */
package app.melnovel.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.log.LogTags;

// -------------------------------------------------------------------------------------------------------------
public class MelnovelDatabaseHelper extends SQLiteOpenHelper {
    // - 1st
    // - 2nd version 2
    //  + blocked_wifi
    //  + blocked_mobile
    // - 3nd version 3
    //  + add table profiles
    // - 4th version 4
    //  + add table scheduler
    // - 5th version 5
    //  + add table app_groups
    //  + add column app_group_id in table apps
    // - 6th version 6
    //  + add column is_showing_warning in table apps
    // -------------------------------------------------------------------------------------------------------------
    public static final String logTag = LogTags.buildTag(MelnovelDatabaseHelper.class, new StringBuilder(), ":");

    public MelnovelDatabaseHelper(Context context) {
        // Version 6 must match the schema onCreate writes, so raising it needs a matching block in
        // onUpgrade and onDowngrade. The null factory selects the default cursor factory.
        super(context, "melnovel.db", null, 6);
    }

    // =============================================================================================================
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("exampledev_melnovel", logTag + "onCreate");
        // Without setTransactionSuccessful, endTransaction rolls back every table created so far.
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS preference (_id INTEGER PRIMARY KEY AUTOINCREMENT, _key TEXT NOT NULL UNIQUE, value TEXT);");
            // apps already has the version 5 and 6 columns: app_group_id defaults to -1 and
            // is_showing_warning to 1, the same defaults onUpgrade gives older databases.
            db.execSQL("CREATE TABLE IF NOT EXISTS apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_group_id INTEGER DEFAULT -1, app_id INTEGER NOT NULL UNIQUE, uid INTEGER NOT NULL, name TEXT, package TEXT NOT NULL, summary TEXT, is_system INTEGER, is_launchable INTEGER, use_vpn INTEGER, blocked_wifi INTEGER, blocked_mobile INTEGER, user_id INTEGER, selected_last_time INTEGER, is_showing_warning INTEGER DEFAULT 1);");
            // ----------
            db.execSQL("CREATE TABLE IF NOT EXISTS profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, summary TEXT, selected_uids TEXT NOT NULL, saved_time TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS scheduler (_id INTEGER PRIMARY KEY AUTOINCREMENT, range_start_hod INTEGER NOT NULL, range_start_min INTEGER NOT NULL, range_end_hod INTEGER NOT NULL, range_end_min INTEGER NOT NULL, range_date_ms INTEGER, range_date_dow INTEGER, range_days_of_week TEXT);");
            // default_id defaults to -3 and order_index to 0, as in the version 5 upgrade.
            db.execSQL("CREATE TABLE IF NOT EXISTS app_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, default_id INTEGER DEFAULT -3, is_expanded INTEGER DEFAULT 0, order_index INTEGER DEFAULT 0);");
            // ----------
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("exampledev_melnovel", logTag + "onDowngrade:" + oldVersion + ">" + newVersion);
        db.beginTransaction();
        try {
            // Blocks run newest first, because each apps rebuild selects exactly the columns the
            // block before it left. For example, 6 to 4 runs the below-6 and below-5 blocks:
            // is_showing_warning goes, then app_group_id and app_groups, while scheduler and
            // profiles stay.
            if (newVersion < 6) {
                // table apps (is_showing_warning)
                db.execSQL("ALTER TABLE apps RENAME TO tmp_apps;");
                // create new table with required colums
                db.execSQL("CREATE TABLE IF NOT EXISTS apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_group_id INTEGER DEFAULT -1, app_id INTEGER NOT NULL UNIQUE, uid INTEGER NOT NULL, name TEXT, package TEXT NOT NULL, summary TEXT, is_system INTEGER, is_launchable INTEGER, use_vpn INTEGER, blocked_wifi INTEGER, blocked_mobile INTEGER, user_id INTEGER, selected_last_time INTEGER);");
                // Insert values
                db.execSQL("INSERT INTO apps SELECT _id, app_group_id, app_id, uid, name, package, summary, is_system, is_launchable, use_vpn, blocked_wifi, blocked_mobile, user_id, selected_last_time FROM tmp_apps;");
                db.execSQL("DROP TABLE tmp_apps;");
            }
            if (newVersion < 5) {
                // table apps (app_group_id)
                db.execSQL("ALTER TABLE apps RENAME TO tmp_apps;");
                // create new table with required columns
                db.execSQL("CREATE TABLE IF NOT EXISTS apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER NOT NULL UNIQUE, uid INTEGER NOT NULL, name TEXT, package TEXT NOT NULL, summary TEXT, is_system INTEGER, is_launchable INTEGER, use_vpn INTEGER, blocked_wifi INTEGER, blocked_mobile INTEGER, user_id INTEGER, selected_last_time INTEGER);");
                // Insert values
                db.execSQL("INSERT INTO apps SELECT _id, app_id, uid, name, package, summary, is_system, is_launchable, use_vpn, blocked_wifi, blocked_mobile, user_id, selected_last_time FROM tmp_apps;");
                db.execSQL("DROP TABLE tmp_apps;");
                // table app_groups
                db.execSQL("DROP TABLE app_groups;");
            }
            // table scheduler
            if (newVersion < 4) {
                db.execSQL("DROP TABLE scheduler;");
            }
            // table profiles
            if (newVersion < 3) {
                db.execSQL("DROP TABLE profiles;");
            }
            // This rebuild selects no app_group_id, which works because the below-5 block above
            // has already run for any newVersion below 2.
            if (newVersion < 2) {
                // table apps (blocked_wifi, blocked_mobile)
                db.execSQL("ALTER TABLE apps RENAME TO tmp_apps;");
                // create new table with required colums
                db.execSQL("CREATE TABLE IF NOT EXISTS apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER NOT NULL UNIQUE, uid INTEGER NOT NULL, name TEXT, package TEXT NOT NULL, summary TEXT, is_system INTEGER, is_launchable INTEGER, use_vpn INTEGER, user_id INTEGER, selected_last_time INTEGER);");
                // Insert values
                db.execSQL("INSERT INTO apps SELECT _id, app_id, uid, name, package, summary, is_system, is_launchable, use_vpn, user_id, selected_last_time FROM tmp_apps;");
                db.execSQL("DROP TABLE tmp_apps;");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("exampledev_melnovel", logTag + "onUpgrade:" + oldVersion + ">" + newVersion);
        db.beginTransaction();
        try {
            // version 2
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE apps ADD blocked_wifi INTEGER;");
                db.execSQL("ALTER TABLE apps ADD blocked_mobile INTEGER;");
                // Existing rows copy use_vpn into both new columns, so each row keeps its old
                // setting for both Wi-Fi and mobile.
                db.execSQL("UPDATE apps SET blocked_wifi = use_vpn;");
                db.execSQL("UPDATE apps SET blocked_mobile = use_vpn;");
            }
            // version 3
            if (oldVersion < 3) {
                db.execSQL("CREATE TABLE IF NOT EXISTS profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, summary TEXT, selected_uids TEXT NOT NULL, saved_time TEXT);");
            }
            // version 4
            if (oldVersion < 4) {
                db.execSQL("CREATE TABLE IF NOT EXISTS scheduler (_id INTEGER PRIMARY KEY AUTOINCREMENT, range_start_hod INTEGER NOT NULL, range_start_min INTEGER NOT NULL, range_end_hod INTEGER NOT NULL, range_end_min INTEGER NOT NULL, range_date_ms INTEGER, range_date_dow INTEGER, range_days_of_week TEXT);");
            }
            // version 5
            if (oldVersion < 5) {
                db.execSQL("CREATE TABLE IF NOT EXISTS app_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, default_id INTEGER DEFAULT -3, is_expanded INTEGER DEFAULT 0, order_index INTEGER DEFAULT 0);");
                // Existing rows take -1, the same default onCreate gives app_group_id.
                db.execSQL("ALTER TABLE apps ADD app_group_id INTEGER DEFAULT -1;");
            }
            // version 6
            if (oldVersion < 6) {
                // Existing rows get 1, matching onCreate's default.
                db.execSQL("ALTER TABLE apps ADD is_showing_warning INTEGER DEFAULT 1;");
            }
            // ---------------------------
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
