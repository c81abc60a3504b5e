/*
 * Runs on a Handler looper to do two jobs for the VPN service: building and establishing the VPN
 * interface, and polling usage statistics to see which app is in the foreground. Setup requests
 * arrive through scheduleVpnSetup as delayed messages whose flags travel in a Bundle, and
 * handleMessage turns them into a VpnService.Builder with per-app allow or disallow rules before
 * it calls establish. Monitoring is a self-renewing loop: startAppMonitor posts a poll message,
 * and each poll posts the next one until stopAppMonitor clears the package list. The inUsePackage
 * and pending* fields are shared between the callers of updateInUsePackage and the looper thread,
 * so they are volatile.
 */
package app.monitor;

import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import melnovel.db.AppDao;

import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.appmonitor.UnblockActivity;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.vpn.XVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import logging.VpnLog;

import app.groups.model.AppEntry;

import app.permission.PermissionHelper;

import app.melnovel.support.NetworkUtils;
import app.melnovel.support.NotificationHelper;
import app.melnovel.support.WakeLockHelper;

import app.log.LogTags;

/**
 * Every message is handled on the looper given to the constructor, while the synchronized public
 * methods may be called from other threads to queue or cancel that work.
 */
public class AppMonitor extends Handler {
    public final static String LOG_PREFIX = LogTags.buildTag(AppMonitor.class, new StringBuilder(), ":");
    /**
     * Serves both as the delay between usage polls and as the width of the usage-stats query
     * window, so changing it changes both.
     */
    public final static long UPDATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(2);
    final private static int MSG_SETUP_VPN = 1;
    final private static int MSG_RESTART_VPN = 2;
    final private static int MSG_APP_MONITOR = 3;

    public final Context context;
    public final VpnCallback vpnService;
    public final NotificationHelper notificationHelper;
    public final PermissionHelper permissionHelper;
    /**
     * Last foreground package seen by the poll, or set by updateInUsePackage; a poll acts only
     * when the foreground package differs from it.
     */
    public volatile String inUsePackage;
    /**
     * Package whose block rules are restored the next time the foreground switches away; null
     * means nothing is pending.
     */
    public volatile String pendingPackage;
    public volatile boolean pendingBlockedWifi;
    public volatile boolean pendingBlockedMobile;
    /**
     * Packages whose arrival in the foreground triggers the unblock screen or notification; null
     * means the monitor loop is stopped.
     */
    public ArrayList<String> monitoredPackages;

    /**
     * Returns false when the looper thread is no longer alive, since a message posted to it would
     * never be handled; otherwise returns whether the message was queued.
     */
    synchronized public boolean scheduleVpnSetup(boolean checkNewApps, boolean ignoreGooglePlay, long timeDelayMs) {
        try {
            if (!this.getLooper().getThread().isAlive()) {
                return false;
            }

            Message msg = Message.obtain();
            msg.what = MSG_SETUP_VPN;

            Bundle bundle = new Bundle();
            // Keys must match those read in handleMessage, where a missing key falls back to
            // checkNewApps=true and ignoreGooglePlay=false.
            bundle.putBoolean("check_new_apps", checkNewApps);
            bundle.putBoolean("ignore_google_play", ignoreGooglePlay);
            msg.setData(bundle);

            return this.sendMessageDelayed(msg, timeDelayMs);
        } catch (Exception e) {
            Log.e("appdev_melnovel", LOG_PREFIX + "establishVpn failed: " + e);
        }
        return false;
    }

    /**
     * A null argument keeps the current list, which lets the poll loop and updateInUsePackage
     * reschedule without replacing it; if no list has ever been set, nothing is scheduled and
     * false is returned.
     */
    synchronized public boolean startAppMonitor(ArrayList<String> originPackages) {
        try {
            if (!this.getLooper().getThread().isAlive()) {
                Log.e("appdev_melnovel", LOG_PREFIX + "startAppMonitor: thread dead");
                return false;
            }

            if (originPackages != null) {
                this.monitoredPackages = originPackages;
                Log.d("appdev_melnovel", LOG_PREFIX + "startAppMonitor: list=" + this.monitoredPackages.size());
            }

            if (this.monitoredPackages == null) {
                Log.e("appdev_melnovel", LOG_PREFIX + "startAppMonitor: list null");
                return false;
            }

            Message msg = Message.obtain();
            msg.what = MSG_APP_MONITOR;

            // Only one poll is queued per call; the handler queues the next one at the end of each
            // poll, which forms a loop every UPDATE_INTERVAL_MS.
            return this.sendMessageDelayed(msg, UPDATE_INTERVAL_MS);
        } catch (Exception e) {
            Log.e("appdev_melnovel", LOG_PREFIX + "startAppMonitor failed: " + e);
        }
        return false;
    }

    /**
     * Nulling the list and removing queued polls both matter: a poll already running sees the null
     * list and does not reschedule itself.
     */
    synchronized public void stopAppMonitor() {
        this.monitoredPackages = null;
        this.removeMessages(MSG_APP_MONITOR);
        Log.d("appdev_melnovel", LOG_PREFIX + "stopAppMonitor");
    }

    /**
     * Called when the user has chosen to unblock an app: the removal and restart push the next
     * poll a full interval ahead, so the poll does not at once treat the app as a foreground
     * switch.
     */
    synchronized public void updateInUsePackage(String packageName, boolean isUnblocked, boolean blockedWifi, boolean blockedMobile) {
        this.removeMessages(MSG_APP_MONITOR);
        this.startAppMonitor(null);
        this.inUsePackage = packageName;

        // With isUnblocked the previous wifi and mobile block flags are kept, so the poll can
        // restore them once the user leaves this app.
        if (isUnblocked) {
            pendingPackage = packageName;
            pendingBlockedWifi = blockedWifi;
            pendingBlockedMobile = blockedMobile;
        } else {
            pendingPackage = null;
            pendingBlockedWifi = false;
            pendingBlockedMobile = false;
        }

        Log.d("appdev_melnovel", LOG_PREFIX + "updateInUsePackage:"
                + inUsePackage + "," + isUnblocked + "," + pendingBlockedWifi + "," + pendingBlockedMobile);
    }

    /**
     * The list starts null, so the monitor stays idle until startAppMonitor is called with a list.
     */
    public AppMonitor(Context context, VpnCallback vpnService, Looper looper) {
        super(looper);

        this.context = context;
        this.vpnService = vpnService;
        notificationHelper = new NotificationHelper(context);
        permissionHelper = new PermissionHelper(context);
        monitoredPackages = null;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_SETUP_VPN) {
            Log.d("appdev_melnovel", LOG_PREFIX + "handleMessage:msg=" + msg.what);

            Bundle bundle = msg.getData();
            // Defaults apply when a message arrives without the Bundle keys set by
            // scheduleVpnSetup.
            boolean checkNewApps = bundle.getBoolean("check_new_apps", true);
            boolean ignoreGooglePlay = bundle.getBoolean("ignore_google_play", false);

            // The cast assumes the callback passed to the constructor is the XVpnService instance.
            XVpnService xVpnService = ((XVpnService) vpnService);

            // Cleared once the setup has stopped the VPN
            boolean releaseWakeLock = true;

            try {
                // Status value 2 is checked before any tunnel work, so a setup that was queued
                // before the user turned the VPN off stops here.
                if (xVpnService.settings.getVpnStatus() == 2) {
                    VpnLog.error("XVpnService: setupVpn: establishing but turned off");
                    xVpnService.stopVpn(true);
                    releaseWakeLock = false;
                    xVpnService.setupInProgress = false;
                    return;
                }

                // No sense creating tunnel if no network connectivity
                if (xVpnService.callbackRegistered &&
                        !NetworkUtils.hasActiveNetwork(xVpnService.appContext) &&
                        xVpnService.settings.isSuspendWhenNoNetwork()) {
                    // This branch leaves releaseWakeLock true, so the finally block still releases
                    // the wake lock, unlike the branches that call stopVpn(true).
                    VpnLog.error("XVpnService: setupVpn: establishing but no active network, keep service");
                    Toast.makeText(xVpnService.appContext,
                            xVpnService.appContext.getResources().getString(R.string.automatically_turn_on_net_blocker_when_network_is_active_2),
                            Toast.LENGTH_SHORT).show();
                    xVpnService.stopVpn(false);
                    xVpnService.setupInProgress = false;
                    return;
                }

                VpnLog.info("XVpnService: setupVpn: establishing");

                VpnService.Builder builder = xVpnService.new Builder();
                // The interface gets one IPv4 and one IPv6 host address, /32 and /128.
                builder.addAddress("10.1.10.1", 32);
                builder.addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128);
                builder.addRoute("0.0.0.0", 0);
                builder.addRoute("2000::", 3);

                if (checkNewApps) {
                    List<ApplicationInfo> applications = NetworkUtils.getInstalledApplications(xVpnService.appContext);
                    if (applications != null) {
                        // The flag is cleared as soon as the installed list could be read, even
                        // when the hash shows no change.
                        xVpnService.checkNewApps = false;

                        int listHash = NetworkUtils.computeListHash(applications);
                        // The stored app table is rebuilt only when the hash of the installed list
                        // differs from the saved one; an empty result leaves the old table and old
                        // hash in place, so the next setup tries again.
                        if (xVpnService.settings.getInstalledAppsHashCode() != listHash) {
                            VpnLog.info("XVpnService: setupVpn: updating app list");
                            ArrayList<AppEntry> appList = NetworkUtils.getAppList(
                                    xVpnService.appContext,
                                    xVpnService.ruleStore,
                                    null,
                                    xVpnService.settings,
                                    applications,
                                    true,
                                    false);
                            if (appList.size() > 0) {
                                xVpnService.ruleStore.deleteAllApps(false);
                                xVpnService.ruleStore.addApps(false, appList);
                                xVpnService.settings.setInstalledAppsHashCode(listHash);
                                xVpnService.settings.setReloadAppList(false);
                                appList.clear();
                            }
                            VpnLog.info("XVpnService: setupVpn: updated app list");
                        }
                    }
                }

                // With per-network-type blocking off, 0 is used for both the stored network type
                // and the rule lookups below.
                int networkType =
                        xVpnService.settings.isBlockPerNetworkType() ?
                                xVpnService.activeNetwork :
                                0;

                xVpnService.settings.setNetworkType(networkType);

                int counter = 0;

                // Two builder modes: when the default is to route through the VPN, listed apps are
                // excluded; otherwise only the listed apps are included. The builder does not
                // allow mixing both kinds of call.
                if (xVpnService.ruleStore.isUseVpn(0, networkType)) {
                    List<String> packages = xVpnService.ruleStore.getPackagesNotUseVpn(0, networkType);
                    for (String packageName : packages) {
                        // counter counts only packages the service actually excluded, and it is
                        // later stored as the number of unblocked apps.
                        if (xVpnService.disallowApp(builder, packageName)) {
                            counter++;
                        }
                    }

                    if (ignoreGooglePlay) {
                        xVpnService.disallowApp(builder, "com.android.vending");
                        xVpnService.disallowApp(builder, "com.google.android.gms");
                    }

                    // The service's own package is always excluded in this mode.
                    xVpnService.disallowApp(builder, xVpnService.appContext.getPackageName());
                    packages.clear();
                } else {
                    List<String> packages = xVpnService.ruleStore.getPackagesUseVpn(0, networkType);
                    boolean allowed = false;
                    int removed = 0;

                    // With ignoreGooglePlay set, the two listed packages are skipped and counted
                    // as removed without being added to the tunnel.
                    for (String packageName : packages) {
                        if (ignoreGooglePlay &&
                                ("com.android.vending".equals(packageName) || "com.google.android.gms".equals(packageName))) {
                            removed++;
                            continue;
                        }

                        if (xVpnService.allowApp(builder, packageName)) {
                            allowed = true;
                            removed++;
                        }
                    }

                    packages.clear();
                    if (!allowed) {
                        // No app was added to the VPN; fall back to a package without internet use
                        String packageName = NetworkUtils.getNonInternetPackage(xVpnService.appContext);
                        // If even the fallback package cannot be added, the setup gives up below
                        // rather than establish a tunnel with no allowed apps.
                        if (xVpnService.allowApp(builder, packageName)) {
                            allowed = true;
                        }

                        VpnLog.info("XVpnService: setupVpn: no blocked apps: added=" + allowed);
                    }

                    // Example: 10 stored apps, 3 allowed and 1 skipped gives removed=4 and
                    // counter=6, the number stored as unblocked apps.
                    counter = xVpnService.ruleStore.getAppCount() - removed;

                    if (!allowed) {
                        VpnLog.error("XVpnService: setupVpn: failed, no blocked apps");
                        Toast.makeText(xVpnService.appContext,
                                xVpnService.appContext.getResources().getString(R.string.no_blocked_apps_selected),
                                Toast.LENGTH_SHORT).show();
                        xVpnService.stopVpn(true);
                        releaseWakeLock = false;
                        xVpnService.settings.setUnblockedApps(0);
                        xVpnService.setupInProgress = false;
                        return;
                    }
                }

                // A failed establish is treated like a null interface
                try {
                    // The session name and configure intent are set only now, after every allow or
                    // disallow call has been made.
                    xVpnService.tunInterface = builder.
                            setSession(xVpnService.getString(R.string.app_name)).
                            setConfigureIntent(PendingIntent.getActivity(xVpnService.appContext, 0, new Intent(xVpnService.appContext, MainActivity.class),
                                    PendingIntent.FLAG_UPDATE_CURRENT)).establish();
                } catch (Exception e) {
                    VpnLog.error("XVpnService: setupVpn: establish: " + e);
                    xVpnService.tunInterface = null;
                }

                // A null interface means the user has not granted VPN permission or establish
                // failed; the service stops and the wake lock is left alone.
                if (xVpnService.tunInterface == null) {
                    VpnLog.error("XVpnService: setupVpn: failed, stop service");
                    Toast.makeText(xVpnService.appContext,
                            xVpnService.appContext.getResources().getString(R.string.failed_to_establish_vpn),
                            Toast.LENGTH_SHORT).show();
                    xVpnService.stopVpn(true);
                    releaseWakeLock = false;
                    xVpnService.settings.setUnblockedApps(0);
                    xVpnService.setupInProgress = false;
                    return;
                }

                VpnLog.info("XVpnService: setupVpn: established: " + xVpnService.tunInterface);

                // The baseline time is set only once, so later re-establishes keep the earlier
                // start time shown in the notification.
                if (xVpnService.bytesBaseline < 0) {
                    xVpnService.bytesBaseline = System.currentTimeMillis();
                }

                xVpnService.settings.setVpnStatus(1);
                xVpnService.settings.setUnblockedApps(counter);
                // The old ongoing notification is cancelled before the verbose one is shown; if
                // showing it fails, the VPN is stopped below.
                xVpnService.notifier.cancelOngoingNotification();

                if (xVpnService.notifier.showOngoingNotificationVerbose(
                        xVpnService.appContext,
                        xVpnService.ruleStore,
                        xVpnService.settings,
                        NetworkUtils.formatBytes(xVpnService.appContext, xVpnService.reducedBytes),
                        xVpnService.bytesBaseline)) {
                    VpnLog.info("XVpnService: setupVpn: unblockedAppsNum=" + counter);
                    xVpnService.setupInProgress = false;

                    // The updater starts only if at least one app is blocked, that is stored count
                    // minus unblocked count is above zero, and the setting to view blocked data
                    // usage is on.
                    if ((xVpnService.ruleStore.getAppCount() - counter) > 0 &&
                            xVpnService.settings.isViewBlockedDataUsage()) {
                        VpnLog.info("XVpnService: setupVpn: start updater: reduced=" + xVpnService.reducedBytes);
                        xVpnService.startUpdater();
                    }

                    if (xVpnService.settings.isAppMonitorEnabled()) {
                        ArrayList<String> backgroundPackages = xVpnService.ruleStore.getPackagesShowingWarning(0, networkType);
                        // An empty warning list stops the monitor rather than starting a loop that
                        // could never match.
                        if (backgroundPackages.size() > 0) {
                            if (!xVpnService.appMonitor.startAppMonitor(backgroundPackages)) {
                                Toast.makeText(xVpnService.appContext, R.string.failed_to_start_app_monitor, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            xVpnService.appMonitor.stopAppMonitor();
                        }
                    } else {
                        xVpnService.appMonitor.stopAppMonitor();
                    }

                    VpnLog.info("XVpnService: setupVpn: closing old interface");
                    // The previous interface is closed only after the new one is up and its
                    // notification shown, so traffic always has a tunnel during a re-setup.
                    xVpnService.closeInterface(xVpnService.oldInterface);
                    xVpnService.stopTime = System.currentTimeMillis();
                    return;
                }

                VpnLog.error("XVpnService: setupVpn: can't show notification, stop service");
                Toast.makeText(xVpnService.appContext,
                        xVpnService.appContext.getResources().getString(R.string.failed_to_establish_vpn),
                        Toast.LENGTH_SHORT).show();
                xVpnService.stopVpn(true);
                releaseWakeLock = false;
                xVpnService.settings.setUnblockedApps(0);
                xVpnService.setupInProgress = false;

            } catch (Exception e) {
                VpnLog.error("XVpnService: setupVpn: establishing: exception: " + e);
                xVpnService.stopVpn(true);
                releaseWakeLock = false;
                xVpnService.setupInProgress = false;
            } finally {
                // The flag is false on every path that calls stopVpn(true), and true on the
                // success path and the no-network path.
                if (releaseWakeLock) {
                    WakeLockHelper.releaseWakeLock(xVpnService.appContext);
                }
            }
        } else if (msg.what == MSG_RESTART_VPN) {
            // Restart messages are only logged here.
            Log.d("appdev_melnovel", LOG_PREFIX + "handleMessage:msg=" + msg.what);
        } else if (msg.what == MSG_APP_MONITOR) {
            // A poll that was already queued when stopAppMonitor ran finds the list null and ends
            // the loop by not rescheduling.
            if (this.monitoredPackages != null) {
                // Most recently used app within the last interval
                long now = System.currentTimeMillis();
                // Only the last UPDATE_INTERVAL_MS is queried; if no app was used in that window
                // the list is empty and the foreground package stays unchanged.
                List<UsageStats> usageStatsList = permissionHelper.usageStatsManager.queryUsageStats(
                        UsageStatsManager.INTERVAL_BEST, now - UPDATE_INTERVAL_MS, now);
                String currentPackage = null;
                if (usageStatsList != null && usageStatsList.size() > 0) {
                    TreeMap<Long, UsageStats> sortedStats = new TreeMap<>();
                    for (UsageStats usageStats : usageStatsList) {
                        // Keyed by last-used time; two entries with the same time keep the one
                        // that comes later in the list.
                        sortedStats.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (!sortedStats.isEmpty()) {
                        UsageStats latestStats = sortedStats.get(sortedStats.lastKey());
                        // The newest entry counts only if it shows some foreground time, so a
                        // package touched in the background is not taken as the foreground app.
                        if (latestStats != null && latestStats.getTotalTimeInForeground() > 0) {
                            currentPackage = latestStats.getPackageName();
                        }
                    }
                }

                // One hard-coded package is never treated as a foreground switch, so opening it
                // neither restores pending rules nor triggers the unblock screen.
                if (currentPackage != null && !currentPackage.equals(inUsePackage) && !currentPackage.equals("dev.example.android.applocker")) {
                    if (pendingPackage != null) {
                        // A negative uid means the pending package could not be resolved, perhaps
                        // because it was uninstalled; its rules are then dropped without changes.
                        int uid = NetworkUtils.getApplicationUid(context, pendingPackage);

                        if (uid >= 0) {
                            AppDao appDefinitions = new AppDao(context);
                            // The rules are restored only while the package is still set not to
                            // use the VPN.
                            if (!appDefinitions.isUseVpnByPackage(pendingPackage, 0, 0)) {
                                Toast.makeText(context, context.getString(R.string.blocked_internet_access_for_ps,
                                                NetworkUtils.getApplicationName(context, pendingPackage)),
                                        Toast.LENGTH_SHORT).show();
                                // The first flag is set when either network was blocked; for
                                // example wifi blocked and mobile not gives "1","1","0".
                                appDefinitions.setRulesForUid(
                                        true,
                                        String.valueOf(uid),
                                        pendingBlockedWifi || pendingBlockedMobile ? "1" : "0",
                                        pendingBlockedWifi ? "1" : "0",
                                        pendingBlockedMobile ? "1" : "0");
                                // The rule change takes effect only after the VPN is rebuilt, so a
                                // restart is requested at once.
                                XVpnService.requestStartVpn(context, false, false, false, false);
                            }
                        }

                        // Pending state is cleared whether or not rules were restored, so each
                        // unblock is restored at most once.
                        pendingPackage = null;
                        pendingBlockedWifi = false;
                        pendingBlockedMobile = false;
                    }

                    // Updated before the list check, so staying in a monitored app does not show
                    // the unblock screen again on every poll.
                    inUsePackage = currentPackage;
                    if (notificationHelper.notificationManager != null) {
                        // The blocked-app notification is cancelled on every foreground switch.
                        notificationHelper.notificationManager.cancel(NotificationHelper.NOTIFY_BLOCKED);
                    }

                    if (monitoredPackages.contains(inUsePackage)) {
                        // Without overlay permission an activity cannot be launched over another
                        // app, so a notification takes its place.
                        if (!permissionHelper.canDrawOverlays()) {
                            notificationHelper.showBlockedNotification(context, inUsePackage, true);
                        } else {
                            Intent intent = new Intent(context, UnblockActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // NEW_TASK is needed to start an activity from a non-activity context,
                            // CLEAR_TASK replaces any earlier unblock screen, and NO_HISTORY keeps
                            // it off the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.putExtra("package_name", inUsePackage);
                            context.startActivity(intent);
                        }
                    }
                }

                // Start again
                this.startAppMonitor(null);
            }
        }
    }
}
