/*
 * Carries one log record (row id, title, message, source and a long timestamp) and can be passed
 * between components as a Parcel, with the parcel constructor reading the fields in the same order
 * that writeToParcel writes them.
 */
package app.groups.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LogRecord implements Parcelable {
    public static final Parcelable.Creator<LogRecord> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new LogRecord(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new LogRecord[i];
        }
    };
    public long id;
    public String message;
    public String source;
    public long timestamp;
    public String title;

    /**
     * Leaves id and timestamp at 0 and all strings null.
     */
    public LogRecord() {
        this.title = null;
        this.source = null;
    }

    public LogRecord(long id, String title, String message, String source, long timestamp) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.source = source;
        this.timestamp = timestamp;
    }

    public LogRecord(Parcel parcel) {
        this.id = parcel.readLong();
        this.title = parcel.readString();
        this.message = parcel.readString();
        this.source = parcel.readString();
        this.timestamp = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Only the title and message appear; id, source and timestamp are left out of the text,
        // and null fields print as "null".
        StringBuilder sb = new StringBuilder("[");
        sb.append(this.title);
        sb.append(": ");
        sb.append(this.message);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the parcel constructor: id, title, message, source, timestamp.
        parcel.writeLong(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.message);
        parcel.writeString(this.source);
        parcel.writeLong(this.timestamp);
    }
}
