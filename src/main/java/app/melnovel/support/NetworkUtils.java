/*
 * Static helpers that read the Android package manager and the connectivity and power services,
 * and build the app entries the rest of the program stores and shows. getAppList seeds entries for
 * "0root", android and shell. It then runs each installed package that has the INTERNET permission
 * through getAppItemInfo, which merges the package manager's uid and label with any stored row
 * matched by uid or by package name. handlePackageChanged sends one package down the same path
 * when it is installed, and deletes its row when it is removed. Uids are shifted by userId *
 * 100000, and isSystemUid and hasInternetPermission use the same shift, so the three must stay in
 * step.
 */
package app.melnovel.support;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import app.log.LogTags;

import app.alarm.AlarmScheduler;
import app.groups.model.AppEntry;
import app.groups.ui.AppGroupManager;
import app.groups.ui.GroupStore;
import dev.soldavo.android.melnovel.appwidget.XWidgetProvider;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.quicksetting.XTileService;
import melnovel.db.AppDao;
import profiles.ProfileDialog;
import ui.listener.StringBuilderErrorLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {
    /**
     * Prefix put before every log message in this class; each log call also passes a fixed string
     * as the Android log tag.
     */
    public static final String TAG = LogTags.buildTag(NetworkUtils.class, new StringBuilder(), ":");

    /**
     * Codes returned by getActiveNetworkType and matched by getConnectivitySummary; -1 stands for
     * no usable network or a failure.
     */
    private static final int CONNECTIVITY_WIFI = 1;
    private static final int CONNECTIVITY_MOBILE = 2;

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Always-on is read only on API levels N through R; from S on, isAlwaysOnVpnEnabled returns
     * false without reading the setting.
     */
    public static boolean isAlwaysOnSupported() {
        return isNougatOrLater() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    /**
     * Walks every network the connectivity service knows, not just the default one, and returns on
     * the first connected Wi-Fi or mobile network in the order getAllNetworks gives them. If both
     * are connected, whichever comes first wins. Connected networks of other types are passed
     * over, and an exception or no match gives -1.
     */
    public static int getActiveNetworkType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                Network[] allNetworks = connectivityManager.getAllNetworks();
                if (allNetworks != null)
                    for (Network n : allNetworks) {
                        // Null array entries are skipped instead of being handed to
                        // getNetworkInfo.
                        NetworkInfo ni = n == null ? null : connectivityManager.getNetworkInfo(n);
                        if (ni != null) {
                            int type = ni.getType();
                            if (ni.isConnected()) {
                                if (type == ConnectivityManager.TYPE_WIFI) {
                                    Log.d("sample_melnovel", TAG + "getActiveNetworkType: "+type);
                                    return CONNECTIVITY_WIFI;
                                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                                    Log.d("sample_melnovel", TAG + "getActiveNetworkType: "+type);
                                    return CONNECTIVITY_MOBILE;
                                }
                            }
                        }
                    }
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "getActiveNetworkType: ", e, "sample_melnovel");
            return -1;
        }
        Log.d("sample_melnovel", TAG + "getActiveNetworkType: No active network!");
        return -1;
    }

    /**
     * True only for codes 1 and 2, so the -1 from a failure or from no network reads as offline.
     */
    public static boolean hasActiveNetwork(Context context) {
        int networkType = getActiveNetworkType(context);
        return networkType == CONNECTIVITY_WIFI || networkType == CONNECTIVITY_MOBILE;
    }

    /**
     * Below Marshmallow there is no battery optimization to ignore, so true is returned; true is
     * also returned when the power service is unavailable.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm;
        if (isMarshmallowOrLater() && (pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE)) != null) {
            return pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return true;
    }

    /**
     * Builds one AppEntry from the package manager, then overlays stored state: blocking and group
     * come from a row with the same uid, selection time and warning flag come from the row with
     * the same package name, and new apps get defaults. Returns null for a null packageName, a
     * failed package lookup or a negative shifted uid. When applicationInfo is null it is looked
     * up by name.
     */
    public static AppEntry getAppItemInfo(Context context, AppDao appDao, GroupStore appGroupStore, PreferenceStore preferenceStore, ApplicationInfo applicationInfo, ResolveInfo resolveInfo, String packageName, int userId, boolean allowUpdate, boolean isFirstLoad) {
        int uid;
        long id;

        if (packageName == null) return null;
        CharSequence label;
        // The pseudo-package "0root" stands for uid 0 and gets id 0 without consulting the package
        // manager.
        if ("0root".equals(packageName)) {
            uid = 0;
            label = "Root";
            id = 0;
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                if (applicationInfo == null) {
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                    applicationInfo = packageInfo.applicationInfo;
                    // The uid is shifted per user: for userId 0 and app uid 10123 it stays 10123,
                    // and for userId 10 it becomes 1010123.
                    uid = userId * 100000 + applicationInfo.uid;
                } else
                    uid = userId * 100000 + applicationInfo.uid;

                label = pm.getApplicationLabel(applicationInfo);
            } catch (Exception e) {
                Log.e("sample_melnovel", TAG + "getAppItemInfo: getPackageInfo: " + packageName + ", " + e);
                return null;
            }
            if (uid < 0) return null;
            // The shell package gets a fixed label in place of the one the package manager
            // reports.
            if ("com.android.shell".equals(packageName)) label = "Shell";
            // The id is the decimal uid followed by the absolute value of the package-name hash:
            // uid 10123 and hash -4567 give the string "101234567" and the id 101234567.
            String s = "" + uid + Math.abs(packageName.hashCode());
            id = Long.parseLong(s);
        }

        // The label falls back to the package name when the package manager gives none.
        AppEntry appEntry = new AppEntry(id, uid, label == null ? packageName : label.toString(), packageName);

        //find AppInfo from uid
        AppEntry appInfo = null;
        // Looks for a stored row with this uid; only the first row the provider returns is read. A
        // query error is logged and treated as no match, which sends the app down the new-app
        // branch below.
        try (Cursor cursor = appDao.context.getContentResolver().query(ProviderUris.appsUri, null, "uid=?", new String[]{String.valueOf(uid)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                AppEntry found = new AppEntry(cursor.getLong(cursor.getColumnIndex("app_id")),
                        cursor.getInt(cursor.getColumnIndex("uid")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("package")),
                        cursor.getString(cursor.getColumnIndex("summary")),
                        cursor.getInt(cursor.getColumnIndex("is_system")) == 1,
                        cursor.getInt(cursor.getColumnIndex("is_launchable")) == 1);
                found.appGroupId = cursor.getLong(cursor.getColumnIndex("app_group_id"));
                found.useVpn = cursor.getInt(cursor.getColumnIndex("use_vpn")) == 1;
                found.blockedWifi = cursor.getInt(cursor.getColumnIndex("blocked_wifi")) == 1;
                found.blockedMobile = cursor.getInt(cursor.getColumnIndex("blocked_mobile")) == 1;
                found.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                found.selectedLastTime = cursor.getLong(cursor.getColumnIndex("selected_last_time"));
                found.isShowingWarning = cursor.getInt(cursor.getColumnIndex("is_showing_warning")) == 1;
                appInfo = found;
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), AppDao.logPrefix, "getAppByUid: ", e, "sample_melnovel");
        }
        // Fetched separately because, with a shared uid, the uid match may be another package's
        // row.
        AppEntry appByPackage = appDao.getAppByPackageName(packageName, userId);
        if (appInfo != null) {
            // The uid match supplies group and blocking settings, even when that row belongs to
            // another package on the same uid.
            appEntry.appGroupId = appInfo.appGroupId;
            appEntry.useVpn = appInfo.useVpn;
            appEntry.blockedWifi = appInfo.blockedWifi;
            appEntry.blockedMobile = appInfo.blockedMobile;
            // selectedLastTime and isShowingWarning come only from the row matching this package
            // name, not from the uid match.
            if (appByPackage != null) {
                appEntry.selectedLastTime = appByPackage.selectedLastTime;
                appEntry.isShowingWarning = appByPackage.isShowingWarning;
            }
        } else {
            // No row holds this uid, so the app is treated as new; a GroupStore is built from
            // context when the caller passes none.
            GroupStore groupStore = appGroupStore == null ? new GroupStore(context) : appGroupStore;
            long appGroupId = AppGroupManager.getAppGroupId(uid, groupStore);
            //fall back to the default group
            appEntry.appGroupId = appGroupId == -1 ? AppGroupManager.getAppGroupId(-1, groupStore) : appGroupId;
            // The auto-block preference applies only on a first load; otherwise a new app starts
            // with useVpn false. The Wi-Fi and mobile flags then copy useVpn, so all three agree.
            if (isFirstLoad) {
                appEntry.useVpn = (preferenceStore == null ? new PreferenceStore(context) : preferenceStore).isAutoBlockNewApps();
            } else
                appEntry.useVpn = false;
            appEntry.blockedMobile = appEntry.blockedWifi = appEntry.useVpn;

            // uid changed?
            if (appByPackage != null) {
                // A row exists for this package but none holds the new uid, so the stored row's
                // uid is rewritten first; the later calls address the row by the new uid and
                // depend on that rewrite. An update failure is swallowed and the later calls still
                // run.
                Log.e("sample_melnovel", TAG + "getAppItemInfo: uid changed: uid=" + appByPackage.uid + ">" + uid + ", package=" + packageName);
                ContentValues cv = new ContentValues();
                cv.put("uid", uid);
                try {
                    appDao.context.getContentResolver().update(ProviderUris.appsUri, cv, "package=?", new String[]{packageName});
                } catch (Exception e) {
                    // update failures are ignored
                }

                // A summary starting with "UID=" marks a shared-uid row, so it is rewritten to
                // show the new uid.
                if (!TextUtils.isEmpty(appByPackage.summary) && appByPackage.summary.startsWith("UID=")) {
                    appDao.setSummaryForUid(false, uid, "UID=" + uid);
                }

                // Clears the selection time and writes the freshly computed blocking state, so
                // nothing from the old uid survives.
                appDao.setSelectedLastTime(packageName, 0);
                appDao.setVpnAndWifiBlocked(false, uid, appEntry.blockedWifi, appEntry.useVpn);
                appDao.setVpnAndMobileBlocked(false, uid, appEntry.blockedMobile, appEntry.useVpn);
            }
        }
        appEntry.userId = userId;
        // System uids, those below the user's first application uid, are flagged and labelled with
        // their uid, for example "UID=1000".
        if (isSystemUid(uid, userId)) {
            appEntry.isSystem = true;
            appEntry.summary = "UID=" + uid;
        }
        // The launcher check runs only when allowUpdate is set; otherwise isLaunchable keeps
        // whatever the AppEntry constructor gave it.
        if (allowUpdate) {
            appEntry.isLaunchable = isLaunchableApp(context, packageName);
        }

        return appEntry;
    }

    /**
     * Builds the full list: the three fixed entries first, then each installed package that passes
     * hasInternetPermission, skipping repeats and this app itself. Packages that share a
     * non-system uid all get a "UID=" summary. apps must be non-null. When checkLaunchableIfNot is
     * set, the stored launchable flag is brought into line for each listed app.
     */
    public static ArrayList<AppEntry> getAppList(Context context, AppDao appDao, GroupStore appGroupStore, PreferenceStore preferenceStore, List<ApplicationInfo> apps, boolean isFirstLoad, boolean checkLaunchableIfNot) {
        if (appDao == null) appDao = new AppDao(context);
        ArrayList<AppEntry> appEntries = new ArrayList<>();
        HashSet<String> packs = new HashSet<>();
        // Counts entries per non-system uid to find packages that share a uid.
        SparseIntArray uidCounter = new SparseIntArray();

        //Root
        AppEntry appEntry = getAppItemInfo(context, appDao, appGroupStore, preferenceStore, null, null, "0root", 0, false, false);
        if (appEntry != null) {
            packs.add("0root");
            appEntries.add(appEntry);
        }

        //Android
        appEntry = getAppItemInfo(context, appDao, appGroupStore, preferenceStore, null, null, "android", 0, false, false);
        if (appEntry != null) {
            packs.add("android");
            appEntries.add(appEntry);
        }

        //Shell
        appEntry = getAppItemInfo(context, appDao, appGroupStore, preferenceStore, null, null, "com.android.shell", 0, false, false);
        if (appEntry != null) {
            packs.add("com.android.shell");
            appEntries.add(appEntry);
        }

        if (apps.size() >= 1) {
            for (ApplicationInfo app : apps) {
                if (app == null) continue;

                String pkg = app.packageName;
                if (TextUtils.isEmpty(pkg)) continue;
                // The fixed names are already in the set, so installed copies of android and shell
                // are skipped as duplicates. The set is also filled before the self and permission
                // checks, so a name seen again is always treated as a duplicate.
                if (packs.contains(pkg)) {
                    Log.d("sample_melnovel", TAG + "getAppList: duplicated " + pkg);
                    continue;
                }
                packs.add(pkg);

                if (context.getPackageName().equals(pkg)) continue;

                if (hasInternetPermission(context, null, pkg, 0, false)) {
                    // Installed packages pass allowUpdate true, so each gets a launcher check, and
                    // the caller's isFirstLoad decides auto-blocking.
                    appEntry = getAppItemInfo(context, appDao, appGroupStore, preferenceStore, app, null, pkg, 0, true, isFirstLoad);

                    if (appEntry != null) {
                        if (!isSystemUid(appEntry.uid, 0)) {
                            int c = uidCounter.get(appEntry.uid, 0) + 1;
                            uidCounter.put(appEntry.uid, c);
                            // A uid seen twice marks both the new entry and the earlier one; from
                            // the third on, only the new entry needs marking. For example, three
                            // packages on uid 10050 give counts 1, 2, 3, and at 2 the backward
                            // scan marks the first.
                            if (c > 1) {
                                Log.d("sample_melnovel", TAG + "Detected same UID: " + c + "(" + appEntry.uid + ":" + appEntry.getLabel() + ")");
                                appEntry.summary = "UID=" + appEntry.uid;

                                if (c == 2) {//mark the first entry with this uid too
                                    // Scans from the end so the nearest entry with this uid is
                                    // found; when c is 2 it is the only earlier one.
                                    for (int i = appEntries.size() - 1; i >= 0; i--) {
                                        AppEntry ae = appEntries.get(i);
                                        if (ae.uid == appEntry.uid) {
                                            Log.d("sample_melnovel", TAG + "  " + ae.uid + ":" + ae.getLabel());
                                            ae.summary = "UID=" + appEntry.uid;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (checkLaunchableIfNot) {
                            // Raises the stored flag when the launcher check found the app
                            // launchable, and clears it for disabled apps; each reads the stored
                            // value first so it writes only on a change. For an app that is
                            // disabled but launchable, the first check sets the flag and the
                            // second clears it, so disabled wins.
                            if (appEntry.isLaunchable && !appDao.isLaunchable(appEntry.packageName)) {
                                Log.d("sample_melnovel", TAG + "getAppList: set launchable for enabled app: " + appEntry.toString());
                                appDao.setLaunchable(appEntry.packageName, true);
                            }
                            if (!app.enabled && appDao.isLaunchable(appEntry.packageName)) {
                                Log.d("sample_melnovel", TAG + "getAppList: set launchable for disabled app: " + appEntry.toString());
                                appDao.setLaunchable(appEntry.packageName, false);
                            }
                        }
                        appEntries.add(appEntry);
                    }
                }
            }
        }

        return appEntries;
    }

    /**
     * Returns a package name that lacks INTERNET. com.android.vpndialogs is preferred, then the
     * first non-system installed package whose uid-mates also lack INTERNET, and this app's own
     * name is the last resort.
     */
    public static String getNonInternetPackage(Context context) {
        String pkg;
        boolean isNonInternet;

        // com.android.vpndialogs is preferred whenever it is installed and lacks INTERNET. Later,
        // in the loop, it is skipped.
        if (isInstalledApp(context, "com.android.vpndialogs") && !hasInternetPermission(context, null, "com.android.vpndialogs", 0, false)) {
            Log.e("sample_melnovel", TAG + "getNonInternetPackage: great=com.android.vpndialogs");
            return "com.android.vpndialogs";
        }

        List<ApplicationInfo> pkgAppsList = null;
        try {
            pkgAppsList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "getNonInternetPackage: getInstalledApplications: ", e, "sample_melnovel");
        }

        if (pkgAppsList != null && pkgAppsList.size() > 0) {
            for (ApplicationInfo app : pkgAppsList) {
                if (app == null) continue;

                pkg = app.packageName;
                if (TextUtils.isEmpty(pkg) || context.getPackageName().equals(pkg) || "com.android.vpndialogs".equals(pkg)) {
                    continue;
                }

                // System uids are skipped because hasInternetPermission returns true for all of
                // them except 1000 without any check.
                if (isSystemUid(app.uid, 0)) continue;
                if (hasInternetPermission(context, null, pkg, 0, false))
                    continue;

                //other packages sharing the uid must not have internet either
                String[] sharedPackages = null;
                try {
                    // If this lookup fails, sharedPackages stays null and the package is accepted
                    // on its own permission check.
                    sharedPackages = context.getPackageManager().getPackagesForUid(app.uid);
                } catch (Exception e) {
                    StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "getNonInternetPackage: getPackagesForUid: ", e, "sample_melnovel");
                }
                isNonInternet = true;
                if (sharedPackages != null && sharedPackages.length > 0)
                    for (String sharedPkg : sharedPackages) {
                        // The package itself is left out here because it was checked above.
                        if (!pkg.equals(sharedPkg) && hasInternetPermission(context, null, sharedPkg, 0, false)) {
                            isNonInternet = false;
                            break;
                        }
                    }
                if (isNonInternet) {
                    Log.e("sample_melnovel", TAG + "getNonInternetPackage: good=" + pkg + "," + app.uid);
                    return pkg;
                }
            }
        }

        pkg = context.getPackageName();
        Log.e("sample_melnovel", TAG + "getNonInternetPackage: bad=" + pkg);
        return pkg;
    }

    /**
     * Order-sensitive 31-multiplier hash of uid plus package-name hash over the list, with the
     * sign dropped at the end. A null list gives -1 and an empty one gives 1. Entries and their
     * package names must be non-null. handlePackageChanged stores this value as the installed-apps
     * hash.
     */
    public static int computeListHash(List<ApplicationInfo> list) {
        if (list == null) return -1;
        int hash = 1;
        for (ApplicationInfo app : list) {
            hash = (31 * hash) + (app.uid + app.packageName.hashCode());
        }
        return Math.abs(hash);
    }

    /**
     * Returns null instead of throwing when the package manager fails, and computeListHash turns
     * that null into -1.
     */
    public static List<ApplicationInfo> getInstalledApplications(Context context) {
        try {
            return context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "getInstalledApplications: ", e, "sample_melnovel");
        }
        return null;
    }

    /**
     * Tries the package's own icon, then, if sysDefaultIcon is set, the platform's default app
     * icon. Returns null when both fail or when the fallback is off.
     */
    public static Drawable getAppIcon(Context context, String packageName, boolean sysDefaultIcon) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "getApplicationIcon 1: ", e, "sample_melnovel");
        }

        if (sysDefaultIcon) {
            try {
                return context.getDrawable(android.R.mipmap.sym_def_app_icon);
            } catch (Exception e) {
                StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "getApplicationIcon 2: ", e, "sample_melnovel");
            }
        }

        return null;
    }

    public static String getConnectivitySummary(Context context, int countUnblocked, int total, int type) {
        String connectivity = context.getResources().getString(R.string.internet);
        // Any other type, -1 included, keeps the generic internet label.
        if (type == CONNECTIVITY_WIFI)
            connectivity = context.getResources().getString(R.string.wifi_data);
        else if (type == CONNECTIVITY_MOBILE)
            connectivity = context.getResources().getString(R.string.mobile_data);

        // countUnblocked is the number of apps allowed on this connection: 0 means all blocked,
        // and total means none blocked. The checks run in order, so 1 is handled before
        // total - 1.
        if (countUnblocked == 0) {
            return String.format(context.getResources().getString(R.string.blocked_all_apps_from_using_internet), connectivity);
        } else if (countUnblocked == 1) {
            return String.format(context.getResources().getString(R.string.only_1_app_can_use_internet), connectivity);
        } else if (countUnblocked < (total / 2)) {
            return String.format(context.getResources().getString(R.string.only_ps_apps_can_use_internet), countUnblocked, connectivity);
        } else if (countUnblocked == total) {
            return String.format(context.getResources().getString(R.string.no_apps_blocked_from_using_internet), connectivity);
        } else if (countUnblocked == total - 1) {
            return String.format(context.getResources().getString(R.string.blocked_1_app_from_using_internet), connectivity);
        } else {
            return String.format(context.getResources().getString(R.string.blocked_ps_apps_from_using_internet), total - countUnblocked, connectivity);
        }
    }

    /**
     * For each paid feature that is on but not purchased, shows a refund toast, turns the feature
     * off and applies the follow-up it needs: refreshing the tile or the widget, cancelling
     * alarms, or removing empty groups. The last four checks run only on Nougat or later. Returns
     * true only when the blocked-data-usage view was turned off.
     */
    public static boolean handleIfPaidFeatureDisabled(Context context, PreferenceStore preferenceStore, ProfileDialog dlgProfileMgr, AppGroupManager appGroupManager) {
        boolean result = false;
        if (preferenceStore.isAutoBlockNewApps() && !preferenceStore.isPurchasedAutoBlockNewApps()) {
            Log.e("sample_melnovel", TAG + "handleIfPaidFeatureDisabled: AutoBlockNewApps disabled");
            Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
            preferenceStore.setAutoBlockNewApps(false);
        }
        if (preferenceStore.isViewBlockedDataUsage() && !preferenceStore.isPurchasedViewBlockedDataUsage()) {
            Log.e("sample_melnovel", TAG + "handleIfPaidFeatureDisabled: ViewBlockedDataUsage disabled");
            Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
            preferenceStore.setViewBlockedDataUsage(false);
            result = true;
        }

        preferenceStore.isBlockPerNetworkType();
        preferenceStore.isLightMode();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (preferenceStore.isQuickSettings() && !preferenceStore.isPurchasedQuickSettings()) {
                Log.e("sample_melnovel", TAG + "handleIfPaidFeatureDisabled: QuickSettings disabled");
                Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
                preferenceStore.setQuickSettings(false);
                XTileService.requestTileUpdate(context);
            }
            if (preferenceStore.isProfilesWidget() && !preferenceStore.isPurchasedProfilesWidget()) {
                Log.e("sample_melnovel", TAG + "handleIfPaidFeatureDisabled: ProfilesWidget disabled");
                Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
                preferenceStore.setProfilesWidget(false);
                XWidgetProvider.requestUpdate(context);
            }
            if (preferenceStore.isBlockScheduler() && !preferenceStore.isPurchasedBlockScheduler()) {
                Log.e("sample_melnovel", TAG + "handleIfPaidFeatureDisabled: BlockScheduler disabled");
                Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
                AlarmScheduler alarmScheduler = new AlarmScheduler(context);
                alarmScheduler.cancelAlarms();
                preferenceStore.setBlockScheduler(false);
            }
            // Without the group purchase, groups whose default_id is -3 or lower are counted. A
            // query error leaves the count at 0, so nothing is removed and no toast appears. A
            // manager is built from context when none is passed.
            if (!preferenceStore.isPurchasedCreateGroup()) {
                if (appGroupManager == null)
                    appGroupManager = new AppGroupManager(context, null, null);
                GroupStore groupStore = appGroupManager.groupStore;
                //count the user-created groups
                int cleanableGroups = 0;
                try (Cursor cursor = groupStore.context.getContentResolver().query(ProviderUris.appGroupsUri, null, "default_id<=?", new String[]{String.valueOf(-3)}, null)) {
                    if (cursor != null) {
                        cleanableGroups = cursor.getCount();
                    }
                } catch (Exception e) {
                    StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), GroupStore.logPrefix, "countCleanableGroups: ", e, "sample_melnovel");
                }
                if (cleanableGroups > 0) {
                    Log.e("sample_melnovel", TAG + "handleIfPaidFeatureDisabled: CreateGroup disabled");
                    Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
                    appGroupManager.removeEmptyGroups();
                }
            }
        }
        return result;
    }

    // Adds or removes the app entry of a package that was installed or uninstalled.
    public static boolean handlePackageChanged(Context context, AppDao appDao, PreferenceStore preferenceStore, UidRecords uidRecords, boolean added, Intent intent) {
        // Expects a package broadcast whose data URI has the form package:<name>, where the
        // scheme-specific part is the package name. Returns true only when a row was added or
        // deleted, after observers of the apps URI have been notified.
        Uri data = intent.getData();
        if (data != null) {
            String packageName = data.getEncodedSchemeSpecificPart();
            if (packageName != null) {
                if (context.getPackageName().equals(packageName)) {
                    return false;
                }
                // A removal that is part of a replacement is ignored, so an app update keeps its
                // row and settings.
                if (!added && intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                    return false;
                }
                AppDao dao = appDao == null ? new AppDao(context) : appDao;
                PreferenceStore store = preferenceStore == null ? new PreferenceStore(context) : preferenceStore;
                // The installed-apps hash is refreshed on every handled add or remove, before any
                // row changes and even when no row changes.
                store.setInstalledAppsHashCode(computeListHash(getInstalledApplications(context)));
                if (added) {
                    if (hasInternetPermission(context, null, packageName, 0, false)) {
                        // A newly installed package is built with isFirstLoad true, so the
                        // auto-block preference applies, and with allowUpdate true for the
                        // launcher check.
                        AppEntry appEntry = getAppItemInfo(context, dao, null, store, null, null, packageName, 0, true, true);
                        if (appEntry != null && dao.addApp(false, appEntry)) {
                            // If the new row shares its uid with another row, every row on that
                            // uid gets the "UID=" summary.
                            if (dao.countAppsByUid(appEntry.uid) > 1) {
                                dao.setSummaryForUid(false, appEntry.uid, "UID=" + appEntry.uid);
                            }
                            context.getContentResolver().notifyChange(ProviderUris.appsUri, null);
                            return true;
                        }
                    }
                } else {
                    // Removal looks only at user 0 rows.
                    AppEntry appEntry = dao.getAppByPackageName(packageName, 0);
                    if (appEntry != null) {
                        int uid = appEntry.uid;
                        ContentResolver contentResolver = dao.context.getContentResolver();
                        Uri appsUri = ProviderUris.appsUri;
                        if (contentResolver.delete(appsUri, "package=? and user_id=?",
                                new String[]{packageName, String.valueOf(0)}) > 0) {
                            // If exactly one row is left on the uid, it no longer shares it, so
                            // its "UID=" summary is cleared. uidRecords must be non-null when a
                            // row is deleted.
                            if (dao.countAppsByUid(uid) == 1) {
                                dao.setSummaryForUid(false, uid, "");
                            }
                            context.getContentResolver().notifyChange(appsUri, null);
                            uidRecords.onUidRemoved(uid);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean isSdkAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    // true for uids below the first application uid of the given user
    public static boolean isSystemUid(int uid, int userId) {
        // With userId 0 and FIRST_APPLICATION_UID 10000, uids 0 to 9999 count as system. For
        // userId 10 the bound is 1010000, so every uid below that counts. Negative uids never do.
        return uid >= 0 && uid < (userId * 100000 + android.os.Process.FIRST_APPLICATION_UID);
    }

    /**
     * The launcher-activity scan runs only when getLaunchIntentForPackage throws; a null launch
     * intent returns false without it.
     */
    public static boolean isLaunchableApp(Context mContext, String pkg) {
        try {
            if (mContext.getPackageManager().getLaunchIntentForPackage(pkg) != null)
                return true;
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "isLaunchableApp: getLaunchIntentForPackage: ", e, "sample_melnovel");

            // fall back to the launcher activities
            try {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                for (ResolveInfo resolveInfo : mContext.getPackageManager().queryIntentActivities(mainIntent, 0)) {
                    if (resolveInfo.activityInfo.packageName.equals(pkg)) {
                        return true;
                    }
                }
            } catch (Exception e2) {
                StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "isLaunchableApp: queryIntentActivities: ", e2, "sample_melnovel");
            }
        }
        return false;
    }

    /**
     * Uses the icon lookup as an existence test: any exception, such as an unknown package, counts
     * as not installed.
     */
    public static boolean isInstalledApp(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationIcon(packageName);
            return true;
        } catch (Exception e) {
            Log.e("sample_melnovel", TAG + "isInstalledApp: [" + packageName + "]: " + e);
        }
        return false;
    }

    /**
     * System uids other than 1000 pass without a check. Any other package must list INTERNET among
     * its requested permissions, granted or not, and must also be launchable when
     * requireLaunchable is set. An unknown package gives false.
     */
    public static boolean hasInternetPermission(Context mContext, ResolveInfo resolveInfo, String packageName, int userId, boolean requireLaunchable) {
        if (packageName == null) return false;

        int uid = -1;

        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            uid = userId * 100000 + packageInfo.applicationInfo.uid;
            // system uids other than 1000 are accepted without a permission check
            if (isSystemUid(uid, userId) && uid != android.os.Process.SYSTEM_UID) {
                return true;
            }

            boolean requestsInternet = false;
            if (packageInfo.requestedPermissions != null)
                for (String permissionName : packageInfo.requestedPermissions) {
                    if (permissionName.equals(Manifest.permission.INTERNET)) {
                        requestsInternet = true;
                        break;
                    }
                }
            if (!requestsInternet) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            // ignored: the uid check below decides
        }

        // A uid of -1 means the package lookup never finished, so the package is rejected; a uid
        // set before a later exception lets the package through.
        if (uid < 0) return false;
        // When requireLaunchable is set, the package must also be launchable to count.
        if (requireLaunchable) {
            if (!isLaunchableApp(mContext, packageName))
                return false;
        }
        return true;
    }

    /**
     * On Nougat and later this uses the public VPN settings action; earlier versions name the
     * settings activity class directly. Both are pinned to the settings package. newTask is needed
     * when context is not an activity. Returns false if startActivity throws, for example when no
     * activity matches.
     */
    public static boolean startVpnSettings(Context context, boolean newTask) {
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setAction(Settings.ACTION_VPN_SETTINGS);
            } else {
                intent.setClassName("com.android.settings", "com.android.settings.Settings$VpnSettingsActivity");
            }
            intent.setPackage("com.android.settings");
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "startVpnSettings: ", e, "sample_melnovel");
        }
        return false;
    }

    /**
     * Returns the app's label, or the given name when it is empty or null or when the lookup
     * fails.
     */
    public static String getApplicationName(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) return packageName;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return pm.getApplicationLabel(packageInfo.applicationInfo).toString();
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "getApplicationName, ", e, "sample_melnovel");
        }
        return packageName;
    }

    public static void openAppStore(Context context) {
        try {
            // The store app's developer page is tried first; if starting it throws, for example
            // when no app handles the market: scheme, the web page is tried. A second failure is
            // only logged.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Example+Publisher")));
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "openAppStore: Open Example Publisher 1: ", e, "sample_melnovel");
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Publisher")));
            } catch (Exception e2) {
                StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "openAppStore: Open Example Publisher 2: ", e2, "sample_melnovel");
            }
        }
    }

    /**
     * Formats with the platform's size units for the context's locale, for example 2048 as about 2
     * kB; on error it falls back to a plain count such as "2048 bytes".
     */
    public static String formatBytes(Context context, long bytes) {
        try {
            return Formatter.formatFileSize(context, bytes);
        } catch (Exception e) {
            Log.e("sample_melnovel", TAG + "formatBytes: " + e);
        }
        return bytes + " bytes";
    }

    public static String formatDate(long milliseconds, String format) {
        // Uses the device's default locale and time zone. An invalid pattern makes
        // SimpleDateFormat throw IllegalArgumentException, which is not caught here.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * True only when the always_on_vpn_app secure setting names this app. A SecurityException
     * while reading it shows a toast and returns false.
     */
    public static boolean isAlwaysOnVpnEnabled(Context context) {
        if (!isAlwaysOnSupported()) return false;
        try {
            String alwaysOnApp = Settings.Secure.getString(context.getContentResolver(), "always_on_vpn_app");
            return alwaysOnApp != null && alwaysOnApp.equals(context.getPackageName());
        } catch (SecurityException e) {
            Log.e("sample_melnovel", TAG + "isAlwaysOnEnabled: " + e);
            Toast.makeText(context, R.string.always_on_mode_not_work_from_s_os, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Returns the raw app uid without the per-user shift used elsewhere, or -1 for an empty name
     * or a failed lookup.
     */
    public static int getApplicationUid(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager mPackageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
                return applicationInfo.uid;
            } catch (Exception e) {
                StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "getApplicationUid, ", e, "sample_melnovel");
            }
        }
        return -1;
    }
}
