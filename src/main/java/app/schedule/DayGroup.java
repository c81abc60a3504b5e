/*
 * Holds the schedule ranges for one day, keyed either by a date or by a weekday; the range list is
 * final and is filled in place.
 */
package app.schedule;

import java.util.ArrayList;

/**
 * The merged, start-sorted ranges of one weekday or of one date.
 */
public class DayGroup {
    // local midnight of the date, 0 for a weekday group
    public long dateMillis;
    // Calendar day of week, 0 for a date group
    public int dayOfWeek;
    public final ArrayList<ScheduleEntry> ranges = new ArrayList<>();
}
