/*
 * Reads every schedule row from the content provider into ScheduleEntry objects, one per row, in
 * cursor order. The returned list is never null. A null cursor gives an empty list, and a failure
 * partway through returns the rows read so far.
 */
package app.alarm;

import android.content.Context;
import android.database.Cursor;

import app.log.LogTags;

import java.util.ArrayList;

import app.melnovel.support.ProviderUris;
import app.schedule.ScheduleEntry;
import ui.listener.StringBuilderErrorLogger;

public class TimeRangeReader {
    public static final String TAG = LogTags.buildTag(TimeRangeReader.class, new StringBuilder(), ":");
    public Context context;

    public TimeRangeReader(Context context) {
        this.context = context;
    }

    public ArrayList<ScheduleEntry> loadTimeRanges() {
        ArrayList<ScheduleEntry> timeRangeList = new ArrayList<>();
        try {
            // The query has no projection, selection or sort order, and try-with-resources closes
            // the cursor on every path.
            try (Cursor cursor = context.getContentResolver().query(
                    ProviderUris.schedulerUri, null, null, null, null)
            ) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // A row whose read throws is dropped silently, and the remaining rows
                            // are still read.
                            try {
                                ScheduleEntry entry = new ScheduleEntry(
                                        cursor.getLong(cursor.getColumnIndex("_id")),
                                        cursor.getInt(cursor.getColumnIndex("range_start_hod")),
                                        cursor.getInt(cursor.getColumnIndex("range_start_min")),
                                        cursor.getInt(cursor.getColumnIndex("range_end_hod")),
                                        cursor.getInt(cursor.getColumnIndex("range_end_min")),
                                        cursor.getLong(cursor.getColumnIndex("range_date_ms")),
                                        cursor.getInt(cursor.getColumnIndex("range_date_dow")),
                                        cursor.getString(cursor.getColumnIndex("range_days_of_week"))
                                    );
                                timeRangeList.add(entry);
                            } catch (Exception ignored) {
                            }
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            // Errors from the query itself or from moving the cursor end the loop here and are
            // logged; the list built so far is still returned.
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), TAG, "getTimeRangeItemList: ", e, "sample_melnovel");
        }
        return timeRangeList;
    }
}
