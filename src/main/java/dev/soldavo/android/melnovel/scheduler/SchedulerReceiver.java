/*
 * Turns scheduled start and stop alarms into VPN start and stop commands. createAlarmIntent builds
 * the broadcast PendingIntent for one ScheduleEntry. With create false it only looks the intent
 * up, and onReceive uses that lookup to tell whether an alarm is still pending. On delivery,
 * onReceive cancels the matching PendingIntent, re-arms repeating entries through AlarmScheduler,
 * and starts or stops the VPN depending on the stored status. It holds back a stop when another
 * saved range still covers the end time, then clears the block-scheduler flag once no stored entry
 * has a start or stop intent left.
 */
package dev.soldavo.android.melnovel.scheduler;

import app.schedule.ScheduleEntry;
import app.schedule.DayGroup;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import dev.soldavo.android.melnovel.vpn.XVpnService;

import java.util.ArrayList;
import java.util.Calendar;

import app.melnovel.support.PreferenceStore;

import app.alarm.AlarmScheduler;
import app.alarm.TimeRangeReader;

public class SchedulerReceiver extends BroadcastReceiver {

    /**
     * The type string keeps each entry's intent distinct, because PendingIntent matching compares
     * action, type and component but not extras; the request code only separates start (1) from
     * stop (2). For an entry 8:00–17:30 with dateMillis 0 and dayOfWeek 2, the start type is
     * "scheduler:action_start_vpn:8:0_17:30_0_2". With create false, FLAG_NO_CREATE returns null
     * when no such PendingIntent exists instead of making one.
     */
    public static PendingIntent createAlarmIntent(Context context, ScheduleEntry entry, boolean isStart, boolean create) {
        String action = isStart ? "action_start_vpn" : "action_stop_vpn";
        String code = entry.startHour + ":" + entry.startMinute + "_" + entry.endHour + ":" + entry.endMinute + "_" + entry.dateMillis + "_" + entry.dayOfWeek;
        String desc = "scheduler:" + action + ":" + code;

        int requestCode = isStart ? 1 : 2;
        Intent alarmIntent = new Intent(context, SchedulerReceiver.class);
        alarmIntent.setAction(action);
        alarmIntent.setType(desc);
        Bundle bundle = new Bundle();
        // The entry is wrapped in a Bundle stored as a bundle extra, and onReceive reads it back
        // with getBundleExtra under the same key.
        bundle.putParcelable("extra_key_time_range_item", entry);
        alarmIntent.putExtra("extra_key_time_range_item", bundle);
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                alarmIntent,
                create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE
        );
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        PreferenceStore preferenceStore = new PreferenceStore(context);
        AlarmScheduler alarmScheduler = new AlarmScheduler(context);
        int vpnStatus = preferenceStore.getVpnStatus();
        // The type string also serves as the identifier passed to XVpnService with the start or
        // stop request.
        String desc = intent.getType();

        ScheduleEntry timeRangeItem = null;
        Bundle bundle = intent.getBundleExtra("extra_key_time_range_item");
        if (bundle != null) {
            timeRangeItem = bundle.getParcelable("extra_key_time_range_item");
        }
        Log.d("jdoe_melnovel", "SchedulerReceiver: onReceive: vpn=" + vpnStatus + ", action=" + intent.getAction() + ", id=" + desc);
        // Without an entry nothing is done, and that includes the completion check at the end.
        if (timeRangeItem != null) {
            switch (intent.getAction()) {
                case "action_start_vpn":
                    PendingIntent startAlarmIntent = createAlarmIntent(context, timeRangeItem, true, false);
                    // A null lookup means this alarm's PendingIntent is already gone, so a
                    // duplicate or stale delivery does nothing. Cancelling it here makes later
                    // FLAG_NO_CREATE lookups for it return null.
                    if (startAlarmIntent != null) {
                        startAlarmIntent.cancel();
                        Log.d("jdoe_melnovel", "SchedulerReceiver: onReceive: canceled alarm pendingIntent");
                        // lap lai
                        if (timeRangeItem.dayOfWeek > 0) {
                            ScheduleEntry nextTimeRangeItem = new ScheduleEntry(timeRangeItem);
                            boolean ret = alarmScheduler.setAlarm(nextTimeRangeItem, true);
                            Log.d("jdoe_melnovel", "SchedulerReceiver: onReceive: repeated alarm: " + ret);
                        }
                        // The start is skipped when the stored status is 1 or 4, the values the
                        // tile shows as active and unavailable.
                        if (vpnStatus != 1 && vpnStatus != 4) {
                            Log.d("jdoe_melnovel", "SchedulerReceiver: onReceive: triggered start vpn");
                            XVpnService.sendStartVpn(context, desc, true, false, true, false, false);
                        }
                    } else {
                        Log.w("jdoe_melnovel", "SchedulerReceiver: onReceive: already canceled pendingIntent");
                    }
                    break;
                case "action_stop_vpn":
                    PendingIntent stopAlarmIntent = createAlarmIntent(context, timeRangeItem, false, false);
                    if (stopAlarmIntent != null) {
                        stopAlarmIntent.cancel();
                        Log.d("jdoe_melnovel", "SchedulerReceiver: onReceive: canceled alarm pendingIntent");
                        // lap lai
                        if (timeRangeItem.dayOfWeek > 0) {
                            ScheduleEntry nextTimeRangeItem = new ScheduleEntry(timeRangeItem);
                            boolean ret = alarmScheduler.setAlarm(nextTimeRangeItem, false);
                            Log.d("jdoe_melnovel", "SchedulerReceiver: onReceive: repeated alarm: " + ret);
                        }
                        if (vpnStatus != 2) {
                            // kiem tra neu gio hien tai va ca ngay tuong lai neu co 1 time range trung voi den endTime hien tai thi khong dong vpn.
                            boolean isReCheckPass = false;
                            ArrayList<ScheduleEntry> timeRanges = (new TimeRangeReader(context)).loadTimeRanges();
                            long current = 0;
                            // This is the end time in minutes since midnight; for example, 17:30
                            // gives 1050. The stop is held back if a matching range contains that
                            // minute.
                            int minutes = timeRangeItem.endHour * 60 + timeRangeItem.endMinute;
                            // For repeating entries, current is midnight of the trigger day and is
                            // compared with item.dateMillis; otherwise it stays 0.
                            if (timeRangeItem.dayOfWeek > 0) {
                                // Truncation uses the default time zone, so a dated item matches
                                // below only if its dateMillis is exactly that local midnight.
                                long time = timeRangeItem.nextAlarmTime;
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(time);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                current = calendar.getTimeInMillis();
                            }
                            for (ScheduleEntry item : timeRanges) {
                                // 1. check day
                                boolean dayMatches = false;
                                // A dated entry matches items that repeat by day and whose
                                // days include the date's weekday. Otherwise a weekday copy
                                // matches items dated that same day. With neither, nothing
                                // matches and the stop goes ahead.
                                if (timeRangeItem.dateDayOfWeek > 0) {
                                    if (item.selectedDayCount > 0) {
                                        boolean weekdayMatches = item.dateDayOfWeek == timeRangeItem.dateDayOfWeek;
                                        if (!weekdayMatches) {
                                            // When the weekdays differ, the item's selected days
                                            // are scanned for the dated entry's weekday.
                                            for (int d : item.daysOfWeek) {
                                                if (d == timeRangeItem.dateDayOfWeek) {
                                                    weekdayMatches = true;
                                                    break;
                                                }
                                            }
                                        }
                                        dayMatches = weekdayMatches;
                                    }
                                } else if (timeRangeItem.dayOfWeek > 0) {
                                    // The dateMillis > 0 guard keeps undated items from matching.
                                    dayMatches = (item.dateMillis > 0 && item.dateMillis == current);
                                }
                                if (dayMatches) {
                                    // 2. check time
                                    if (minutes >= item.getStartMinutes() && minutes < item.getEndMinutes()) {
                                        isReCheckPass = true;
                                        break;
                                    }
                                }
                            }
                            if (isReCheckPass) {
                                Log.w("jdoe_melnovel", "SchedulerReceiver: onReceive: endTime is in a blocking time range");
                            } else {
                                Log.d("jdoe_melnovel", "SchedulerReceiver: onReceive: triggered stop vpn");
                                XVpnService.sendStopVpn(context, desc, true);
                            }
                        }
                    } else {
                        Log.w("jdoe_melnovel", "SchedulerReceiver: onReceive: already canceled pendingIntent");
                    }
                    break;
            }
            //check if all alarms are completed
            ArrayList<DayGroup> dayGroups = alarmScheduler.ruleStore.groupByDay();
            if (dayGroups != null && dayGroups.size() > 0) {
                boolean completed = true;
                for (DayGroup group : dayGroups) {
                    for (ScheduleEntry entry : group.ranges) {
                        // An entry still counts as outstanding while either its start or its stop
                        // PendingIntent exists; these lookups never create one.
                        if (createAlarmIntent(alarmScheduler.alarmHelper.context, entry, true, false) != null ||
                            createAlarmIntent(alarmScheduler.alarmHelper.context, entry, false, false) != null) {
                            completed = false; break;
                        }
                    }
                    if (!completed) break;
                }
                Log.e("jdoe_melnovel", AlarmScheduler.TAG + "checkIfAlarmsCompleted:" + completed);
                if (completed) {
                    // This line is reached only when no entry in any group has a pending intent
                    // left.
                    alarmScheduler.settings.setBlockScheduler(false);
                }
            }

        }

    }

}
