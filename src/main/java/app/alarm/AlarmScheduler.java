/*
 * Registers and cancels exact alarm-clock alarms for schedule entries. The constructor builds a
 * ScheduleBuilder, an AlarmManagerHolder and a PreferenceStore from one Context. cancelAlarms
 * walks the builder's day groups and cancels the start and end intents of each entry. setAlarm
 * computes the next trigger time for one edge of one entry and registers it. Callers such as the
 * save listener cancel first and then rewrite the stored entries.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import app.log.LogTags;

import dev.soldavo.android.melnovel.scheduler.SchedulerReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.dialog.AlarmManagerHolder;
import app.dialog.ScheduleBuilder;
import app.melnovel.support.PreferenceStore;
import app.schedule.DayGroup;
import app.schedule.ScheduleEntry;

public class AlarmScheduler {
    //-------------------------------------------------------------------------------
    // Fields and Constructors
    public static final String TAG = LogTags.buildTag(AlarmScheduler.class, new StringBuilder(), ": ");
    public final ScheduleBuilder ruleStore;
    public final AlarmManagerHolder alarmHelper;
    public final PreferenceStore settings;

    public AlarmScheduler(Context context) {
        ruleStore = new ScheduleBuilder(context);
        alarmHelper = new AlarmManagerHolder(context);
        settings = new PreferenceStore(context);
    }
    //-------------------------------------------------------------------------------
    // Public Functions
    public void cancelAlarms() {
        ArrayList<DayGroup> list = ruleStore.groupByDay();
        // A null or empty grouping means there is nothing to cancel, so the method returns at
        // once.
        if (list == null || list.size() <= 0) {
            return;
        }
        for (DayGroup dayGroup: list) {
            for (ScheduleEntry range: dayGroup.ranges) {
                // Each entry has two intents, one for its start and one for its end; each non-null
                // intent is cancelled both on the PendingIntent itself and in AlarmManager, and a
                // null intent is skipped.
                PendingIntent startIntent = SchedulerReceiver.createAlarmIntent(alarmHelper.context, range, true, false);
                if (startIntent != null) {
                    startIntent.cancel();
                    alarmHelper.alarmManager.cancel(startIntent);
                }
                PendingIntent endIntent = SchedulerReceiver.createAlarmIntent(alarmHelper.context, range, false, false);
                if (endIntent != null) {
                    endIntent.cancel();
                    alarmHelper.alarmManager.cancel(endIntent);
                }
            }
        }
    }

    public boolean setAlarm(ScheduleEntry range, boolean isStart) {
        Calendar calTarget = Calendar.getInstance();
        long now = calTarget.getTimeInMillis();

        int hoursOfDay = isStart ? range.startHour : range.endHour;
        int minute = isStart ? range.startMinute : range.endMinute;

        // A positive dateMillis marks a one-off entry: the chosen day is kept and only the time of
        // day is replaced.
        if (range.dateMillis > 0L) {
            calTarget.setTimeInMillis(range.dateMillis);
            calTarget.set(Calendar.HOUR_OF_DAY, hoursOfDay);
            calTarget.set(Calendar.MINUTE, minute);
            calTarget.set(Calendar.SECOND, 0);
            calTarget.set(Calendar.MILLISECOND, 0);
        } else {
            // Weekly entries use Calendar day numbers, Sunday 1 to Saturday 7, so zero or below
            // means no day was chosen.
            if (range.dayOfWeek <= 0) { //not scheduled
                return false;
            }
            calTarget.set(Calendar.DAY_OF_WEEK, range.dayOfWeek);
            calTarget.set(Calendar.HOUR_OF_DAY, hoursOfDay);
            calTarget.set(Calendar.MINUTE, minute);
            calTarget.set(Calendar.SECOND, 0);
            calTarget.set(Calendar.MILLISECOND, 0);
            // Setting DAY_OF_WEEK lands in the current week, which may already be past; for
            // example, on a Wednesday at 10:00 a Monday 09:00 target resolves two days back, so
            // seven days are added to reach next Monday.
            if (calTarget.getTimeInMillis() <= now) {
                calTarget.setTimeInMillis(TimeUnit.DAYS.toMillis(7L) + calTarget.getTimeInMillis());
            }
        }
        // A one-off entry whose time has passed is not moved forward: it fails this check, is
        // logged and yields false.
        if (calTarget.getTimeInMillis() > now) {
            // The trigger time is stored on the entry before its intent is built and registered
            // with setAlarmClock, which gets no show intent.
            range.nextAlarmTime = calTarget.getTimeInMillis();
            PendingIntent intent = SchedulerReceiver.createAlarmIntent(alarmHelper.context, range, isStart, true);
            alarmHelper.alarmManager.setAlarmClock(
                    new AlarmManager.AlarmClockInfo(calTarget.getTimeInMillis(), null), intent);
            return true;
        }
        Log.e("sample_melnovel", AlarmManagerHolder.TAG + "setAlarm: old time");
        return false;
    }
}
