package app.groups.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One installed app row. The parcel layout is the exact field order of writeToParcel, and the
 * Parcel constructor must read in that same order.
 */
public class AppEntry implements Parcelable {
    public static final Parcelable.Creator<AppEntry> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new AppEntry(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new AppEntry[i];
        }
    };
    public boolean checked;
    public boolean enabled;
    public boolean flagged;
    public boolean hidden;
    public Drawable icon;
    public final long id;
    public final String label;
    public long lastUpdated;
    public final String packageName;
    public long rowId;
    public boolean selected;
    public boolean selectedMobile;
    public boolean selectedWifi;
    public int sortOrder;
    public final int uid;
    public String versionName;

    /**
     * Sets id from rowId. The rowId field stays 0 here.
     */
    public AppEntry(long rowId, int uid, String packageName, String label) {
        this.checked = false;
        this.flagged = false;
        this.selected = false;
        this.selectedWifi = false;
        this.selectedMobile = false;
        this.lastUpdated = 0L;
        this.enabled = true;
        this.id = rowId;
        this.uid = uid;
        this.packageName = packageName;
        this.label = label;
    }

    public AppEntry(long rowId, int uid, String packageName, String label, String versionName, boolean checked, boolean flagged) {
        this.checked = false;
        this.flagged = false;
        this.selected = false;
        this.selectedWifi = false;
        this.selectedMobile = false;
        this.lastUpdated = 0L;
        this.enabled = true;
        this.id = rowId;
        this.uid = uid;
        this.packageName = packageName;
        this.label = label;
        this.versionName = versionName;
        this.checked = checked;
        this.flagged = flagged;
    }

    public AppEntry(Parcel parcel) {
        this.checked = false;
        this.flagged = false;
        this.selected = false;
        this.selectedWifi = false;
        this.selectedMobile = false;
        this.lastUpdated = 0L;
        this.enabled = true;
        // rowId comes before id, matching writeToParcel.
        this.rowId = parcel.readLong();
        this.id = parcel.readLong();
        this.uid = parcel.readInt();
        this.packageName = parcel.readString();
        this.label = parcel.readString();
        this.versionName = parcel.readString();
        boolean fallback = false;
        this.checked = parcel.readInt() == 1;
        this.flagged = parcel.readInt() == 1;
        this.selected = parcel.readInt() == 1;
        this.selectedWifi = parcel.readInt() == 1;
        this.selectedMobile = parcel.readInt() == 1;
        this.sortOrder = parcel.readInt();
        this.lastUpdated = parcel.readLong();
        this.enabled = parcel.readInt() == 1;
        // Booleans travel as ints. Only 1 reads as true.
        this.hidden = parcel.readInt() == 1 ? true : fallback;
    }

    /**
     * Never returns null. A missing package name gives "".
     */
    public String getPackageName() {
        String packageName = this.packageName;
        return packageName == null ? "" : packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append(this.packageName);
        sb.append(",");
        sb.append(this.uid);
        sb.append(",");
        sb.append(this.label);
        sb.append(",");
        sb.append(this.id);
        sb.append(",");
        // Throws NullPointerException when label is null.
        sb.append(this.label.hashCode());
        sb.append("]");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.rowId);
        parcel.writeLong(this.id);
        parcel.writeInt(this.uid);
        parcel.writeString(this.packageName);
        parcel.writeString(this.label);
        parcel.writeString(this.versionName);
        parcel.writeInt(this.checked ? 1 : 0);
        parcel.writeInt(this.flagged ? 1 : 0);
        parcel.writeInt(this.selected ? 1 : 0);
        parcel.writeInt(this.selectedWifi ? 1 : 0);
        parcel.writeInt(this.selectedMobile ? 1 : 0);
        parcel.writeInt(this.sortOrder);
        parcel.writeLong(this.lastUpdated);
        parcel.writeInt(this.enabled ? 1 : 0);
        parcel.writeInt(this.hidden ? 1 : 0);
    }
}
