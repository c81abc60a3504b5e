/*
 * Constant content URIs, one for each table MelnovelDatabaseHelper creates.
 */
package app.melnovel.support;

import android.net.Uri;

// =============================================================================================================
public class ProviderUris {
    // ---------
    public static final Uri preferenceUri = Uri.parse("content://dev.appmaker.android.melnovel.lite.provider/preference");
    /**
     * All URIs share one authority. Each path, e.g. app_groups, equals a table name in
     * MelnovelDatabaseHelper.
     */
    public static final Uri appsUri = Uri.parse("content://dev.appmaker.android.melnovel.lite.provider/apps");
    public static final Uri profilesUri = Uri.parse("content://dev.appmaker.android.melnovel.lite.provider/profiles");
    public static final Uri schedulerUri = Uri.parse("content://dev.appmaker.android.melnovel.lite.provider/scheduler");
    public static final Uri appGroupsUri = Uri.parse("content://dev.appmaker.android.melnovel.lite.provider/app_groups");
}
