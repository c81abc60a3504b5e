/*
 * Validates every entry in the schedule dialog and, if all pass, replaces the stored schedule with
 * them. Validation stops at the first bad entry, shows its message as a toast and leaves the
 * dialog open with nothing changed. On success the dialog is dismissed, existing alarms are
 * cancelled through the SchedulerHolder, the provider table is cleared, and each entry is inserted
 * as a row.
 */
package app.dialog;

import android.app.Activity;
import android.content.ContentValues;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import dev.soldavo.android.melnovel.lite.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.alarm.SchedulerHolder;
import app.alarm.TimeRangeReader;
import app.melnovel.support.ProviderUris;
import app.schedule.ScheduleEntry;

public class SaveRangeListener implements View.OnClickListener {
    //-------------------------------------------------------------------------------
    // Fields and Constructors
    public final ScheduleBuilder dialog;
    public final Activity activity;
    /**
     * This must be a SchedulerHolder at run time, because onClick casts it to reach the
     * AlarmScheduler.
     */
    public final ScheduleBuilder.ScheduleListener scheduler;

    public SaveRangeListener(ScheduleBuilder dialog, Activity activity, ScheduleBuilder.ScheduleListener scheduler) {
        this.dialog = dialog;
        this.activity = activity;
        this.scheduler = scheduler;
    }
    //-------------------------------------------------------------------------------
    // Override Functions
    @Override
    public void onClick(View v) {
        if (dialog.adapter.getCount() <= 0) { //nothing to save
            return;
        }
        boolean ok = true;
        ArrayList<ScheduleEntry> timeRangeList = new ArrayList<>();
        for (int i=0; i<dialog.adapter.getCount(); i++) {
            ScheduleEntry range = dialog.adapter.getItem(i);
            if (range == null) {
                continue;
            }
            String err = null;
            // A negative hour or minute means that part of the time was never picked.
            if ((range.startHour < 0 || range.startMinute < 0)) { //for hour and minute
                err = activity.getString(R.string.select_range_error_start_time_1);
            } else if ((range.endHour < 0 || range.endMinute < 0)) { //for hour and minute
                err = activity.getString(R.string.select_range_error_end_time_1);
            } else if (range.getEndMinutes() <= range.getStartMinutes()) {
                err = activity.getString(R.string.select_range_error_end_time_2);
            } else if (range.selectedDayCount < 1) { //no weekday selected: schedule for a date
                if (range.dateMillis < 1) {
                    err = activity.getString(R.string.select_range_error_date_1);
                } else if (System.currentTimeMillis() - range.dateMillis >= TimeUnit.HOURS.toMillis(24)) {
                    err = activity.getString(R.string.select_range_error_date_2);
                } else {
                    range.daysOfWeek = new int[7];
                    range.selectedDayCount = 0;
                }
            } else {
                // Weekday entries drop any date, so AlarmScheduler.setAlarm takes its weekly
                // branch, which it picks when dateMillis is not positive.
                range.dateMillis = 0;
                range.dateDayOfWeek = 0;
            }
            if (err == null && range.dateMillis > 0) {
                long now = System.currentTimeMillis();
                // The one-off start moment is dateMillis plus the start offset in minutes; if that
                // moment is now or already past, the entry is rejected.
                if (now >= range.dateMillis + TimeUnit.MINUTES.toMillis(range.getStartMinutes())) {
                    err = activity.getString(R.string.select_range_error_start_time_2);
                }
            }
            if (err == null) {
                timeRangeList.add(range);
            } else {
                ok = false;
                Toast.makeText(activity, err, Toast.LENGTH_SHORT).show();
                // Only the first error is shown, and later entries are not checked.
                break;
            }
        }
        if (!ok) {
            return;
        }
        dialog.dialog.dismiss();
        // Null adapter items are skipped, so the list can still be empty; in that case the dialog
        // closes and nothing is stored.
        if (timeRangeList.size() > 0) {
            SchedulerHolder holder = (SchedulerHolder) scheduler;
            // Alarms are cancelled and the flag is reset before every row is deleted, so the table
            // is rebuilt from the validated list alone.
            holder.scheduler.cancelAlarms();
            holder.scheduler.settings.setBlockScheduler(false);
            dialog.store.context.getContentResolver().delete(ProviderUris.schedulerUri, null, null);
            for (int i = 0; i < timeRangeList.size(); i++) {
                TimeRangeReader store = dialog.store;
                ScheduleEntry range = timeRangeList.get(i);
                if (range == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("range_start_hod", range.startHour);
                values.put("range_start_min", range.startMinute);
                values.put("range_end_hod", range.endHour);
                values.put("range_end_min", range.endMinute);
                values.put("range_date_ms", range.dateMillis);
                values.put("range_date_dow", range.dateDayOfWeek);
                StringBuilder days = new StringBuilder();
                // The days are stored as seven comma-joined values, for example "0,1,0,0,0,0,0",
                // so the array must hold at least seven elements.
                days.append(range.daysOfWeek[0]);
                for (int d = 1; d < 7; d++) {
                    days.append(",");
                    days.append(range.daysOfWeek[d]);
                }
                values.put("range_days_of_week", days.toString());
                // up to two insert attempts
                for (int attempt = 0; attempt < 2; attempt++) {
                    try {
                        // A null URI or an exception counts as a failed attempt; after two
                        // failures the row is only logged and is skipped.
                        if (store.context.getContentResolver().insert(ProviderUris.schedulerUri, values) != null) {
                            break;
                        }
                        Log.e("sample_melnovel",
                                TimeRangeReader.TAG + "addTimeRange: ret uri is null: " + range.toString());
                    } catch (Exception e) {
                        Log.e("sample_melnovel",
                                TimeRangeReader.TAG + "addTimeRange: exception: " + range.toString() + ", exception: " + e);
                    }
                }
            }
            // The success toast is shown even if some inserts failed.
            Toast.makeText(activity, R.string.saved_successfully, Toast.LENGTH_SHORT).show();
        }
    }
}
