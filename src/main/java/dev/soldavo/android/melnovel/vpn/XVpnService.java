/*
 * Runs the app's VPN service. Static helpers check VPN permission and send start or stop intents,
 * and onStartCommand dispatches those intents. setupVpn keeps a persisted status (4 connecting, 3
 * suspended, 2 stopped) and passes the remaining setup to appMonitor.scheduleVpnSetup, whose
 * monitor runs on a background HandlerThread's looper. A network callback, an apps content
 * observer and a package/locale receiver are registered in onCreate and removed in onDestroy; they
 * re-run setup or stop the tunnel as connectivity and installed apps change. setupInProgress stops
 * setups from overlapping, and an updater thread counts bytes read from the tunnel for the ongoing
 * notification.
 */
package dev.soldavo.android.melnovel.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.monitor.AppMonitor;
import app.monitor.VpnCallback;

import app.groups.model.AppEntry;

import dev.soldavo.android.melnovel.lite.R;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.melnovel.support.NetworkUtils;
import app.melnovel.support.DialogUtils;
import app.melnovel.support.NotificationHelper;
import app.melnovel.support.PreferenceStore;
import app.melnovel.support.ProviderUris;
import app.melnovel.support.WakeLockHelper;

import melnovel.db.AppDao;

import ui.listener.ErrorLogger;
import ui.listener.StringBuilderErrorLogger;
import ui.listener.VpnServiceInterface;

/**
 * Implements VpnCallback itself and passes this instance twice to the AppMonitor constructor in
 * onCreate.
 */
public class XVpnService extends VpnService implements VpnCallback {
  public static final int DEBUG_LEVEL = 0;
  /**
   * Current tunnel descriptor. stopVpn closes it, the updater thread reads from it, and setupVpn
   * copies it into oldInterface before scheduling a new setup.
   */
  public ParcelFileDescriptor tunInterface = null;
  /**
   * Previous tunnel descriptor. When it is non-null, the next setupVpn waits out the rest of a
   * 2-second window measured from stopTime.
   */
  public ParcelFileDescriptor oldInterface = null;
  public Thread updaterThread;
  public AppMonitor appMonitor;
  public HandlerThread handlerThread;
  /**
   * Running total of bytes the updater thread reads from the tunnel. A start request with
   * resetReducedBytes sets it back to 0.
   */
  public long reducedBytes;
  /**
   * Set to -1 in onCreate and on every reset, and passed to the notification helper along with the
   * byte text.
   */
  public long bytesBaseline;
  /**
   * Time in ms of the last stopVpn, or of onCreate, used to compute how long setupVpn waits before
   * building a new tunnel.
   */
  public long stopTime;
  public PreferenceStore settings;
  public NotificationHelper notifier;
  /**
   * 1 for Wi-Fi, 2 for mobile, -1 for none or other. Each new network is compared against it, so
   * setup re-runs only when the type actually changes.
   */
  public volatile int activeNetwork = -1;
  /**
   * True only while the network callback is registered. onLost ignores events while it is false,
   * and setupVpn checks for an active network only while it is true.
   */
  public volatile boolean callbackRegistered = false;
  /**
   * Blocks overlapping setups. setupVpn sets it, every failure path in setupVpn clears it, and the
   * network callbacks clear it when per-network blocking forces a new setup.
   */
  public volatile boolean setupInProgress = false;
  /**
   * Remembered from the last start request so that setups triggered by the network reuse it.
   */
  public volatile boolean checkNewApps = true;
  /**
   * True from onCreate until the first onStartCommand that carries an action. While it is true,
   * network callbacks skip setupVpn and an action-less start stops the service.
   */
  public boolean created = true;
  public AppDao ruleStore;
  public Context appContext;

  // returns an Intent when user permission is needed, 1 when already prepared,
  // 3 when unavailable in always-on mode and 4 on error
  public static Object prepareVpn(Context context) {
    boolean alwaysOnVpnAppExists = false;
    Intent intent;
    try {
      // VpnService.prepare returns null once the user has granted permission, otherwise the
      // consent Intent. Its IllegalStateException is mapped to code 3 below.
      intent = VpnService.prepare(context);
    } catch (IllegalStateException ex) {
      // Legacy Always-on mode
      Log.e("app_melnovel", "XVpnService: prepareVpn: unavailable in Legacy Always-on mode");
      Toast.makeText(context, context.getResources().getString(R.string.do_not_support_in_always_on_mode),
          Toast.LENGTH_LONG).show();
      return 3;
    } catch (Exception ex) {
      Log.e("app_melnovel", "XVpnService: prepareVpn: exception: " + ex);
      Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn), Toast.LENGTH_SHORT)
          .show();
      return 4;
    }
    // A consent Intent is returned only if the secure setting names no always-on VPN app; if it
    // does, code 3 is returned instead.
    if (intent != null) {
      if (NetworkUtils.isAlwaysOnSupported()) {
        try {
          // If reading this setting throws SecurityException, alwaysOnVpnAppExists stays false, so
          // the Intent is still returned after the toast.
          if (!TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), "always_on_vpn_app"))) {
            alwaysOnVpnAppExists = true;
          }
        } catch (SecurityException ex) {
          Log.e("app_melnovel", NetworkUtils.TAG + "isExistAlwaysOnVpnApp: " + ex);
          Toast.makeText(context, R.string.always_on_mode_not_work_from_s_os, Toast.LENGTH_SHORT).show();
        }
      }
      if (alwaysOnVpnAppExists) {
        Log.e("app_melnovel", "XVpnService: prepareVpn: unavailable in Always-on mode");
        Toast.makeText(context, context.getResources().getString(R.string.do_not_support_in_always_on_mode),
            Toast.LENGTH_LONG).show();
        return 3;
      }
      Log.d("app_melnovel", "XVpnService: prepareVpn: request user permission");
      return intent;
    } else {
      Log.d("app_melnovel", "XVpnService: prepareVpn: already got user permission");
      return 1;
    }
  }

  // handy method and accessible from outside of vpn service
  public static boolean requestStartVpn(Context context, boolean prepared, boolean checkNewApps,
      boolean resetReducedBytes, boolean ignoreGooglePlay) {
    // Uses an empty trigger method and no wake lock. Returns false only if building or sending the
    // intent threw.
    return sendStartVpn(context, "", false, prepared, checkNewApps, resetReducedBytes, ignoreGooglePlay);
  }

  /**
   * Packs every start option as an extra under action_start_vpn, which onStartCommand switches on.
   * Returns false if sending throws, which appsObserver treats as a failed start.
   */
  public static boolean sendStartVpn(Context context, String triggerMethod, boolean wakeupDevice, boolean prepared,
      boolean checkNewApps, boolean resetReducedBytes, boolean ignoreGooglePlay) {
    try {
      // This lock has a timeout. onStartCommand takes another lock without a timeout when
      // wakeup_needed is set.
      if (wakeupDevice)
        WakeLockHelper.acquireWakeLock(context, WakeLockHelper.timeoutMillis);
      Intent intent = new Intent(context, XVpnService.class);
      intent.setAction("action_start_vpn");
      intent.putExtra("trigger_method", triggerMethod);
      intent.putExtra("wakeup_needed", wakeupDevice);
      intent.putExtra("prepared_vpn", prepared);
      intent.putExtra("check_new_apps", checkNewApps);
      intent.putExtra("reset_reduced_bytes", resetReducedBytes);
      intent.putExtra("ignore_google_play", ignoreGooglePlay);
      // From API 26 a service started from the background must use startForegroundService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } catch (Exception ex) {
      ErrorLogger.logError("XVpnService: ", "sendStartVpn: ", ex, "app_melnovel");
      return false;
    }
    return true;
  }

  /**
   * Delivered the same way as sendStartVpn but with action_stop_vpn and no result; failures are
   * only logged.
   */
  public static void sendStopVpn(Context context, String triggerMethod, boolean wakeupDevice) {
    try {
      if (wakeupDevice)
        WakeLockHelper.acquireWakeLock(context, WakeLockHelper.timeoutMillis);
      Intent intent = new Intent(context, XVpnService.class);
      intent.setAction("action_stop_vpn");
      intent.putExtra("trigger_method", triggerMethod);
      intent.putExtra("wakeup_needed", wakeupDevice);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } catch (Exception ex) {
      ErrorLogger.logError("XVpnService: ", "sendStopVpn: ", ex, "app_melnovel");
    }
  }

  /**
   * Builder.addAllowedApplication throws for an unknown package, or when disallowed apps were
   * already added. This returns false instead, so the caller can skip that package.
   */
  public final boolean allowApp(Builder builder, String packageName) {
    try {
      builder.addAllowedApplication(packageName);
      return true;
    } catch (Exception ex) {
      Log.e("app_melnovel", "XVpnService: Failed to addAllowedApplication: " + packageName + ", " + ex);
      return false;
    }
  }

  /**
   * Mirror of allowApp for the disallowed list, which can't be mixed with allowed apps in one
   * builder.
   */
  public final boolean disallowApp(Builder builder, String packageName) {
    try {
      builder.addDisallowedApplication(packageName);
      return true;
    } catch (Exception ex) {
      Log.e("app_melnovel", "XVpnService: Failed to addDisallowedApplication: " + packageName + ", " + ex);
      return false;
    }
  }

  /**
   * Accepts null, and logs and swallows close errors, so stopVpn can close both descriptors one
   * after the other.
   */
  public final void closeInterface(ParcelFileDescriptor fd) {
    if (fd != null) {
      try {
        Log.d("app_melnovel", "XVpnService: closeInterface: " + fd);
        fd.close();
      } catch (Exception ex) {
        Log.e("app_melnovel", "XVpnService: closeInterface: error: " + ex.toString());
      }
    }
  }

  // returns 4 when starting or already starting, 3 when suspended and 2 when stopped
  public final synchronized int setupVpn(boolean prepared, boolean checkNewApps, boolean ignoreGooglePlay) {
    NetworkUtils.handleIfPaidFeatureDisabled(appContext, settings, null, null);
    Log.d("app_melnovel", "XVpnService: setupVpn: prepared=" + prepared + ", net=" + activeNetwork + ", checkNewApps="
        + checkNewApps + ", callback=" + callbackRegistered + ", play=" + ignoreGooglePlay);
    // status 4: connecting
    settings.setVpnStatus(4);
    // The notification switches to connecting before the in-progress check, so even an ignored
    // duplicate call refreshes it.
    notifier.cancelOngoingNotification();
    notifier.showOngoingNotificationVerbose(appContext, ruleStore, settings, null, bytesBaseline);

    // A second call while a setup is pending returns 4 at once, so callers read it as "starting".
    if (setupInProgress) {
      Log.d("app_melnovel", "XVpnService: setupVpn: already setting, ignored");
      return 4;
    } else {
      setupInProgress = true;
    }

    // Unprepared requests check permission again. An Intent result means user consent is needed:
    // the service stops permanently and sends the pending intent from
    // NotificationHelper.startVpnIntent.
    if (!prepared) {
      Object result = prepareVpn(appContext);
      Log.d("app_melnovel", "XVpnService: setupVpn: prepareVpn: " + result);
      if (result instanceof Intent) {
        Toast
            .makeText(appContext, getResources().getString(R.string.can_not_prepare_vpn_open_app_and_try_again),
                Toast.LENGTH_SHORT)
            .show();
        Log.e("app_melnovel", "XVpnService: setupVpn: can't prepareVpn, stop service");
        stopVpn(true);
        setupInProgress = false;
        DialogUtils.closeNotificationPanel(XVpnService.this);
        try {
          NotificationHelper.startVpnIntent(this, NotificationHelper.NOTIFY_OFF, true).send();
        } catch (Exception e) {
          Log.e("app_melnovel", "XVpnService: setupVpn: start activity: " + e);
        }
        return 2;
      } else if (result instanceof Integer) {
        int resultCode = (int) result;
        if (resultCode == 3) {
          Log.e("app_melnovel", "XVpnService: setupVpn: can't prepareVpn because of always-on mode, stop service");
          stopVpn(true);
          setupInProgress = false;
          return 2;
        } else if (resultCode == 4) {
          Log.e("app_melnovel", "XVpnService: setupVpn: can't prepareVpn because of exception, stop service");
          stopVpn(true);
          setupInProgress = false;
          return 2;
        }
      }
    }

    // With no active network and suspend enabled, the VPN is suspended (status 3) but the service
    // is kept, so a later network callback can resume it.
    if (callbackRegistered) {
      if (!NetworkUtils.hasActiveNetwork(appContext) && settings.isSuspendWhenNoNetwork()) {
        Log.e("app_melnovel", "XVpnService: setupVpn: no active network, keep service");
        Toast
            .makeText(appContext, appContext.getResources().getString(R.string.automatically_turn_on_net_blocker_when_network_is_active_2), Toast.LENGTH_SHORT)
            .show();
        stopVpn(false);
        setupInProgress = false;
        return 3;
      }
    }

    // Example: a stop 500 ms ago gives a 1500 ms delay; a stop 3 s ago gives -1000, which is
    // clamped to 0.
    long prepareDelayMs = 0;
    if (oldInterface != null) {
      // wait up to 2 seconds from stopping so the old vpn interface is released
      prepareDelayMs = 2000L - (System.currentTimeMillis() - stopTime);
      if (prepareDelayMs < 0)
        prepareDelayMs = 0;
      Log.e("app_melnovel", "XVpnService: setupVpn: wait for closing old interface: " + prepareDelayMs);
    }

    // close old interface before creating a new one, if one needed to be closed
    oldInterface = tunInterface;
    // Interrupting the updater stops it reading the descriptor being replaced. The descriptor
    // itself is not closed here.
    if (oldInterface != null) {
      Log.d("app_melnovel", "XVpnService: setupVpn: stopping current");
      stopUpdaterThread();
    }

    // The computed delay goes to scheduleVpnSetup. A true result means setup is queued, and
    // setupInProgress stays set.
    if (appMonitor.scheduleVpnSetup(checkNewApps, ignoreGooglePlay, prepareDelayMs)) {
      return 4;
    } else {
      // start failed, so stop
      Log.e("app_melnovel", "XVpnService: setupVpn: failed to establishVpn, stop service");
      stopVpn(true);
      setupInProgress = false;
      return 2;
    }
  }

  /**
   * Only sets the interrupt flag. The updater checks it before each read and every 10 ms while
   * waiting, so a read already blocked is not cut short by this call alone.
   */
  public final void stopUpdaterThread() {
    if (updaterThread != null) {
      try {
        updaterThread.interrupt();
      } catch (Exception ex) {
        Log.d("app_melnovel", "XVpnService: stopUpdaterThread: " + ex);
      }
    }
  }

  /**
   * Closes both descriptors in either mode. Permanent mode also clears them, sets status 2, leaves
   * foreground and stops the service. Otherwise status becomes 3 and the references are kept for
   * the next setupVpn.
   */
  public final synchronized void stopVpn(boolean permanent) {
    closeInterface(tunInterface);
    closeInterface(oldInterface);
    // Recorded so the next setupVpn can wait out what remains of the 2-second window.
    stopTime = System.currentTimeMillis();

    stopUpdaterThread();

    if (permanent) {
      tunInterface = null;
      oldInterface = null;
      // status 2: stopped
      settings.setVpnStatus(2);
      try {
        stopForeground(true);
      } catch (Exception ex) {
        Log.e("app_melnovel", "XVpnService: stopVpn: stopForeground: " + ex.toString());
      }
      notifier.onRulesChanged();
      notifier.cancelOngoingNotification();
      notifier.showOngoingNotificationVerbose(getApplicationContext(), ruleStore, settings, null, -1);
    } else {
      // keep service, so only update notification
      // status 3: suspended
      settings.setVpnStatus(3);
      notifier.cancelOngoingNotification();
      // The suspended notification shows the formatted count of bytes collected so far.
      notifier.showOngoingNotificationVerbose(appContext, ruleStore, settings,
          NetworkUtils.formatBytes(appContext, reducedBytes), bytesBaseline);
    }
    if (permanent) {
      stopSelf();
    }
  }

  /**
   * Binder handed to binds that are not the system VPN bind. startVpn reports true only when
   * setupVpn returns 4 (starting or already starting).
   */
  public class VpnBinder extends VpnServiceInterface.VpnServiceStub {

    @Override
    public void updateRules(String packageName, boolean unblocked, boolean blockedWifi, boolean blockedMobile) {
      appMonitor.updateInUsePackage(packageName, unblocked, blockedWifi, blockedMobile);
    }

    @Override
    public boolean startVpn(boolean prepared, boolean checkNewApps, boolean resetReducedBytes, boolean ignoreGooglePlay) {
      // Stored so that later setups triggered by the network reuse the same flag.
      XVpnService.this.checkNewApps = checkNewApps;
      if (resetReducedBytes) {
        XVpnService.this.reducedBytes = 0;
        XVpnService.this.bytesBaseline = -1;
      }
      return setupVpn(prepared, XVpnService.this.checkNewApps, ignoreGooglePlay) == 4;
    }

  }

  @Override
  public IBinder onBind(Intent intent) {
    // VpnService.onBind returns its own binder only for the VpnService.SERVICE_INTERFACE action;
    // every other bind gets a VpnBinder.
    IBinder vpnServiceIBinder = super.onBind(intent);
    if (vpnServiceIBinder != null) {
      Log.d("app_melnovel", "XVpnService: onBind: VpnService");
      return vpnServiceIBinder;
    } else {
      Log.d("app_melnovel", "XVpnService: onBind: Unblock");
      return new VpnBinder();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Log.d("app_melnovel", "XVpnService: onCreate");

    appContext = this;
    ruleStore = new AppDao(appContext);
    settings = new PreferenceStore(appContext);
    notifier = new NotificationHelper(appContext);

    // AppMonitor gets this thread's looper, so its queued work runs off the main thread. onDestroy
    // clears the monitor's messages before quitting the thread.
    handlerThread = new HandlerThread("XVpnService_EventHandlerThread");
    handlerThread.start();
    appMonitor = new AppMonitor(this, this, handlerThread.getLooper());

    created = true;

    reducedBytes = 0;
    bytesBaseline = -1;
    stopTime = System.currentTimeMillis();

    // Any change under the apps URI, descendants included, sends a new start request through
    // appsObserver.
    appContext.getContentResolver().registerContentObserver(ProviderUris.appsUri, true, appsObserver);

    IntentFilter packageFilter = new IntentFilter();
    packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    // Package broadcasts match only with the package data scheme. Locale changes carry no data, so
    // they need a second filter without it on the same receiver.
    packageFilter.addDataScheme("package");
    appContext.registerReceiver(packageReceiver, packageFilter);
    IntentFilter localeFilter = new IntentFilter();
    localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
    appContext.registerReceiver(packageReceiver, localeFilter);

    try {
      callbackRegistered = false;
      ConnectivityManager connectivityManager =
          (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Watches cellular and Wi-Fi networks. callbackRegistered becomes true only if registration
      // succeeds.
      NetworkRequest.Builder builder = new NetworkRequest.Builder();
      builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
      builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
      if (connectivityManager != null) {
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        callbackRegistered = true;
      }
    } catch (Exception e) {
      Log.e("app_melnovel", "XVpnService: registerNetworkCallback: " + e);
    }

    // show connecting notification
    settings.setVpnStatus(4);
    notifier.cancelOngoingNotification();
    notifier.showOngoingNotificationVerbose(appContext, ruleStore, settings, null, bytesBaseline);
    Log.d("app_melnovel", "XVpnService: onCreate: shown connecting notification");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    Log.d("app_melnovel", "XVpnService: onDestroy");

    // Each field is nulled after unregistering, so a later pass skips these blocks.
    if (appsObserver != null) {
      appContext.getContentResolver().unregisterContentObserver(appsObserver);
      appsObserver = null;
    }
    if (packageReceiver != null) {
      appContext.unregisterReceiver(packageReceiver);
      packageReceiver = null;
    }

    // Cleared before unregistering, so a late onLost returns early.
    callbackRegistered = false;
    if (networkCallback != null) {
      try {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
          connectivityManager.unregisterNetworkCallback(networkCallback);
        }
      } catch (Exception e) {
        Log.e("app_melnovel", "XVpnService: unregisterNetworkCallback: " + e);
      }
      networkCallback = null;
    }

    stopUpdaterThread();

    stopVpn(true);

    // Holding the monitor's lock makes removing messages 1 and 2 and stopping the monitor one step
    // for any other code that synchronizes on it.
    synchronized (appMonitor) {
      // clean queued messages
      appMonitor.removeMessages(1);
      appMonitor.removeMessages(2);
      appMonitor.stopAppMonitor();
      Log.d("app_melnovel", AppMonitor.LOG_PREFIX + "shutdownHandler");
    }
    // quitSafely lets messages that are already due finish before the looper ends.
    handlerThread.quitSafely();

    WakeLockHelper.releaseWakeLock(appContext);
  }

  @Override
  public void onRevoke() {
    // Called when the VPN is revoked; the service then stops permanently.
    super.onRevoke();
    Log.e("app_melnovel", "XVpnService: onRevoke: stop service");
    stopVpn(true);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {
    Log.d("app_melnovel", "XVpnService: onStartCommand: startId=" + startId + ", onCreate=" + created);
    // Actions that leave wake-lock release to other code set this to false; otherwise the lock is
    // released at the end.
    boolean needReleaseWakeLock = true;

    // A null intent or action returns START_NOT_STICKY. The service stops itself only if no start
    // carrying an action has arrived yet.
    if (intent == null || intent.getAction() == null) {
      Log.e("app_melnovel", "XVpnService: onStartCommand: no action");
      if (created) {
        stopSelf(startId);
      }
      return START_NOT_STICKY;
    }

    // From here on, network callbacks may run setupVpn.
    created = false;
    int status = settings.getVpnStatus();
    String triggerMethod = intent.getStringExtra("trigger_method");
    boolean wakeupNeeded = intent.getBooleanExtra("wakeup_needed", false);
    if (wakeupNeeded) {
      // -1 is passed as the timeout here, unlike the timed lock taken in sendStartVpn.
      WakeLockHelper.acquireWakeLock(appContext, -1L);
    }
    Log.d("app_melnovel", "XVpnService: onStartCommand: startId=" + startId + ", action=" + intent.getAction()
        + ", trigger={" + triggerMethod + "}" + ", wakeup=" + wakeupNeeded);
    switch (intent.getAction()) {
      // The VpnService action is handled like an app start request; missing extras take their
      // defaults (checkNewApps true, the other flags false).
      case "android.net.VpnService":
      case "action_start_vpn":
        // Any start from a status other than 1 turns the always-on tip and the
        // battery-optimization tip back on.
        if (status != 1) {
          settings.setShowAlwaysOnTip(true);
          settings.setShowIgnoreBatteryOptimizationTip(true);
        }
        boolean prepared = intent.getBooleanExtra("prepared_vpn", false);
        checkNewApps = intent.getBooleanExtra("check_new_apps", true);
        boolean resetReducedBytes = intent.getBooleanExtra("reset_reduced_bytes", false);
        boolean ignoreGooglePlay = intent.getBooleanExtra("ignore_google_play", false);
        Log.d("app_melnovel", "XVpnService: onStartCommand: startId=" + startId + ", prepared=" + prepared
            + ", checkNewApps=" + checkNewApps + ", resetReducedBytes=" + resetReducedBytes + ", play="
            + ignoreGooglePlay);
        if (resetReducedBytes) {
          reducedBytes = 0;
          bytesBaseline = -1;
        }
        int newState = setupVpn(prepared, checkNewApps, ignoreGooglePlay);
        Log.d("app_melnovel", "XVpnService: onStartCommand: startId=" + startId + ", setup vpn res=" + newState);
        // Result 3 (suspended) is the only outcome whose wake lock is released at the end of this
        // method.
        if (newState == 2 || newState == 4) {
          // leave releasing wakelock to setupVpn thread
          needReleaseWakeLock = false;
        }
        break;
      case "action_suspend_vpn":
        stopVpn(false);
        break;
      case "action_stop_vpn":
        // While always-on is active a stop is refused: the user is sent to VPN settings, and the
        // wake lock is released at the end.
        if (NetworkUtils.isAlwaysOnSupported() && NetworkUtils.isAlwaysOnVpnEnabled(appContext)) {
          Toast.makeText(appContext, R.string.always_on_mode_turn_off_toast_description, Toast.LENGTH_SHORT).show();
          NetworkUtils.startVpnSettings(appContext, true);
        } else {
          // stop service, clean up later
          stopVpn(true);
          needReleaseWakeLock = false;
        }
        Log.d("app_melnovel",
            "XVpnService: onStartCommand: startId=" + startId + ", stop vpn release=" + needReleaseWakeLock);
        break;

      case "action_reblock_package":
        String packageName = intent.getStringExtra("package_name");
        boolean blockedWifi = intent.getBooleanExtra("blocked_wifi", false);
        boolean blockedMobile = intent.getBooleanExtra("blocked_mobile", false);

        int uid = NetworkUtils.getApplicationUid(appContext, packageName);
        // A uid below 0 means the package wasn't resolved, and nothing is done.
        if (uid >= 0) {
          boolean isUseVpn = ruleStore.isUseVpnByPackage(packageName, 0, 0);
          // Only a package not currently marked as using the VPN gets its rules rewritten. The
          // rules are stored as "1"/"0" strings, and the first flag is "1" if either network is
          // blocked.
          if (!isUseVpn) {
            // if the app is blocked, we should show toast with app name
            String appName = NetworkUtils.getApplicationName(appContext, packageName);
            Toast.makeText(appContext,
                appContext.getString(R.string.blocked_internet_access_for_ps, appName),
                Toast.LENGTH_SHORT).show();
            ruleStore.setRulesForUid(true, String.valueOf(uid), (blockedWifi || blockedMobile) ? "1" : "0", blockedWifi ? "1" : "0",
                blockedMobile ? "1" : "0");
            // Restarted without the prepared flag, so setupVpn checks permission again.
            requestStartVpn(appContext, false, false, false, false);
          }
        }
        break;

      case "action_update_package":
        packageName = intent.getStringExtra("package_name");
        boolean unblocked = intent.getBooleanExtra("unblocked", false);
        // For this action, blocked_wifi and blocked_mobile carry the rules the app had before it was
        // unblocked.
        boolean wasBlockedWifi = intent.getBooleanExtra("blocked_wifi", false);
        boolean wasBlockedMobile = intent.getBooleanExtra("blocked_mobile", false);
        // Last case, so no break is needed. Unknown actions also fall through to the wake-lock
        // release.
        appMonitor.updateInUsePackage(packageName, unblocked, wasBlockedWifi, wasBlockedMobile);
    }
    // leave releasing wakelock to each runnable
    if (needReleaseWakeLock) {
      WakeLockHelper.releaseWakeLock(appContext);
    }
    return START_NOT_STICKY;
  }

  /**
   * Reads up to 32767 bytes at a time from tunInterface and adds each count to reducedBytes, then
   * waits about 10 s before the next read. If tunInterface is null, opening the stream throws and
   * the outer catch logs it.
   */
  public final void startUpdater() {
    updaterThread = new Thread(new Runnable() {
      public void run() {
        String prevBytes = null;
        try (FileInputStream fis = new FileInputStream(tunInterface.getFileDescriptor())) {
          byte[] packet = new byte[32767];
          loop: while (true) {
            if (updaterThread.isInterrupted()) {
              Log.e("app_melnovel", "XVpnService: updater: interrupted");
              break;
            }
            long delayMillis = 0;
            String curBytes = prevBytes;
            try {
              int read = fis.read(packet);
              if (read > 0) {
                reducedBytes += read;
                curBytes = NetworkUtils.formatBytes(appContext, reducedBytes);
                // The notification is posted only when the formatted text changes. Otherwise
                // curBytes falls back to prevBytes.
                if (curBytes != null && !curBytes.equals(prevBytes)) {
                  notifier.showOngoingNotification(appContext, ruleStore, settings, curBytes, bytesBaseline, false);
                } else {
                  curBytes = prevBytes;
                }
              }
            } catch (Exception ex) {
              // -1 marks an error so the outer loop ends.
              delayMillis = -1;
              Log.e("app_melnovel", "XVpnService: updater: failed to read: " + ex);
              break loop;
            }
            // The 10 s wait is split into 1000 sleeps of 10 ms, so an interrupt is noticed within
            // about 10 ms. A sleep that throws, including on interrupt, also ends the loop.
            while (delayMillis < 10000L) {
              if (updaterThread.isInterrupted()) {
                Log.e("app_melnovel", "XVpnService: updater: interrupted while delaying");
                delayMillis = -1;
                break;
              }
              try {
                Thread.sleep(10L);
                delayMillis += 10L;
              } catch (Exception ex) {
                Log.e("app_melnovel", "XVpnService: updater: failed to sleep: " + ex);
                delayMillis = -1;
                break;
              }
            }

            if (delayMillis == -1) {
              // interrupted or error
              break loop;
            }
            // prevBytes moves on only after a full wait, so it holds the text shown most recently.
            prevBytes = curBytes;
          }
          Log.d("app_melnovel", "XVpnService: updater: done");
        } catch (Exception ex) {
          StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), "XVpnService: ", "updater: stopped: ", ex,
              "app_melnovel");
        }
      }

    });
    updaterThread.start();
  }

  // Network callback gets notification when a network changes

  public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

    @Override
    public void onAvailable(Network network) {
      super.onAvailable(network);
      // Maps the network through NetworkInfo's type to 1, 2 or -1, then re-runs setup when the
      // type changes.
      boolean blockPerNetwork = settings.isBlockPerNetworkType();
      int status = settings.getVpnStatus();
      // 1: wifi, 2: mobile, -1: other or unknown
      int newNetwork = -1;
      if (network != null) {
        try {
          ConnectivityManager connectivityManager =
              (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
          if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null) {
              int type = networkInfo.getType();
              if (type == ConnectivityManager.TYPE_WIFI) {
                newNetwork = 1;
              } else if (type == ConnectivityManager.TYPE_MOBILE) {
                newNetwork = 2;
              }
            }
          }
        } catch (Exception ex) {
          StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), NetworkUtils.TAG, "getNetworkType: ", ex,
              "app_melnovel");
          newNetwork = -1;
        }
      }
      Log.d("app_melnovel", "XVpnService: NetworkCallback: onAvailable" +
          ": status=" + status + ", net=" + activeNetwork + "/" + newNetwork + ", " + blockPerNetwork);
      switch (newNetwork) {
        case 1:
        case 2:
          // Repeated callbacks for the same type are ignored.
          if (activeNetwork != newNetwork) {
            activeNetwork = newNetwork;
            // Without per-network blocking, only a suspended VPN (3) resumes. With it, statuses 1
            // and 4 also re-run setup, after clearing setupInProgress so the call isn't rejected
            // as a duplicate. Example: Wi-Fi to mobile at status 4 with per-network blocking
            // re-runs setupVpn.
            if (blockPerNetwork ? (status == 3 || status == 1 || status == 4) : status == 3) {
              if (blockPerNetwork) {
                setupInProgress = false;
              }
              // Before the first start command arrives, created is true and nothing is set up.
              if (!created) {
                Log.d("app_melnovel", "XVpnService: NetworkCallback: onAvailable: network ok, connect vpn");
                setupVpn(false, checkNewApps, false);
              }
            }
          }
          break;
        default:
          // An unrecognised network matters only if no network is active at all; then a suspended
          // service stops permanently.
          if (!NetworkUtils.hasActiveNetwork(appContext)) {
            activeNetwork = -1;
            if (status == 3) {
              Log.d("app_melnovel", "XVpnService: NetworkCallback: onAvailable: no network, disconnect vpn, stop service");
              stopVpn(true);
            }
          }
      }
    }

    @Override
    public void onLost(Network network) {
      super.onLost(network);
      // Events after onDestroy cleared the flag are dropped.
      if (!callbackRegistered)
        return;
      boolean blockPerNetwork = settings.isBlockPerNetworkType();
      int status = settings.getVpnStatus();
      // The network still active after the loss, matched against the same 1 and 2 codes.
      int newNetwork = NetworkUtils.getActiveNetworkType(appContext);
      Log.d("app_melnovel", "XVpnService: NetworkCallback: onLost" +
          ": status=" + status + ", net=" + activeNetwork + "/" + newNetwork + ", " + blockPerNetwork);
      switch (newNetwork) {
        case 1:
        case 2:
          if (activeNetwork == newNetwork)
            return;
          activeNetwork = newNetwork;
          if (blockPerNetwork ? (status == 3 || status == 1 || status == 4) : status == 3) {
            if (blockPerNetwork) {
              setupInProgress = false;
            }
            if (!created) {
              Log.d("app_melnovel", "XVpnService: NetworkCallback: onLost: has new active network, connect vpn");
              setupVpn(false, checkNewApps, false);
            }
          }
          break;
        default:
          // With no network left, a running or connecting VPN is suspended if that setting is on.
          // Otherwise it is set up again only under per-network blocking.
          activeNetwork = -1;
          if (status == 1 || status == 4) {
            if (settings.isSuspendWhenNoNetwork()) {
              Log.d("app_melnovel", "XVpnService: NetworkCallback: onLost: no network, disconnect vpn, keep service");
              // keep service, so only update GUI
              stopVpn(false);
            } else {
              Log.d("app_melnovel", "XVpnService: NetworkCallback: onLost: no network, not suspend");
              if (blockPerNetwork) {
                setupVpn(false, checkNewApps, false);
              }
            }
          }
          break;
      }
    }
  };

  // Content observer for apps

  public ContentObserver appsObserver = new ContentObserver(new Handler()) {
    @Override
    public void onChange(boolean selfChange, Uri uri) {
      // The Handler is created when the service object is built, so changes are delivered on that
      // thread's looper. Each change sends an unprepared start request; if sending fails, status
      // becomes 2 and the stopped notification is shown.
      super.onChange(selfChange, uri);
      Log.d("app_melnovel", "XVpnService: ContentObserver.Apps: " + uri.toString());
      try {
        if (!requestStartVpn(appContext, false, false, false, false)) {
          Toast
              .makeText(appContext, appContext.getResources().getString(R.string.failed_to_establish_vpn), Toast.LENGTH_SHORT)
              .show();
          settings.setVpnStatus(2);
          notifier.cancelOngoingNotification();
          notifier.showOngoingNotificationVerbose(getApplicationContext(), ruleStore, settings, null, -1);
        }
      } catch (Exception ex) {
        StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), "XVpnService: ", "ContentObserver.Apps: ", ex,
            "app_melnovel");
      }
    }
  };

  // Broadcast receiver for packages

  public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      if (intent == null || intent.getAction() == null) {
        return;
      }
      Log.d("app_melnovel", "XVpnService: BroadcastReceiver.onReceive: action=" + intent.getAction());
      switch (intent.getAction()) {
        case Intent.ACTION_PACKAGE_ADDED:
          // Install and removal both go to handlePackageChanged, with true for added and false for
          // removed.
          NetworkUtils.handlePackageChanged(context, ruleStore, settings, notifier, true, intent);
          break;
        case Intent.ACTION_PACKAGE_REMOVED:
          NetworkUtils.handlePackageChanged(context, ruleStore, settings, notifier, false, intent);
          break;
        case Intent.ACTION_LOCALE_CHANGED:
          // The app list is reloaded on a locale change only while status is 1 and no setup is
          // running.
          if (setupInProgress || settings.getVpnStatus() != 1) {
            Log.e("app_melnovel", "XVpnService: BroadcastReceiver.onReceive: setting vpn, not reload apps");
          } else {
            Locale curLocale = Locale.getDefault();
            String lastLocale = settings.getPreference("default_locale");

            // Compares against the locale string stored under default_locale. The new value is
            // saved before reloading, so if the installed-app list comes back null the same locale
            // won't trigger a reload again.
            if (curLocale.toString().equals(lastLocale)) {
              // nothing changed
              return;
            }
            settings.putPreference("default_locale", curLocale.toString());

            // A store with no apps counts as a cold start, which turns partial update off.
            boolean coldStart = (ruleStore.getAppCount() < 1);
            boolean partialUpdate = !coldStart;
            Log.d("app_melnovel", "XVpnService: BroadcastReceiver.onReceive: reloading app list: empty=" + coldStart);

            List<ApplicationInfo> installedApps = NetworkUtils.getInstalledApplications(context);
            if (installedApps == null) {
              return;
            }
            ArrayList<AppEntry> applications =
                NetworkUtils.getAppList(context, ruleStore, null, settings, installedApps, partialUpdate, false);
            // save if any application is got
            if (applications.size() > 0) {
              // Replaces the stored list completely, saves the installed-apps hash, clears the
              // reload flag and notifies the app-groups URI so observers refresh.
              ruleStore.deleteAllApps(false);
              ruleStore.addApps(false, applications);
              settings.setInstalledAppsHashCode(NetworkUtils.computeListHash(installedApps));
              settings.setReloadAppList(false);
              Log.d("app_melnovel", "XVpnService: BroadcastReceiver.onReceive: updated app list");
              appContext.getContentResolver().notifyChange(ProviderUris.appGroupsUri, null);
            }
          }
          break;
      }
    }
  };
}
