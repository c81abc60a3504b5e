/*
 * Shows a prompt for one package, named by the "package_name" extra, offering to keep it blocked,
 * unblock it, or unblock it for good. onCreate reads the app's current wifi and mobile block state
 * and starts binding to XVpnService. Every button leads into onBackPressed, which runs once and
 * pushes the choice to the service. For an unblock choice it clears the uid's block and starts the
 * VPN, and it writes the earlier rules back if the start fails. For a permanent unblock it posts a
 * notification that can restore the block. It finishes by showing a toast and passing on the real
 * back press. Service calls go through vpnService when it is set, and otherwise through intents to
 * XVpnService.
 */
package dev.soldavo.android.melnovel.appmonitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;

import app.permission.UnblockServiceConnection;
import melnovel.db.AppDao;
import ui.listener.VpnServiceInterface;
import app.melnovel.support.NetworkUtils;
import app.melnovel.support.NotificationHelper;
import app.melnovel.support.PreferenceStore;

import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.vpn.XVpnService;

public class UnblockActivity extends BaseActivity {
    /**
     * unblockedForever and unblocked are set by the buttons just before onBackPressed reads them.
     * Both are false for keep-block.
     */
    public boolean unblockedForever;
    public boolean unblocked;
    /**
     * Block state as it was when the prompt opened. It is sent to the service, used to restore
     * rules, and put into the reblock notification's intent.
     */
    public boolean blockedWifi, blockedMobile;
    public String packageName;
    public String appLabel;

    /**
     * Set on the first onBackPressed and never cleared, so the closing work runs only once.
     */
    public boolean isClosing;
    /**
     * Null until something assigns it. Every call on it falls back to an intent to XVpnService
     * while it is null.
     */
    public VpnServiceInterface vpnService;
    public ServiceConnection serviceConnection;
    public Context context;
    public Handler handler;
    public View progressLayout, buttonsLayout;

    public AppDao blockRules;
    public PreferenceStore settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unblock);

        Intent intent = getIntent();
        // With no intent or extra, packageName stays null and the activity finishes before any
        // view, handler or binding is set up. That also leaves serviceConnection null for
        // onDestroy.
        if (getIntent() != null) {
            packageName = intent.getStringExtra("package_name");
        }
        Log.d("app_melnovel", "UnblockActivity: onCreate: package=" + packageName);

        if (packageName == null) {
            finish();
            return;
        }
        this.context = this;

        this.handler = new Handler(getMainLooper());
        this.progressLayout = findViewById(R.id.layout_progress);
        this.buttonsLayout = findViewById(R.id.layout_buttons);

        // The buttons are hidden behind the progress layout while the service binding is under
        // way.
        this.showProgress(true);
        // Posted to the main-looper handler, so bindService runs after onCreate returns.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                serviceConnection = new UnblockServiceConnection(UnblockActivity.this);
                bindService(new Intent(context, XVpnService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        });

        this.blockRules = new AppDao(context);
        this.settings = new PreferenceStore(context);

        this.unblockedForever = false;
        this.unblocked = false;
        blockedWifi = false;
        blockedMobile = false;

        appLabel = NetworkUtils.getApplicationName(context, packageName);
        ((TextView) findViewById(R.id.tv_app_name)).setText(appLabel);

        ImageView appIcon = findViewById(R.id.iv_nb_app_icon);
        Drawable currentIcon = NetworkUtils.getAppIcon(context, packageName, false);
        if (currentIcon != null) {
            appIcon.setImageDrawable(currentIcon);
        }
        // The icon opens MainActivity and finishes without going through onBackPressed, so no
        // rule, VPN or notification change is made.
        appIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, MainActivity.class));
                finish();
            }
        });

        View btnKeepBlock = findViewById(R.id.btn_keep_block);
        btnKeepBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View btnUnblockForever = findViewById(R.id.btn_unblock_forever);
        btnUnblockForever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unblockedForever = true;
                onBackPressed();
            }
        });

        View btnUnblock = findViewById(R.id.btn_unblock);
        btnUnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unblocked = true;
                onBackPressed();
            }
        });

        ImageView ivInternetIcon = findViewById(R.id.iv_net_icon);
        final ImageView ivWifiIcon = findViewById(R.id.iv_wifi_icon);
        final ImageView ivMobileIcon = findViewById(R.id.iv_mobile_icon);

        // In per-network mode the third argument 1 fills blockedWifi and 2 fills blockedMobile.
        // For example, an app blocked on wifi only gives blockedWifi=true and blockedMobile=false.
        if (settings.isBlockPerNetworkType()) {
            ivInternetIcon.setVisibility(View.GONE);
            ivWifiIcon.setVisibility(View.VISIBLE);
            ivMobileIcon.setVisibility(View.VISIBLE);

            if (blockRules.isUseVpnByPackage(packageName, 0, 1)) {
                blockedWifi = true;
                ivWifiIcon.setImageResource(R.drawable.ic_wifi_off);
            } else {
                ivWifiIcon.setImageResource(R.drawable.ic_wifi_on);
            }

            if (blockRules.isUseVpnByPackage(packageName, 0, 2)) {
                blockedMobile = true;
                ivMobileIcon.setImageResource(R.drawable.ic_mobile_off);
            } else {
                ivMobileIcon.setImageResource(R.drawable.ic_mobile_on);
            }
        } else {
            ivInternetIcon.setVisibility(View.VISIBLE);
            ivWifiIcon.setVisibility(View.GONE);
            ivMobileIcon.setVisibility(View.GONE);

            // A single whole-internet rule marks both networks blocked. A failed unblock later
            // restores it as "1","1","1".
            if (blockRules.isUseVpnByPackage(packageName, 0, 0)) {
                blockedWifi = true;
                blockedMobile = true;
                ivInternetIcon.setImageResource(R.drawable.ic_internet_off);
            } else {
                ivInternetIcon.setImageResource(R.drawable.ic_internet_on);
            }
        }

    }

    @Override
    public void onDestroy() {
        Log.d("app_melnovel", "UnblockActivity: onDestroy");

        // serviceConnection is null when onCreate finished early. unbindService throws if the
        // connection is not bound, so the exception is logged instead of stopping onDestroy.
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
            Log.e("app_melnovel", "UnblockActivity: unbindService: " + e);
        }

        if (vpnService != null) {
            vpnService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Taps that come in while the posted work is pending are ignored, so two buttons cannot
        // both apply.
        if (isClosing) {
            Log.e("app_melnovel", "UnblockActivity: onBackPressed: already");
            return;
        }
        isClosing = true;

        this.showProgress(true);

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("app_melnovel", "UnblockActivity: onBackPressed: package=" + packageName + ", unblocked=" + unblocked + ", unblockedForever=" + unblockedForever);

                // ret stays false on the keep-block path and when the uid lookup or rule change
                // fails. That chooses a 0 ms delay and the failure toast.
                boolean ret = false;
                if (packageName != null) {
                    // This runs for every choice, keep-block included. Only the unblocked flag is
                    // passed, so unblockedForever is not sent here.
                    updateInUsePackage(UnblockActivity.this, packageName, unblocked, blockedWifi, blockedMobile);

                    if (unblocked || unblockedForever) {
                        int uid = NetworkUtils.getApplicationUid(context, packageName);
                        // A negative uid, or a false result from setBlockedForUid, skips the VPN
                        // start completely.
                        if (uid >= 0 && blockRules.setBlockedForUid(false, uid, false)) {
                            // Start the VPN directly only when the bound service is unavailable or failed
                            boolean requested = false;
                            // The bound interface is tried first. A RemoteException leaves
                            // requested false, so the intent-based start is used instead.
                            if (vpnService != null) {
                                try {
                                    ret = vpnService.startVpn(false, false, false, false);
                                    requested = true;
                                } catch (RemoteException e) {
                                    Log.e("app_melnovel", "UnblockActivity: reconnectVpn: " + e);
                                }
                            }

                            if (!requested) {
                                ret = XVpnService.requestStartVpn(context, false, false, false, false);
                            }

                            // After a failed start the uid gets its earlier rules back. The first
                            // flag is "1" if either network was blocked: blockedWifi=true and
                            // blockedMobile=false give "1","1","0".
                            if (!ret) {
                                blockRules.setRulesForUid(
                                        false,
                                        String.valueOf(uid),
                                        (blockedWifi || blockedMobile) ? "1" : "0",
                                        blockedWifi ? "1" : "0",
                                        blockedMobile ? "1" : "0");
                            }
                        }

                        // The reblock notification appears only for a permanent unblock whose VPN
                        // start succeeded. Tapping it sends action_reblock_package to XVpnService
                        // with the saved flags.
                        if (unblockedForever && ret) {
                            NotificationHelper notificationHelper = new NotificationHelper(context);
                            Intent reblockIntent = new Intent(context, XVpnService.class);
                            reblockIntent.putExtra("package_name", packageName);
                            reblockIntent.putExtra("blocked_wifi", blockedWifi);
                            reblockIntent.putExtra("blocked_mobile", blockedMobile);
                            reblockIntent.setAction("action_reblock_package");
                            if (notificationHelper.isNougatOrNewer()) {
                                // Distinct type keeps one pending intent per app
                                reblockIntent.setType("action_reblock_package:" + uid);
                            }
                            // The request code is fixed at 1. Intents that differ only in extras
                            // share one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its
                            // extras, so the type set above is what tells apps apart.
                            PendingIntent reblockPendingIntent = PendingIntent.getService(context, 1, reblockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification.Builder builder = new Notification.Builder(context)
                                    .setSmallIcon(R.drawable.ic_internet_on)
                                    .setContentTitle(NetworkUtils.getApplicationName(context, packageName))
                                    .setContentText(context.getString(R.string.notification_warning_unblocked_message))
                                    .setContentIntent(reblockPendingIntent)
                                    .setGroup("group_key_unblocked_apps")
                                    .setAutoCancel(true);
                            // Android O and later need a channel id for the notification to be
                            // shown.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                builder.setChannelId("net_blocker_notification_channel_id_unblocked");
                            }
                            if (notificationHelper.notificationManager != null) {
                                // On Nougat and later each app gets its own id, uid +
                                // NOTIFY_UNBLOCKED, plus a group summary. The older path reuses
                                // one fixed id, so each new unblock replaces the last
                                // notification.
                                if (notificationHelper.isNougatOrNewer()) {
                                    notificationHelper.notificationManager.notify(uid + NotificationHelper.NOTIFY_UNBLOCKED, builder.build());
                                    Notification.Builder summaryBuilder = new Notification.Builder(context)
                                            .setSmallIcon(R.drawable.ic_internet_on)
                                            .setContentTitle(context.getString(R.string.no_recent_apps))
                                            .setGroup("group_key_unblocked_apps")
                                            .setGroupSummary(true)
                                            .setAutoCancel(true);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        summaryBuilder.setChannelId("net_blocker_notification_channel_id_unblocked");
                                    }
                                    NotificationManager manager = notificationHelper.notificationManager;
                                    if (manager != null) {
                                        manager.notify(NotificationHelper.NOTIFY_UNBLOCKED_SUMMARY, summaryBuilder.build());
                                    }
                                } else {
                                    notificationHelper.notificationManager.notify(NotificationHelper.NOTIFY_UNBLOCKED, builder.build());
                                }
                            }
                        }

                    } else {
                        // Keep-block shows the blocked notification for the package again.
                        NotificationHelper notificationHelper = new NotificationHelper(context);
                        notificationHelper.showBlockedNotification(context, packageName, false);
                    }
                }

                Log.d("app_melnovel", "UnblockActivity: onBackPressed");
                // A successful start waits 500 ms before the toast and the close. Every other
                // outcome proceeds at once.
                long delayMillis = ret ? 500 : 0L;
                final boolean succeeded = ret;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The toast appears only for an unblock choice, and its text follows
                        // succeeded. Keep-block closes silently.
                        if (unblocked || unblockedForever) {
                            String msg;
                            if (succeeded) {
                                msg = context.getString(R.string.unblocked_internet_access_for_ps, appLabel);
                            } else {
                                msg = context.getString(R.string.failed_unblock_internet_access_for_ps, appLabel);
                            }
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                        // This is the only place the back press is passed on, to
                        // backPressedDispatcher. The override itself never calls super.
                        backPressedDispatcher.onBackPressed();
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * The two layouts always take opposite states: showProgress(true) shows progress and hides the
     * buttons. INVISIBLE keeps the hidden layout's space in the screen layout.
     */
    public final void showProgress(boolean visible) {
        progressLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        buttonsLayout.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Uses the bound service's updateRules when it is available and returns right away if that
     * succeeds. A null service or a RemoteException falls through to an action_update_package
     * intent carrying the same four values.
     */
    public static void updateInUsePackage(UnblockActivity activity, String name, boolean unblocked, boolean blockedWifi, boolean blockedMobile) {
        if (activity.vpnService != null) {
            try {
                activity.vpnService.updateRules(name, unblocked, blockedWifi, blockedMobile);
                return;
            } catch (RemoteException e) {
                Log.e("app_melnovel", "UnblockActivity: updateInUsePackage: " + e);
            }
        }
        Context context = activity.context;
        try {
            Intent intent = new Intent(context, XVpnService.class);
            intent.setAction("action_update_package");
            intent.putExtra("package_name", name);
            intent.putExtra("unblocked", unblocked);
            intent.putExtra("blocked_wifi", blockedWifi);
            intent.putExtra("blocked_mobile", blockedMobile);
            // On O and later the service is started with startForegroundService; earlier releases
            // use startService. Any exception from either call is logged and dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.e("app_melnovel", "XVpnService: updateInUsePackage: " + e);
        }
    }

}
