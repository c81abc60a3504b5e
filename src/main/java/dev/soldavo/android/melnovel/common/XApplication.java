/*
 * Keeps app state in step across launches and upgrades each time the process starts. It sets up
 * notification channels, asks the quick-settings tile and the widget to refresh, and then runs
 * version-gated migration steps on the PreferenceStore against the stored "version_code". Last, it
 * restarts the VPN when the stored VPN status asks for it. The status it reads is the one
 * XReceiver writes on shutdown and the one XVpnService is asked to act on, so these classes
 * coordinate only through the shared PreferenceStore.
 */
package dev.soldavo.android.melnovel.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.groups.ui.AppGroupManager;
import app.melnovel.support.NetworkUtils;
import app.melnovel.support.NotificationHelper;
import app.melnovel.support.PreferenceStore;
import dev.soldavo.android.melnovel.appwidget.XWidgetProvider;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.quicksetting.XTileService;
import dev.soldavo.android.melnovel.vpn.XVpnService;
import ui.listener.ErrorLogger;

public class XApplication extends Application {
    private static final String TAG = "appmaker_melnovel";
    /**
     * Fallback version, used only when the package manager lookup below fails, so the migrations
     * still have a target version to compare against.
     */
    private static final int CURRENT_VERSION_APP = 52;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "XApplication: onCreate");

        Context context = this.getApplicationContext();
        PreferenceStore ps = new PreferenceStore(context);

        // Channel creation needs API 26 or higher, and any failure here is only logged, so startup
        // still goes on to the tile, widget, migrations and VPN restart.
        try {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannels(this);
            }
        } catch (Exception e) {
            ErrorLogger.logError("XApplication: ", "onCreate: create notification channel failed: ", e, TAG);
        }

        if (NetworkUtils.isSdkAtLeastNougat()) {
            XTileService.requestTileUpdate(this);
        }
        XWidgetProvider.requestUpdate(this);

        //save app version
        {
            // The migration steps below treat an oldVersion of -1 as a first install, with nothing
            // stored yet.
            int oldVersion = ps.getInt("version_code");
            int currentVersion = CURRENT_VERSION_APP;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
                currentVersion = packageInfo.versionCode;
            } catch (Exception e) {
                Log.e(TAG, "XApplication: onCreate: get app version failed: " + CURRENT_VERSION_APP + ", " + e);
            }
            Log.d(TAG, "XApplication: onCreate: update version: " + oldVersion + ">" + currentVersion);

            // The stored version is only ever raised. A downgrade leaves the higher value in
            // place, so no step below runs again on a later launch. Each step fires only when a
            // launch crosses its threshold. For example, 26 to 52 runs the steps for 27, 28, 29,
            // 34, 40, 47 and 48, while 52 to 52 runs none.
            if (oldVersion < currentVersion) {
                ps.putPreference("version_code", Integer.toString(currentVersion));
                Log.d(TAG, "XApplication: onCreate: updated app");
            }

            if (oldVersion < 8 && currentVersion >= 8) {
                ps.setReloadAppList(true);
                Log.d(TAG, "XApplication: onCreate: updated app: need to reload app list");
            }
            if (oldVersion < 13 && currentVersion >= 13) {
                ps.setTipChangeLastTime(System.currentTimeMillis());
            }
            if (oldVersion < 14 && currentVersion >= 14) {
                ps.setReloadAppList(true);
            }
            if (oldVersion < 17 && currentVersion >= 17) {
                ps.setShowGuideTip(true);
                ps.setShowDonateTip(true);
                // "show_on_top" is only set when it is unset (-1). A first install gets 0, while
                // an upgrade from an earlier version gets 1.
                if (ps.getInt("show_on_top") == -1) {
                    if (oldVersion == -1) {
                        ps.setShowOnTop(0);
                    } else {
                        ps.setShowOnTop(1);
                    }
                }
            }
            if (oldVersion < 19 && currentVersion >= 19) {
                ps.setShowGuideTip(true);
            }
            if (oldVersion < 24 && currentVersion >= 24) {
                ps.setShowGuideTip(true);
            }
            if (oldVersion < 25 && currentVersion >= 25) {
                boolean hasAppLocker = NetworkUtils.isInstalledApp(context, "dev.example.android.applocker");
                // The && means the second package lookup runs only when the first package is
                // installed. The ads tip is turned off only when both are present.
                boolean hasFileLocker = hasAppLocker
                        && NetworkUtils.isInstalledApp(context, "dev.example.android.filelocker");
                if (hasAppLocker && hasFileLocker) {
                    ps.setShowAdsTip(false);
                }
            }
            if (oldVersion < 26 && currentVersion >= 26) {
                ps.setTipChangeLastTimeForAds(System.currentTimeMillis());
            }
            if (oldVersion < 27 && currentVersion >= 27) {
                ps.setShowGuideTip(true);
            }
            if (oldVersion < 28 && currentVersion >= 28) {
                if (NetworkUtils.isSdkAtLeastNougat()) {
                    ps.setShowGuideTip(true);
                }
            }
            if (oldVersion < 29 && currentVersion >= 29) {
                //reset 'show_ignore_battery_optimization'
                if (NetworkUtils.isMarshmallowOrLater()) {
                    ps.putPreference("show_ignore_battery_optimization_dialog", Boolean.toString(true));
                }
            }
            if (oldVersion < 34 && currentVersion >= 34) {
                ps.setShowGuideTip(true);
            }
            if (oldVersion < 40 && currentVersion >= 40) {
                ps.setShowGuideTip(true);
            }

            //ver 44
            if (oldVersion == -1 && currentVersion >= 44) {
                ps.putPreference("allow_on_off_via_notification", Boolean.toString(false));
            }

            //ver 47
            if (oldVersion < 47 && currentVersion >= 47) {
                AppGroupManager groupManager = new AppGroupManager(this, null, null);
                groupManager.ensureDefaultGroups();

                ps.setShowGuideTip(true);
            }

            //ver48
            if (oldVersion < 48 && currentVersion >= 48) {
                boolean hasSecureNote = NetworkUtils.isInstalledApp(context, "dev.example.android.securenote");
                if (!hasSecureNote) {
                    ps.setShowAdsTip(true);
                }
            }
        }

        // Statuses 1, 3 and 4 trigger a restart. Status 3 is what XReceiver writes on shutdown
        // when the status was 1 or 4, so a VPN that was on before a reboot is brought back here.
        int vpnStatus = ps.getVpnStatus();
        if (vpnStatus == 1
                || vpnStatus == 3
                || vpnStatus == 4) {
            try {
                Log.d(TAG, "XApplication: onCreate: start vpn");

                boolean started = XVpnService.requestStartVpn(context, false, true, false, false);
                // When the start is refused, the status becomes 2. The ongoing notification is
                // then cancelled and shown again so that it reflects the new status. If an
                // exception is thrown instead, it is only logged and the status is left as it was.
                if (!started) {
                    Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn),
                            Toast.LENGTH_SHORT).show();

                    ps.setVpnStatus(2);
                    NotificationHelper helper = new NotificationHelper(context);
                    helper.cancelOngoingNotification();
                    helper.showOngoingNotificationVerbose(getApplicationContext(),
                            null, ps, null, -1L);
                }
            } catch (Exception e) {
                ErrorLogger.logError("XApplication: ", "onCreate: start vpn failed: ", e, TAG);
            }
        }
    }
}
