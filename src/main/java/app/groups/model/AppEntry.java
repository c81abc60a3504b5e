/*
 * Holds one installed app's identity (id, uid, label, package) together with per-app flags for VPN
 * use, Wi-Fi and mobile blocking, selection and warning display, and lets it travel between
 * Android components as a Parcel. The parcel constructor and writeToParcel are a pair that must
 * list the same fields in the same order and types. AppGroup writes lists of these entries inside
 * its own parcel, so any change to this layout also changes what an AppGroup parcel holds.
 */
package app.groups.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class AppEntry implements Parcelable {
    /**
     * Raw Creator used when the framework rebuilds entries from a Parcel; it always delegates to
     * the parcel constructor.
     */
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
    public boolean isSystem;
    public boolean isShowingWarning;
    public boolean isLaunchable;
    public boolean checked;
    /**
     * The icon is never written to the parcel, so an entry rebuilt from a Parcel has a null icon
     * until something sets it again.
     */
    public Drawable icon;
    public final long id;
    public final String packageName;
    public long selectedLastTime;
    public final String label;
    public long appGroupId;
    public boolean useVpn;
    public boolean blockedMobile;
    public boolean blockedWifi;
    /**
     * Left at 0 by both plain constructors; only the parcel constructor sets it.
     */
    public int userId;
    public final int uid;
    public String summary;

    /**
     * The appGroupId field stays 0 here.
     */
    public AppEntry(long id, int uid, String label, String packageName) {
        // Every constructor starts from the same defaults: flags off, selectedLastTime 0 and
        // isShowingWarning on; summary and userId stay unset in this one.
        this.isSystem = false;
        this.isLaunchable = false;
        this.useVpn = false;
        this.blockedWifi = false;
        this.blockedMobile = false;
        this.selectedLastTime = 0L;
        this.isShowingWarning = true;
        this.id = id;
        this.uid = uid;
        this.label = label;
        this.packageName = packageName;
    }

    public AppEntry(long id, int uid, String label, String packageName, String summary, boolean isSystem, boolean isLaunchable) {
        // The defaults are set first and then isSystem and isLaunchable are overwritten by the
        // arguments.
        this.isSystem = false;
        this.isLaunchable = false;
        this.useVpn = false;
        this.blockedWifi = false;
        this.blockedMobile = false;
        this.selectedLastTime = 0L;
        this.isShowingWarning = true;
        this.id = id;
        this.uid = uid;
        this.label = label;
        this.packageName = packageName;
        this.summary = summary;
        this.isSystem = isSystem;
        this.isLaunchable = isLaunchable;
    }

    public AppEntry(Parcel parcel) {
        this.isSystem = false;
        this.isLaunchable = false;
        this.useVpn = false;
        this.blockedWifi = false;
        this.blockedMobile = false;
        this.selectedLastTime = 0L;
        this.isShowingWarning = true;
        // appGroupId comes before id, matching writeToParcel.
        this.appGroupId = parcel.readLong();
        this.id = parcel.readLong();
        this.uid = parcel.readInt();
        this.label = parcel.readString();
        this.packageName = parcel.readString();
        this.summary = parcel.readString();
        // Booleans travel as ints, and only the value 1 reads back as true, matching the 1 or 0
        // written by writeToParcel.
        this.isSystem = parcel.readInt() == 1;
        this.isLaunchable = parcel.readInt() == 1;
        this.useVpn = parcel.readInt() == 1;
        this.blockedWifi = parcel.readInt() == 1;
        this.blockedMobile = parcel.readInt() == 1;
        this.userId = parcel.readInt();
        this.selectedLastTime = parcel.readLong();
        this.isShowingWarning = parcel.readInt() == 1;
        this.checked = parcel.readInt() == 1;
    }

    /**
     * Never returns null. A missing label gives "".
     */
    public String getLabel() {
        String label = this.label;
        return label == null ? "" : label;
    }

    @Override
    public int describeContents() {
        // 0 tells the framework the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append(this.label);
        sb.append(",");
        sb.append(this.uid);
        sb.append(",");
        sb.append(this.packageName);
        sb.append(",");
        sb.append(this.id);
        sb.append(",");
        // Throws NullPointerException when packageName is null.
        sb.append(this.packageName.hashCode());
        sb.append("]");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Each write has a matching read at the same position in the parcel constructor, so a new
        // field must be added at the same spot in both.
        parcel.writeLong(this.appGroupId);
        parcel.writeLong(this.id);
        parcel.writeInt(this.uid);
        parcel.writeString(this.label);
        parcel.writeString(this.packageName);
        parcel.writeString(this.summary);
        parcel.writeInt(this.isSystem ? 1 : 0);
        parcel.writeInt(this.isLaunchable ? 1 : 0);
        parcel.writeInt(this.useVpn ? 1 : 0);
        parcel.writeInt(this.blockedWifi ? 1 : 0);
        parcel.writeInt(this.blockedMobile ? 1 : 0);
        parcel.writeInt(this.userId);
        parcel.writeLong(this.selectedLastTime);
        parcel.writeInt(this.isShowingWarning ? 1 : 0);
        parcel.writeInt(this.checked ? 1 : 0);
    }
}
