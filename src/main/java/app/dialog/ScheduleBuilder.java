/*
 * Loads the stored time ranges and sorts them into per-weekday and per-date groups, merging
 * overlapping ranges and ordering each group by start. It also provides a list adapter whose rows
 * let the user edit a range's start time, end time, weekdays or single date through pickers.
 * groupByDay reads through the TimeRangeReader created in the constructor. RangeAdapter's click
 * listeners write straight into the ScheduleEntry objects they show, and then call ViewHolder's
 * static bindTime or bindSummary to redraw only the touched row. Slot indexes 0 to 6 mean Sunday
 * to Saturday everywhere: in daysOfWeek, dayValues, dayViews and both day-name arrays.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.alarm.TimeRangeReader;
import app.melnovel.support.NetworkUtils;
import app.melnovel.support.DialogUtils;
import app.schedule.DayGroup;
import app.schedule.ScheduleEntry;

import dev.soldavo.android.melnovel.lite.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Pairs one TimeRangeReader, made in the constructor, with dialog and adapter fields.
 */
public class ScheduleBuilder {

    /**
     * groupByDay reloads from this store on every call, so each call groups whatever is saved at
     * that moment.
     */
    public final TimeRangeReader store;

    public AlertDialog dialog;

    public RangeAdapter adapter;

    /**
     * Builds seven weekday groups at indexes 0 to 6, matching the slots of daysOfWeek, followed by
     * one group per distinct dateMillis. Each group's ranges are merged where they overlap and then
     * sorted by getStartMinutes().
     */
    public ArrayList<DayGroup> groupByDay() {
        final ArrayList<ScheduleEntry> ranges = this.store.loadTimeRanges();
        // An empty store yields null rather than seven empty weekday groups, so callers must check
        // for null before indexing the result.
        if (ranges.size() < 1) {
            return null;
        }

        final ArrayList<DayGroup> groups = new ArrayList<>();

        // The first 7 groups are the days of the week, date groups follow
        for (int i = 0; i < 7; i++) {
            // Group i uses the same slot index as daysOfWeek, so with Sunday first, groups.get(0)
            // collects Sunday ranges and groups.get(6) Saturday ranges.
            groups.add(new DayGroup());
        }

        for (final ScheduleEntry it : ranges) {
            // A positive selectedDayCount puts the entry into one group per weekday whose slot in
            // daysOfWeek is positive. Otherwise a positive dateMillis puts it into the date group
            // with an equal dateMillis. Entries with neither are skipped.
            if (it.selectedDayCount > 0) {
                for (int i = 0; i < 7; i++) {
                    int dow = it.daysOfWeek[i];
                    if (dow > 0) {
                        final DayGroup day = groups.get(i);
                        // dayOfWeek ends up holding the value from the last entry placed in this weekday
                        // group.
                        day.dayOfWeek = dow;
                        // dayOfWeek is set on the source entry before each copy, so a range on
                        // three weekdays yields three copies, each with that day's value in
                        // dayOfWeek.
                        it.dayOfWeek = dow;
                        day.ranges.add(new ScheduleEntry(it));
                    }
                }
            } else if (it.dateMillis > 0) {
                boolean anyDate = false;
                // The scan starts at index 7 so the seven weekday groups are never matched against
                // a date.
                for (int i = 7; i < groups.size(); i++) {
                    final DayGroup day = groups.get(i);
                    if (it.dateMillis == day.dateMillis) {
                        anyDate = true;
                        // Date entries go in as the same objects returned by loadTimeRanges,
                        // unlike weekday entries which go in through new ScheduleEntry(it), so the
                        // merge below can change these loaded objects directly.
                        day.ranges.add(it);
                        break;
                    }
                }
                // A date seen for the first time opens a new group at the end, so date groups keep
                // the order in which their dates first appear in the loaded list.
                if (!anyDate) {
                    DayGroup day = new DayGroup();
                    day.dateMillis = it.dateMillis;
                    day.ranges.add(it);
                    groups.add(day);
                }
            }
        }

        for (final DayGroup it : groups) {
            // Merge overlapping ranges into the earlier one
            for (int i = it.ranges.size() - 1; i >= 1; i--) {
                final ScheduleEntry from = it.ranges.get(i);
                for (int j = i - 1; j >= 0; j--) {
                    final ScheduleEntry to = it.ranges.get(j);
                    // Both comparisons are inclusive, so ranges that only touch end to start are
                    // merged as well. The earlier entry takes the start only when the later one
                    // has a smaller getStartMinutes(), and takes the end only when it has a larger
                    // getEndMinutes(), so the kept entry widens and never shrinks.
                    if (from.getStartMinutes() <= to.getEndMinutes() && from.getEndMinutes() >= to.getStartMinutes()) {
                        if (from.getStartMinutes() < to.getStartMinutes()) {
                            to.startHour = from.startHour;
                            to.startMinute = from.startMinute;
                        }
                        if (from.getEndMinutes() > to.getEndMinutes()) {
                            to.endHour = from.endHour;
                            to.endMinute = from.endMinute;
                        }
                        it.ranges.remove(i);
                        // The absorbed entry has been removed, so the search stops at its first
                        // overlap and the outer loop moves on to the next lower index.
                        break;
                    }
                }
            }

            // Sort ranges by start
            for (int i = 0; i < it.ranges.size(); i++) {
                for (int j = i + 1; j < it.ranges.size(); j++) {
                    final ScheduleEntry from = it.ranges.get(i);
                    final ScheduleEntry to = it.ranges.get(j);
                    if (to.getStartMinutes() < from.getStartMinutes()) {
                        it.ranges.set(i, to);
                        it.ranges.set(j, from);
                    }
                }
            }
        }

        // Weekday groups with no ranges stay in the list empty, so the first seven indexes always
        // match slots 0 to 6 and date groups begin at index 7.
        return groups;
    }

    /**
     * Only builds the reader; groupByDay is the place that calls loadTimeRanges.
     */
    public ScheduleBuilder(Context context) {
        this.store = new TimeRangeReader(context);
    }

    public interface ScheduleListener {
    }

    /**
     * Shows one editable row per ScheduleEntry. The row's listeners keep a reference to that entry
     * and change it in place.
     */
    public static class RangeAdapter extends ArrayAdapter<ScheduleEntry> {

        public final Context context;
        public final int[] dayValues;
        public final String[] longDayNames;
        public final String[] shortDayNames;
        public final String timePattern;
        public final boolean is24Hour;

        public RangeAdapter(Context context, int resource, List<ScheduleEntry> list, AddRangeListener listener) {
            super(context, resource, list);
            this.context = context;
            // The 12/24-hour choice is read once here, so a change to the device setting shows
            // only in adapters made afterwards.
            this.is24Hour = DateFormat.is24HourFormat(context);
            this.timePattern = this.is24Hour ? "HH:mm" : "hh:mm a";
            // Sunday comes first. This order must match dayViews, both name arrays and the slots
            // of entry.daysOfWeek. Both string arrays need at least seven items.
            this.dayValues = new int[]{
                    Calendar.SUNDAY,
                    Calendar.MONDAY,
                    Calendar.TUESDAY,
                    Calendar.WEDNESDAY,
                    Calendar.THURSDAY,
                    Calendar.FRIDAY,
                    Calendar.SATURDAY,
            };

            this.longDayNames = context.getResources().getStringArray(R.array.days_of_week_long);
            this.shortDayNames = context.getResources().getStringArray(R.array.days_of_week_short);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A position past the end returns the view it was given unchanged, which is null when
            // no view was passed in for recycling.
            if (getCount() <= position) {
                return convertView;
            }

            ViewHolder holder;
            // A newly inflated row stores its ViewHolder as the view's tag, and recycled rows read
            // it back, so findViewById and the day labels run once per inflated view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.block_scheduler_range_item, parent, false);
                holder = new ViewHolder(convertView, this.shortDayNames, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ScheduleEntry entry = getItem(position);
            if (entry == null) {
                return convertView;
            }

            // The first row never shows a top divider, and it hides its delete button when it is
            // the only row. Only rows at position 1 or later exist when there are two or more
            // rows, so the delete buttons cannot empty the list.
            if (position == 0) {
                holder.topDivider.setVisibility(View.GONE);
                if (getCount() > 1) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }
            } else {
                holder.topDivider.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            }

            // This one Calendar serves both bindTime calls below. bindTime changes only hour and
            // minute, so the day part stays today's date.
            final Calendar c = Calendar.getInstance();

            // A negative hour or minute marks a time that is not set yet, and the row then shows
            // the start_time label in its place.
            if (entry.startHour >= 0 && entry.startMinute >= 0) {
                ViewHolder.bindTime(holder, c, this.timePattern, entry, true);
            } else {
                holder.startTimeView.setText(R.string.start_time);
            }

            if (entry.endHour >= 0 && entry.endMinute >= 0) {
                ViewHolder.bindTime(holder, c, this.timePattern, entry, false);
            } else {
                holder.endTimeView.setText(R.string.end_time);
            }

            ViewHolder.bindSummary(holder, this.context, entry, this.dayValues, this.longDayNames);

            holder.startTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar c = Calendar.getInstance();
                    // The start picker opens one minute after now, e.g. at 14:59 it opens at
                    // 15:00.
                    c.setTimeInMillis(c.getTimeInMillis() + TimeUnit.MINUTES.toMillis(1));

                    final int h = c.get(Calendar.HOUR_OF_DAY);
                    final int m = c.get(Calendar.MINUTE);

                    final TimePickerDialog timePicker = new TimePickerDialog(
                            RangeAdapter.this.context,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(final TimePicker picker, int h, int m) {
                                    // The picked values go straight into the shown entry, and
                                    // bindTime redraws only this row's start label using the
                                    // Calendar of this click.
                                    entry.startHour = h;
                                    entry.startMinute = m;
                                    ViewHolder.bindTime(holder, c, RangeAdapter.this.timePattern, entry, true);
                                    DialogUtils.hideKeyboard(RangeAdapter.this.context, picker);
                                }
                            },
                            h,
                            m,
                            RangeAdapter.this.is24Hour
                    );

                    timePicker.setTitle(R.string.start_time);
                    timePicker.show();
                    DialogUtils.setDialogOnBottom(timePicker);
                }
            });

            holder.endTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar c = Calendar.getInstance();

                    // Default the end to one minute after the start, if a start is set
                    if (entry.startHour >= 0 && entry.startMinute >= 0) {
                        c.set(Calendar.HOUR_OF_DAY, entry.startHour);
                        c.set(Calendar.MINUTE, entry.startMinute);
                        c.setTimeInMillis(c.getTimeInMillis() + TimeUnit.MINUTES.toMillis(1));
                    } else {
                        // Without a start, the end picker opens two minutes after now, one minute
                        // past where the start picker would open.
                        c.setTimeInMillis(c.getTimeInMillis() + TimeUnit.MINUTES.toMillis(2));
                    }

                    final int h = c.get(Calendar.HOUR_OF_DAY);
                    final int m = c.get(Calendar.MINUTE);

                    final TimePickerDialog timePicker = new TimePickerDialog(
                            RangeAdapter.this.context,

                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(final TimePicker picker, int h, int m) {
                                    // The end is stored exactly as picked; nothing here compares
                                    // it with the start.
                                    entry.endHour = h;
                                    entry.endMinute = m;
                                    ViewHolder.bindTime(holder, c, RangeAdapter.this.timePattern, entry, false);
                                    DialogUtils.hideKeyboard(RangeAdapter.this.context, picker);
                                }
                            },

                            h,
                            m,
                            RangeAdapter.this.is24Hour
                    );

                    timePicker.setTitle(R.string.end_time);
                    timePicker.show();
                    DialogUtils.setDialogOnBottom(timePicker);
                }
            });

            holder.summaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar c = Calendar.getInstance();
                    // The picker opens on the date one minute from now, so just before midnight it
                    // opens on the next day.
                    c.setTimeInMillis(c.getTimeInMillis() + TimeUnit.MINUTES.toMillis(1));

                    final int y = c.get(Calendar.YEAR);
                    final int mo = c.get(Calendar.MONTH);
                    final int d = c.get(Calendar.DAY_OF_MONTH);

                    final DatePickerDialog datePickerDialog = new DatePickerDialog(
                            RangeAdapter.this.context,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker picker, int y, int mo, int d) {
                                    // c is the Calendar local to this click, so setting fields
                                    // here does not touch the Calendar used for the row's time
                                    // labels.
                                    c.set(Calendar.YEAR, y);
                                    c.set(Calendar.MONTH, mo);
                                    c.set(Calendar.DAY_OF_MONTH, d);
                                    // The picked date is stored as local midnight, and dateDayOfWeek gets the
                                    // matching Calendar day of week, e.g. Calendar.FRIDAY (6).
                                    c.set(Calendar.HOUR_OF_DAY, 0);
                                    c.set(Calendar.MINUTE, 0);
                                    c.set(Calendar.SECOND, 0);
                                    c.set(Calendar.MILLISECOND, 0);
                                    entry.dateMillis = c.getTimeInMillis();
                                    entry.dateDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                                    // After this toggleDay call, bindSummary picks the text by
                                    // selectedDayCount: below 1 it shows the date, otherwise the
                                    // weekday list.
                                    entry.toggleDay(-1, 0);
                                    ViewHolder.bindSummary(holder, context, entry, RangeAdapter.this.dayValues, RangeAdapter.this.longDayNames);
                                    DialogUtils.hideKeyboard(context, picker);
                                }
                            },
                            y,
                            mo,
                            d
                    );

                    datePickerDialog.setTitle(R.string.select_date);
                    datePickerDialog.show();
                    DialogUtils.setDialogOnBottom(datePickerDialog);
                }
            });

            // day is a per-iteration copy of i, so each listener keeps its own slot. Slot i
            // toggles with the Calendar value dayValues[i], e.g. slot 1 with Calendar.MONDAY (2).
            for (int i = 0; i < 7; i++) {
                final int day = i;
                holder.dayViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        entry.toggleDay(day, RangeAdapter.this.dayValues[day]);
                        ViewHolder.bindSummary(holder, RangeAdapter.this.context, entry, RangeAdapter.this.dayValues, RangeAdapter.this.longDayNames);
                    }
                });
            }

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ArrayAdapter.remove drops the entry and the rows are redrawn. Positions
                    // shift, so whichever row becomes position 0 hides its divider on the next
                    // getView.
                    RangeAdapter.this.remove(entry);
                }
            });

            return convertView;
        }

        /**
         * Caches one row's views so that binding a recycled row needs no lookups. dayViews follows
         * the same Sunday-first slot order as dayValues.
         */
        public static class ViewHolder {

            public final View topDivider;
            public final View deleteButton;

            public final TextView summaryView;
            public final TextView[] dayViews;
            public final TextView startTimeView;
            public final TextView endTimeView;

            public ViewHolder(View convertView, String[] daysOfWeek, AddRangeListener addRangeListener) {
                this.topDivider = convertView.findViewById(R.id.range_item_top_divider);
                this.deleteButton = convertView.findViewById(R.id.range_item_delete_iv);

                this.startTimeView = convertView.findViewById(R.id.range_item_start_time_tv);
                this.endTimeView = convertView.findViewById(R.id.range_item_end_time_tv);

                this.summaryView = convertView.findViewById(R.id.date_summary_tv);

                this.dayViews = new TextView[]{
                        convertView.findViewById(R.id.date_sun_tv),
                        convertView.findViewById(R.id.date_mon_tv),
                        convertView.findViewById(R.id.date_tue_tv),
                        convertView.findViewById(R.id.date_wed_tv),
                        convertView.findViewById(R.id.date_thu_tv),
                        convertView.findViewById(R.id.date_fri_tv),
                        convertView.findViewById(R.id.date_sat_tv),
                };

                // Labels are set only here, at inflation; getView never rewrites them when it
                // rebinds a recycled row.
                for (int i = 0; i < 7; i++) {
                    this.dayViews[i].setText(daysOfWeek[i]);
                }
            }

            public static void bindSummary(
                    ViewHolder holder,
                    Context context,
                    ScheduleEntry entry,
                    int[] dayValues,
                    String[] longDayNames
            ) {
                final StringBuilder text = new StringBuilder();
                boolean anyDay = false;
                for (int i = 0; i < 7; i++) {
                    // A slot counts as chosen only when it equals dayValues[i] exactly, e.g. 4
                    // (Calendar.WEDNESDAY) in slot 3.
                    if (entry.daysOfWeek[i] == dayValues[i]) {
                        if (anyDay) {
                            // Names are joined with commas in slot order, so Monday and Friday
                            // give "Monday, Friday" when those are the long names.
                            text.append(", ");
                        }
                        text.append(longDayNames[i]);
                        // Every slot is restyled on each bind, chosen or not, so a recycled view
                        // never keeps the highlight from an earlier entry.
                        holder.styleDayView(context, holder.dayViews[i], true);
                        anyDay = true;
                    } else {
                        holder.styleDayView(context, holder.dayViews[i], false);
                    }
                }
                // With selectedDayCount below 1 the summary shows the chosen date, or a prompt when
                // dateMillis is zero or negative. The day views are still styled from daysOfWeek above.
                if (entry.selectedDayCount < 1) {
                    final long date = entry.dateMillis;
                    if (date <= 0) {
                        holder.summaryView.setText(R.string.select_date);
                    } else {
                        holder.summaryView.setText(NetworkUtils.formatDate(date, "EE, MMM dd, yyy"));
                    }
                } else {
                    // The comma-joined names fill the format argument of the every_ps string.
                    holder.summaryView.setText(String.format(context.getString(R.string.every_ps), text));
                }
            }

            /**
             * Writes hour and minute into the Calendar the caller passes in, which changes that
             * Calendar. Its date and seconds stay as they were, and only the label chosen by start
             * is updated.
             */
            public static void bindTime(ViewHolder holder, Calendar c, String pattern, ScheduleEntry entry, boolean start) {
                c.set(Calendar.HOUR_OF_DAY, start ? entry.startHour : entry.endHour);
                c.set(Calendar.MINUTE, start ? entry.startMinute : entry.endMinute);
                (start ? holder.startTimeView : holder.endTimeView).setText(NetworkUtils.formatDate(c.getTimeInMillis(), pattern));
            }

            /**
             * Chosen days get the primary button color in bold; the others get the theme's
             * first-line text color in normal weight. Both branches set color and typeface, so a
             * recycled view never keeps the old style.
             */
            public final void styleDayView(Context context, TextView view, boolean active) {
                if (active) {
                    view.setTextColor(context.getResources().getColor(R.color.btn_primary_background_color));
                } else {
                    view.setTextColor(DialogUtils.resolveThemeAttr(context, R.attr.list_view_item_1st_line_text_color));
                }
                view.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
    }
}
