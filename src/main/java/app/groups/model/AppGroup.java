/*
 * Models a named group of app entries that can be stored, shown expanded or collapsed, ordered,
 * and passed as a Parcel. It caches three counts over its apps: those with VPN enabled, and among
 * those, the Wi-Fi-blocked and mobile-blocked ones. All three start at -1 and are filled by
 * updateCounts, either directly or lazily by the query methods when asked to. Identity for equals
 * and hashCode is the row id alone, and the parcel carries the app list and the cached counts, so
 * a restored group needs no recount.
 */
package app.groups.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

public class AppGroup implements Parcelable {
    /**
     * Raw Creator that always rebuilds a group through the parcel constructor.
     */
    public static final Parcelable.Creator<AppGroup> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new AppGroup(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new AppGroup[i];
        }
    };
    public ArrayList<AppEntry> apps;
    /**
     * Starts at -3 unless a constructor argument sets it; the menu code allows renaming and
     * deleting only for values below -1.
     */
    public int defaultId;
    public boolean expanded;
    public long id;
    public String name;
    public int orderIndex;
    // -1 means not counted yet
    public int selectedCount;
    /**
     * Uses the same -1 sentinel as selectedCount; updateCounts always sets all three counts
     * together.
     */
    public int selectedMobileCount;
    public int selectedWifiCount;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * With countIfNeeded false, a stale -1 is used as is, so the result stays false until
     * updateCounts has run.
     */
    public boolean hasSelected(boolean countIfNeeded) {
        if (this.selectedCount == -1 && countIfNeeded) {
            updateCounts();
        }
        return this.selectedCount > 0;
    }

    public boolean allMobileSelected(boolean countIfNeeded) {
        if (this.selectedMobileCount == -1 && countIfNeeded) {
            updateCounts();
        }
        // getApps supplies the size, so a null list counts as empty; while the count is still -1
        // this test is false for any list size.
        return this.selectedMobileCount == getApps().size();
    }

    public boolean allWifiSelected(boolean countIfNeeded) {
        if (this.selectedWifiCount == -1 && countIfNeeded) {
            updateCounts();
        }
        return this.selectedWifiCount == getApps().size();
    }

    public boolean allSelected(boolean countIfNeeded) {
        if (this.selectedCount == -1 && countIfNeeded) {
            updateCounts();
        }
        return this.selectedCount == getApps().size();
    }

    /**
     * Counts only entries with useVpn set, and counts Wi-Fi or mobile blocks only among those. For
     * example, the entries (vpn, wifi), (vpn) and (no vpn, wifi) give selected 2, wifi 1 and
     * mobile 0, so allSelected is false because 2 differs from 3.
     */
    public void updateCounts() {
        ArrayList<AppEntry> arrayList = this.apps;
        // With a null or empty list the counts are left untouched, so they may stay at -1.
        if (arrayList != null && arrayList.size() > 0) {
            this.selectedCount = 0;
            this.selectedWifiCount = 0;
            this.selectedMobileCount = 0;
            Iterator<AppEntry> it = this.apps.iterator();
            while (it.hasNext()) {
                AppEntry next = it.next();
                if (next.useVpn) {
                    this.selectedCount++;
                    if (next.blockedWifi) {
                        this.selectedWifiCount++;
                    }
                    if (next.blockedMobile) {
                        this.selectedMobileCount++;
                    }
                }
            }
        }
    }

    public AppGroup(String name) {
        // An id of -1 marks a group not yet stored; GroupStore.addGroup does not put id into its
        // insert values.
        this.id = -1L;
        this.defaultId = -3;
        this.expanded = false;
        this.orderIndex = 0;
        this.selectedCount = -1;
        this.selectedWifiCount = -1;
        this.selectedMobileCount = -1;
        this.name = name;
    }

    public AppGroup(long id, String name, int defaultId, boolean expanded, int orderIndex) {
        this.id = -1L;
        this.defaultId = -3;
        this.expanded = false;
        this.orderIndex = 0;
        this.selectedCount = -1;
        this.selectedWifiCount = -1;
        this.selectedMobileCount = -1;
        this.id = id;
        this.name = name;
        this.defaultId = defaultId;
        this.expanded = expanded;
        this.orderIndex = orderIndex;
    }

    public AppGroup(String name, int defaultId) {
        this.id = -1L;
        this.defaultId = -3;
        this.expanded = false;
        this.orderIndex = 0;
        this.selectedCount = -1;
        this.selectedWifiCount = -1;
        this.selectedMobileCount = -1;
        this.name = name;
        this.defaultId = defaultId;
    }

    public AppGroup(String name, int defaultId, boolean expanded, int orderIndex) {
        this.id = -1L;
        this.defaultId = -3;
        this.expanded = false;
        this.orderIndex = 0;
        this.selectedCount = -1;
        this.selectedWifiCount = -1;
        this.selectedMobileCount = -1;
        this.name = name;
        this.defaultId = defaultId;
        this.expanded = expanded;
        this.orderIndex = orderIndex;
    }

    public AppGroup(Parcel parcel) {
        this.id = -1L;
        this.defaultId = -3;
        this.expanded = false;
        this.orderIndex = 0;
        this.selectedCount = -1;
        this.selectedWifiCount = -1;
        this.selectedMobileCount = -1;
        // Reads in the exact order used by writeToParcel; the counts read here replace the -1
        // defaults set just above.
        this.id = parcel.readLong();
        this.name = parcel.readString();
        this.defaultId = parcel.readInt();
        this.expanded = parcel.readInt() == 1;
        this.orderIndex = parcel.readInt();
        // Passing AppEntry's class loader lets the framework find AppEntry.CREATOR for each list
        // element.
        this.apps = parcel.readArrayList(AppEntry.class.getClassLoader());
        this.selectedCount = parcel.readInt();
        this.selectedWifiCount = parcel.readInt();
        this.selectedMobileCount = parcel.readInt();
    }

    /**
     * Lazily creates an empty list so callers never get null; the returned list is the live field,
     * so changes made to it change the group.
     */
    public ArrayList<AppEntry> getApps() {
        if (this.apps == null) {
            this.apps = new ArrayList<>();
        }
        return this.apps;
    }

    public String getName() {
        String name = this.name;
        return name == null ? "" : name;
    }

    @Override
    public boolean equals(Object obj) {
        // Only ids are compared, so two unsaved groups that both have id -1 are equal even when
        // their names differ.
        return obj instanceof AppGroup && this.id == ((AppGroup) obj).id;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, keeping the two consistent.
        return Long.hashCode(this.id);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append(this.id);
        sb.append(",");
        sb.append(this.name);
        sb.append(",");
        sb.append(this.defaultId);
        sb.append(",");
        sb.append(this.expanded);
        sb.append(",");
        sb.append(this.orderIndex);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.id);
        parcel.writeString(this.name);
        parcel.writeInt(this.defaultId);
        parcel.writeInt(this.expanded ? 1 : 0);
        parcel.writeInt(this.orderIndex);
        parcel.writeList(this.apps);
        parcel.writeInt(this.selectedCount);
        parcel.writeInt(this.selectedWifiCount);
        parcel.writeInt(this.selectedMobileCount);
    }
}
