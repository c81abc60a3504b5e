/*
 * Turns the VPN status stored in PreferenceStore into an ongoing status notification, and posts or
 * clears per-app warnings. showOngoingNotification maps the status to a notify type.
 * buildNotification then adds the title, inbox lines, tap target and a turn-on or turn-off action.
 * The result is posted through startForeground when the context is a VpnService, and through the
 * NotificationManager otherwise. The constants are both notify types and notification ids: each
 * status, the blocked warning and the unblocked summary have fixed ids, and per-app unblocked ids
 * are offset from NOTIFY_UNBLOCKED by uid. On Android O and later, createNotificationChannels must
 * have registered the channels before these notifications are posted.
 */
package app.melnovel.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import melnovel.db.AppDao;
import ui.listener.StringBuilderErrorLogger;
import app.log.LogHelper;
import app.log.LogTags;

import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.appmonitor.UnblockActivity;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.vpn.XVpnService;

@SuppressWarnings("deprecation")
public class NotificationHelper implements BlockListener, UidRecords {
  public static final String TAG = LogTags.buildTag(NotificationHelper.class, new StringBuilder(), ":");

  /**
   * Values 1 to 4 are the notify types buildNotification understands, and every value here is also
   * used directly as a notification id.
   */
  public static final int NOTIFY_ON = 1;
  public static final int NOTIFY_OFF = 2;
  public static final int NOTIFY_PAUSED = 3;
  public static final int TURNING_ON = 4;
  public static final int NOTIFY_BLOCKED = 5;
  public static final int NOTIFY_UNBLOCKED_SUMMARY = 6;
  /**
   * Also the base for per-app unblocked ids, which onUidRemoved computes as uid plus this value.
   */
  public static final int NOTIFY_UNBLOCKED = 7;
  /**
   * onUidRemoved matches this by substring, because StatusBarNotification.getGroupKey returns a
   * composite key that embeds the group name rather than equalling it.
   */
  public static final String GROUP_UNBLOCKED_KEY = "group_key_unblocked_apps";
  /**
   * The status channel carries buildNotification's output; showBlockedNotification uses the popup
   * or blocked channel depending on its popup flag.
   */
  private static final String NOTIFICATION_CHANNEL_ID = "net_blocker_notification_channel_id";
  private static final String NOTIFICATION_CHANNEL_ID_POPUP = "net_blocker_notification_channel_id_popup";
  private static final String NOTIFICATION_CHANNEL_ID_BLOCKED = "net_blocker_notification_channel_id_blocked";
  private static final String NOTIFICATION_CHANNEL_ID_UNBLOCKED = "net_blocker_notification_channel_id_unblocked";
  private static final String EXTRA_NOTIFICATION_ID = "notification_id";
  /**
   * Each kind of PendingIntent has its own request code. Repeated builds of the same kind with the
   * same target reuse one PendingIntent, and FLAG_UPDATE_CURRENT refreshes its notification_id
   * extra.
   */
  private static final int NOTIFICATION_REQUEST_CODE = 1;
  private static final int NOTIFICATION_REQUEST_CODE_START_VPN = 2;
  private static final int NOTIFICATION_REQUEST_CODE_STOP_VPN = 3;

  /**
   * May be null; every method that posts or cancels through it checks first.
   */
  public final NotificationManager notificationManager;

  /**
   * Sound is set to null on each of the four channels, so posts are silent. Only the popup channel
   * gets IMPORTANCE_HIGH, the level at which the system may show a post as heads-up. Channels are
   * keyed by id, so calling this again does not create duplicates.
   */
  public static void createNotificationChannels(final Context context) {
    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(
		    Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      NotificationChannel channel;
      channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
              context.getResources().getString(R.string.notification_channel_name_update_status),
              NotificationManager.IMPORTANCE_DEFAULT);
      channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
      notificationManager.createNotificationChannel(channel);

      channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_POPUP,
              context.getResources().getString(R.string.notification_channel_name_warning_popup),
              NotificationManager.IMPORTANCE_HIGH);
      channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
      notificationManager.createNotificationChannel(channel);

      channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_BLOCKED,
              context.getResources().getString(R.string.notification_channel_name_blocked_app),
              NotificationManager.IMPORTANCE_DEFAULT);
      channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
      notificationManager.createNotificationChannel(channel);

      channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_UNBLOCKED,
              context.getResources().getString(R.string.notification_channel_name_unblocked_app),
              NotificationManager.IMPORTANCE_DEFAULT);
      channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
      notificationManager.createNotificationChannel(channel);

      Log.d("melnovel_app", TAG + "createNotificationChannel: created");

    } else {
      LogHelper.appendAndLog(new StringBuilder(), TAG, "createNotificationChannel: failed to create channel",
              "melnovel_app");
    }
  }

  /**
   * Builds the notification but does not post it. notifyType picks the icon, the progress bar and
   * the offered action. Exceptions from the builders or preferenceStore propagate, and
   * showOngoingNotification catches them.
   */
  public final Notification buildNotification(final Context context,
                                              final PreferenceStore preferenceStore,
                                              final int notifyType,
                                              final String title,
                                              final String content,
                                              final String subContent,
                                              final long when) {
    final Intent intent = new Intent(context, MainActivity.class);
    intent.putExtra(EXTRA_NOTIFICATION_ID, notifyType);
    intent.putExtra("notification_request_code", NOTIFICATION_REQUEST_CODE);

    final PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE,
            intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // The start action always targets XVpnService directly. The stop action goes through
    // MainActivity only when always-on VPN is both supported and enabled.
    final PendingIntent startVpnPendingIntent = startVpnIntent(context, notifyType, false);
    final boolean viaActivity = NetworkUtils.isAlwaysOnSupported() && NetworkUtils.isAlwaysOnVpnEnabled(context);
    final PendingIntent stopVpnPendingIntent = stopVpnIntent(context, notifyType, viaActivity);

    // setPriority matters only before O; from O on, the importance of the channel set just below
    // decides instead.
    final Notification.Builder builder = new Notification.Builder(context)
            .setPriority(Notification.PRIORITY_MAX)
            .setContentIntent(pendingIntent);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setChannelId(NOTIFICATION_CHANNEL_ID);
    }
    // Only NOTIFY_ON gets the on icon; TURNING_ON, paused and off all use the off icon.
    builder.setSmallIcon((notifyType == NOTIFY_ON ? R.drawable.notify_on_40_x : R.drawable.notify_off_40_x));
    // A max of zero with indeterminate true draws a moving bar with no fill level.
    if (notifyType == TURNING_ON) {
      builder.setProgress(0, 0, true);
    }
    builder.setContentTitle(title);

    // content becomes both the collapsed text and the first inbox line. subContent is added only
    // when it is non-empty and isViewBlockedDataUsage returns true, so with empty content the
    // inbox can hold subContent alone.
    final Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
    if (!TextUtils.isEmpty(content)) {
      builder.setContentText(content);
      inboxStyle.addLine(content);
    }
    if (!TextUtils.isEmpty(subContent) && preferenceStore.isViewBlockedDataUsage()) {
      inboxStyle.addLine(subContent);
    }
    builder.setStyle(inboxStyle);
    builder.setShowWhen(true);
    if (when > 0) {
      builder.setWhen(when);
    } else {
      builder.setWhen(System.currentTimeMillis());
    }

    // A missing or empty value keeps the action enabled. Otherwise Boolean.parseBoolean decides,
    // so "TRUE" enables it and "yes" or "1" disables it.
    final String allowOnOffViaNotificationStr = preferenceStore.getPreference("allow_on_off_via_notification");
    boolean allowOnOffViaNotification = true;
    if (!TextUtils.isEmpty(allowOnOffViaNotificationStr)) {
      allowOnOffViaNotification = Boolean.parseBoolean(allowOnOffViaNotificationStr);
    }
    // NOTIFY_ON offers turn off; NOTIFY_OFF and NOTIFY_PAUSED offer turn on; TURNING_ON gets no
    // action.
    if (allowOnOffViaNotification) {
      if (notifyType == NOTIFY_ON) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          final Notification.Action action = new Notification.Action(0,
                  context.getResources().getString(R.string.turn_off), stopVpnPendingIntent);
          builder.addAction(action);
        } else {
          // Needs API 23 (M)
          final Notification.Action.Builder actionBuilder = new Notification.Action.Builder(null,
                  context.getResources().getString(R.string.turn_off), stopVpnPendingIntent);
          builder.addAction(actionBuilder.build());
        }
      } else if (notifyType == NOTIFY_OFF || notifyType == NOTIFY_PAUSED) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          final Notification.Action action = new Notification.Action(0,
                  context.getResources().getString(R.string.turn_on), startVpnPendingIntent);
          builder.addAction(action);
        } else {
          // Needs API 23 (M)
          final Notification.Action.Builder actionBuilder = new Notification.Action.Builder(null,
                  context.getResources().getString(R.string.turn_on), startVpnPendingIntent);
          builder.addAction(actionBuilder.build());
        }
      }
    }

    return builder.build();
  }

  /**
   * viaActivity chooses between opening MainActivity and delivering action_start_vpn to
   * XVpnService through getService; both paths use request code 2.
   */
  public static PendingIntent startVpnIntent(final Context context, final int notificationId, final boolean viaActivity) {
    if (viaActivity) {
      final Intent intent = new Intent(context, MainActivity.class);
      intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
      intent.setAction("action_start_vpn");

      return PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE_START_VPN, intent,
              PendingIntent.FLAG_UPDATE_CURRENT);

    } else {
      final Intent intent = new Intent(context, XVpnService.class);
      intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
      intent.setAction("action_start_vpn");

      return PendingIntent.getService(context, NOTIFICATION_REQUEST_CODE_START_VPN, intent,
              PendingIntent.FLAG_UPDATE_CURRENT);
    }
  }

  /**
   * Mirrors startVpnIntent with action_stop_vpn and request code 3, so start and stop never share
   * a PendingIntent.
   */
  public static PendingIntent stopVpnIntent(final Context context, final int notificationId, final boolean viaActivity) {
    if (viaActivity) {
      final Intent intent = new Intent(context, MainActivity.class);
      intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
      intent.setAction("action_stop_vpn");

      return PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE_STOP_VPN, intent,
              PendingIntent.FLAG_UPDATE_CURRENT);

    } else {
      final Intent intent = new Intent(context, XVpnService.class);
      intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
      intent.setAction("action_stop_vpn");

      return PendingIntent.getService(context, NOTIFICATION_REQUEST_CODE_STOP_VPN, intent,
              PendingIntent.FLAG_UPDATE_CURRENT);
    }
  }

  /* @param bytesTransferred formatted amount of reduced data usage, may be empty
   * @param when time shown on the notification; current time if not positive
   * */
  public boolean showOngoingNotification(final Context context, final AppDao appDao,
                                         final PreferenceStore preferenceStore,
                                         final String bytesTransferred, final long when, final boolean verbose) {
    // A null store or dao is replaced by a fresh one built from the context, so callers may pass
    // null for either.
    PreferenceStore prefStore = preferenceStore;
    if (prefStore == null) {
      prefStore = new PreferenceStore(context);
    }

    final int statusType = prefStore.getVpnStatus();
    if (verbose) {
      Log.d("melnovel_app", TAG + "showOngoingNotification: vpnStatus=" + statusType
              + ", bytes=" + bytesTransferred);
    }
    String title;
    String content = null;
    String subContent = null;
    int notifyType;
    // Status 4 maps to TURNING_ON, 1 to NOTIFY_ON and 3 to NOTIFY_PAUSED; every other value,
    // including 2, becomes NOTIFY_OFF.
    if (statusType == 4) { // starting
      title = context.getResources().getString(R.string.net_blocker_is_being_turned_on);
      content = context.getResources().getString(R.string.please_wait);
      notifyType = TURNING_ON;
    } else if (statusType == 1) { // running
      title = context.getResources().getString(R.string.net_blocker_is_turned_on);
      AppDao dao = appDao;
      if (dao == null) {
        dao = new AppDao(context);
      }
      final int totalApps = dao.getAppCount();
      // Example: with 12 apps in the dao and unblocked_apps stored as 5, the summary is built from
      // 5 and 12; a stored -1 gives 0 and 12 instead.
      int unblockedApps = prefStore.getInt("unblocked_apps");
      if (unblockedApps == -1) {
        unblockedApps = 0; // unknown
      }
      content = NetworkUtils.getConnectivitySummary(context, unblockedApps, totalApps,
              prefStore.getNetworkType());
      // Only the running and suspended states get the reduced-data line, and only when the
      // caller's byte string is non-empty.
      if (!TextUtils.isEmpty(bytesTransferred)) {
        subContent = String.format(context.getResources().getString(R.string.reduced_data_usage),
                bytesTransferred);
      }
      notifyType = NOTIFY_ON;
      if (verbose) {
        Log.d("melnovel_app", TAG + "showOngoingNotification:"
                + unblockedApps + "/" + totalApps + ":" + content);
      }
    } else if (statusType == 3) { // suspended
      title = context.getResources().getString(R.string.net_blocker_is_suspended);
      content = context.getResources().getString(R.string.automatically_turn_on_net_blocker_when_network_is_active);
      if (!TextUtils.isEmpty(bytesTransferred)) {
        subContent = String.format(context.getResources().getString(R.string.reduced_data_usage),
                bytesTransferred);
      }
      notifyType = NOTIFY_PAUSED;
    } else {
      title = context.getResources().getString(R.string.net_blocker_is_turned_off);
      content = context.getResources().getString(R.string.turn_on_to_block_apps_from_using_internet);
      notifyType = NOTIFY_OFF;
    }
    Notification notification = null;
    // Any exception while building is logged and leads to a false return instead of propagating.
    try {
      notification = buildNotification(context, prefStore, notifyType, title, content, subContent, when);
    } catch (final Exception ex) {
      StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "showOngoingNotification: buildNotification: ", ex,
              "melnovel_app");
    }
    if (notification == null) {
      if (verbose) {
        LogHelper.appendAndLog(new StringBuilder(), TAG, "showOngoingNotification: failed to build notification",
                "melnovel_app");
      }
      return false;
    }
    if (context instanceof VpnService) {
      // The notification is attached under a fixed id distinct from ids 1 to 7, so
      // cancelOngoingNotification does not target it. If startForeground throws, the method
      // returns false without trying the NotificationManager.
      try {
        ((VpnService) context).startForeground(134, notification);
        if (verbose) {
          Log.d("melnovel_app", TAG + "showOngoingNotification: startForeground");
        }
        return true;
      } catch (final Exception e) {
        Log.e("melnovel_app", TAG + "showOngoingNotification: failed to startForeground: " + e.toString());
      }
    } else {
      if (notificationManager != null) {
        // The id is notifyType; callers clear the other statuses first with
        // cancelOngoingNotification.
        notificationManager.notify(notifyType, notification);
        if (verbose) {
          Log.d("melnovel_app", TAG + "showOngoingNotification: notify");
        }
        return true;
      }
    }
    return false;
  }

  public boolean showOngoingNotificationVerbose(final Context context, final AppDao appDao,
                                                final PreferenceStore preferenceStore,
                                                final String bytesTransferred, final long when) {
    return showOngoingNotification(context, appDao, preferenceStore, bytesTransferred, when, true);
  }

  /**
   * Removes the ON, OFF, PAUSED, TURNING_ON and BLOCKED ids.
   */
  public void cancelOngoingNotification() {
    // With a null manager this does nothing; the unblocked summary and per-app ids are always left
    // untouched.
    if (notificationManager != null) {
      notificationManager.cancel(NOTIFY_ON);
      notificationManager.cancel(NOTIFY_OFF);
      notificationManager.cancel(NOTIFY_PAUSED);
      notificationManager.cancel(TURNING_ON);
      notificationManager.cancel(NOTIFY_BLOCKED);
      Log.d("melnovel_app", TAG + "showOngoingNotification: cancel");
    }
  }

  /**
   * Tapping opens UnblockActivity in a fresh task, clearing any task it already had, and
   * NO_HISTORY keeps it off the back stack after the user leaves.
   */
  public void showBlockedNotification(final Context context, final String packageName, final boolean popup) {
    // The PendingIntent to launch our activity if the user selects this notification
    final Intent intent = new Intent(context, UnblockActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

    intent.putExtra("package_name", packageName);

    // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so only
    // the newest package_name stays live.
    final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT);

    // Now we can Build the notification
    final Notification.Builder builder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.ic_internet_off)
            .setContentTitle(NetworkUtils.getApplicationName(context, packageName))
            .setContentText(context.getString(R.string.notification_warning_blocked_message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);

    // With popup, the post uses high priority before O and the high-importance popup channel from
    // O on. Without popup, releases before O keep the default priority, and O and later use the
    // blocked channel.
    if (popup) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        builder.setPriority(Notification.PRIORITY_HIGH);
      } else {
        builder.setChannelId(NOTIFICATION_CHANNEL_ID_POPUP);
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setChannelId(NOTIFICATION_CHANNEL_ID_BLOCKED);
      }
    }

    if (notificationManager != null) {
      // The id is always 5, so each call replaces the previous blocked warning, and
      // cancelOngoingNotification clears it along with the status ids.
      notificationManager.notify(NOTIFY_BLOCKED, builder.build());
    }
  }

  public NotificationHelper(final Context context) {
    this.notificationManager = (NotificationManager) context.getSystemService(
		    Context.NOTIFICATION_SERVICE);
  }

  /**
   * On N and later, unblocked notifications are cleared by summary and per-app ids; earlier
   * releases use only the single NOTIFY_UNBLOCKED id.
   */
  public final boolean isNougatOrNewer() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
  }

  /**
   * On N and later only summary id 6 is cancelled, not the per-app ids; before N the single id 7
   * is cancelled.
   */
  public void onRulesChanged() {
    if (notificationManager != null) {
      if (isNougatOrNewer()) {
        notificationManager.cancel(NOTIFY_UNBLOCKED_SUMMARY);
      } else {
        notificationManager.cancel(NOTIFY_UNBLOCKED);
      }
    }
  }

  public void onUidRemoved(final int uid) {
    if (notificationManager != null) {
      if (isNougatOrNewer()) {
        // Each per-app notification uses uid plus 7, so uid 3 is shown as notification 10.
        notificationManager.cancel(uid + NOTIFY_UNBLOCKED);

        // The summary stays while any other notification in the unblocked group is active. For
        // example, after uid 3 is removed, an active id 12 in the group keeps summary 6, but a
        // group holding only 6 gets it cancelled. An exception during the scan is ignored, and the
        // summary stays.
        try {
          boolean hasUnblockedOrErrorNotification = false;
          for (final StatusBarNotification statusBarNotification : notificationManager.getActiveNotifications()) {
            if (statusBarNotification.getGroupKey() != null
                    && statusBarNotification.getGroupKey().contains(GROUP_UNBLOCKED_KEY)) {
              if (statusBarNotification.getId() != NOTIFY_UNBLOCKED_SUMMARY) {
                hasUnblockedOrErrorNotification = true;
                break;
              }
            }
          }
          if (!hasUnblockedOrErrorNotification) {
            notificationManager.cancel(NOTIFY_UNBLOCKED_SUMMARY);
          }
        } catch (Exception ignored) {
        }
      } else {
        // Before N every uid shares the single id 7, so removing any uid clears it.
        notificationManager.cancel(NOTIFY_UNBLOCKED);
      }
    }
  }
}
