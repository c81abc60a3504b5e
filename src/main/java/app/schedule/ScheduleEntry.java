/*
 * Carries one schedule range between a stored row, in-memory edits and Parcels. Hours and minutes
 * are stored apart and combined into minutes of the day on demand. The row constructor and
 * toggleDay keep daysOfWeek and selectedDayCount in step. The copy constructor clones the weekday
 * array, so a copy can be edited on its own.
 */
package app.schedule;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One blocking time range: start and end time of day, either a fixed date or a set of weekdays.
 * Field order in writeToParcel and in the Parcel constructor must stay identical.
 */
public class ScheduleEntry implements Parcelable {
    /**
     * Lets Android rebuild entries through the Parcel constructor and create typed arrays of them.
     */
    public static final Parcelable.Creator<ScheduleEntry> CREATOR = new Parcelable.Creator<ScheduleEntry>() {
        @Override
        public ScheduleEntry createFromParcel(Parcel parcel) {
            return new ScheduleEntry(parcel);
        }

        @Override
        public ScheduleEntry[] newArray(int size) {
            return new ScheduleEntry[size];
        }
    };
    public long id;
    // -1 means not picked yet
    public int startHour = -1;
    public int startMinute = -1;
    public int endHour = -1;
    public int endMinute = -1;
    // local midnight of the chosen date and its Calendar day of week, 0 when none
    public long dateMillis;
    public int dateDayOfWeek;
    // Sunday first: slot i holds its Calendar constant when selected, else 0
    public int[] daysOfWeek = new int[7];
    /**
     * The row constructor and toggleDay keep this equal to the number of non-zero slots in
     * daysOfWeek.
     */
    public int selectedDayCount;
    // the one weekday a per-day copy is scheduled for, 0 for none
    public int dayOfWeek;
    public long nextAlarmTime;

    public ScheduleEntry() {
    }

    /**
     * From a stored row; days is "a,b,c,d,e,f,g". A malformed days string throws.
     */
    public ScheduleEntry(long id, int startHour, int startMinute, int endHour, int endMinute, long dateMillis, int dateDayOfWeek, String days) {
        this.id = id;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.dateMillis = dateMillis;
        this.dateDayOfWeek = dateDayOfWeek;
        // Only the first seven comma-separated parts are read, and trim allows spaces after the
        // commas. "1,0,0,4,0,0,7" selects Sunday, Wednesday and Saturday and gives a count of 3.
        // Fewer than seven parts, or a part that is not a number, throws; extra parts are ignored.
        String[] parts = days.split(",");
        for (int i = 0; i < 7; i++) {
            daysOfWeek[i] = Integer.parseInt(parts[i].trim());
            if (daysOfWeek[i] > 0) {
                selectedDayCount++;
            }
        }
    }

    public ScheduleEntry(ScheduleEntry other) {
        this.id = other.id;
        this.startHour = other.startHour;
        this.startMinute = other.startMinute;
        this.endHour = other.endHour;
        this.endMinute = other.endMinute;
        this.dateMillis = other.dateMillis;
        this.dateDayOfWeek = other.dateDayOfWeek;
        // Cloned so that toggling days on the copy leaves the original's array untouched; every
        // other field is a primitive.
        this.daysOfWeek = other.daysOfWeek.clone();
        this.selectedDayCount = other.selectedDayCount;
        this.dayOfWeek = other.dayOfWeek;
        this.nextAlarmTime = other.nextAlarmTime;
    }

    public ScheduleEntry(Parcel parcel) {
        this.id = parcel.readLong();
        this.startHour = parcel.readInt();
        this.startMinute = parcel.readInt();
        this.endHour = parcel.readInt();
        this.endMinute = parcel.readInt();
        this.dateMillis = parcel.readLong();
        this.dateDayOfWeek = parcel.readInt();
        // Fills the existing seven-slot array; Parcel.readIntArray throws when the written array
        // had a different length.
        parcel.readIntArray(this.daysOfWeek);
        this.selectedDayCount = parcel.readInt();
        this.dayOfWeek = parcel.readInt();
        this.nextAlarmTime = parcel.readLong();
    }

    /**
     * Minutes since midnight: 9:30 gives 570, while an unpicked time (-1, -1) gives -61, which is
     * not a valid minute of the day.
     */
    public int getStartMinutes() {
        return startHour * 60 + startMinute;
    }

    /**
     * Uses the same arithmetic as the start: 17:05 gives 1025.
     */
    public int getEndMinutes() {
        return endHour * 60 + endMinute;
    }

    /**
     * Toggles weekday slot index (value is its Calendar constant); an index below 0 clears all
     * weekdays.
     */
    public void toggleDay(int index, int value) {
        // A negative index means clear all: the array is replaced by a fresh zeroed one and the
        // count is reset to zero.
        if (index < 0) {
            daysOfWeek = new int[7];
            selectedDayCount = 0;
            return;
        }
        // A slot counts as selected only when it already holds this exact value. toggleDay(2, 3)
        // on an empty slot stores 3 and raises the count by one; calling it again stores 0 and
        // lowers the count back.
        boolean selected = daysOfWeek[index] == value;
        daysOfWeek[index] = selected ? 0 : value;
        selectedDayCount += selected ? -1 : 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeInt(this.startHour);
        parcel.writeInt(this.startMinute);
        parcel.writeInt(this.endHour);
        parcel.writeInt(this.endMinute);
        parcel.writeLong(this.dateMillis);
        parcel.writeInt(this.dateDayOfWeek);
        // writeIntArray writes the length before the values, and readIntArray checks that length
        // when reading back.
        parcel.writeIntArray(this.daysOfWeek);
        parcel.writeInt(this.selectedDayCount);
        parcel.writeInt(this.dayOfWeek);
        parcel.writeLong(this.nextAlarmTime);
    }
}
