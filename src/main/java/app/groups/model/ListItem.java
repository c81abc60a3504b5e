/*
 * Wraps either a group header or an app row, so a single flat list can show groups and their apps
 * together. The type field decides which kind of row it is, and header rows carry no app. Items
 * can be parceled, with their group and app parcels nested inside.
 */
package app.groups.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ListItem implements Parcelable {
    public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new ListItem(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new ListItem[i];
        }
    };
    public final AppEntry app;
    public final AppGroup group;
    public boolean expanded;
    // 1 = group header, 2 = app row
    public final int type;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads group, then app, then type and expanded, matching writeToParcel; a header row's null
     * app comes back as null.
     */
    public ListItem(Parcel parcel) {
        this.group = (AppGroup) parcel.readParcelable(AppGroup.class.getClassLoader());
        this.app = (AppEntry) parcel.readParcelable(AppEntry.class.getClassLoader());
        this.type = parcel.readInt();
        this.expanded = parcel.readInt() == 1;
    }

    /**
     * App rows always start collapsed; the expanded flag is taken from the caller only for
     * headers.
     */
    public ListItem(AppEntry appEntry, AppGroup group) {
        this.app = appEntry;
        this.group = group;
        this.type = 2;
        this.expanded = false;
    }

    public ListItem(AppGroup appGroup, boolean expanded) {
        this.app = null;
        this.group = appGroup;
        this.type = 1;
        this.expanded = expanded;
    }

    /**
     * Delegates to the group even for app rows, so an app row returns its whole group's list.
     */
    public ArrayList<AppEntry> getApps() {
        return this.group.getApps();
    }

    public boolean isApp() {
        return this.type == 2;
    }

    public boolean isGroup() {
        return this.type == 1;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.group, i);
        parcel.writeParcelable(this.app, i);
        parcel.writeInt(this.type);
        parcel.writeInt(this.expanded ? 1 : 0);
    }
}
