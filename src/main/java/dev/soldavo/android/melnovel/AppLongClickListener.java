/*
 * Opens the group menu for an app when its row is long-pressed and the adapter is showing groups.
 * If AppGroupManager.getAppGroupId returns an id other than -1 for the app, a toast is shown
 * instead of the menu. The menu's callback ties its actions back to the adapter and the activity.
 * Selecting more marks the app checked and updates the selection counts, a group change reloads
 * the app list, and dismissal opens settings with an entry from DonationBilling.featureSkus.
 */
package dev.soldavo.android.melnovel;

import android.view.View;
import android.widget.Toast;

import app.groups.ui.AppGroupManager;
import app.groups.model.AppEntry;
import app.groups.model.AppGroup;
import app.groups.model.ListItem;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;
import dev.soldavo.android.melnovel.billing.DonationBilling;
import dev.soldavo.android.melnovel.lite.R;

public class AppLongClickListener implements View.OnLongClickListener {

    public final AppListAdapter.AppItemViewHolder holder;
    public final ListItem child;
    public final AppListAdapter owner;
    public final AppEntry app;

    public AppLongClickListener(AppListAdapter owner, AppEntry app, AppListAdapter.AppItemViewHolder holder, ListItem child) {
        this.owner = owner;
        this.app = app;
        this.holder = holder;
        this.child = child;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false while groups are hidden leaves the long press unconsumed.
        if (!owner.showGroups)
            return false;
        // Only an id of -1L lets the menu open; any other id shows the toast and still consumes
        // the press by returning true.
        if ((AppGroupManager.getAppGroupId(app.uid, owner.activity.groupRepository) != -1L)) {
            Toast.makeText(owner.activity.context, R.string.can_not_customize_this_group, Toast.LENGTH_SHORT).show();
            return true;
        }
        // The menu is anchored to the whole row view and receives the app, the row's group and the
        // activity preferences.
        owner.activity.groupMenuController.showGroupMenu(holder.itemView, app, child.group, owner.activity.preferences, new AppGroupManager.GroupActionListener() {
            @Override
            public void onGroupNameEntered(String groupName) {
            }

            @Override
            public void onSelectMore() {
                // Acts only when the app is not checked yet, so the count goes up once per app.
                if (!app.checked) {
                    app.checked = true;
                    // The row's group is set as the selected group before the counts are compared
                    // and updated.
                    AppListAdapter.setSelectedGroup(owner, child.group);
                    // Sampled before the update and compared after it, so the list is refreshed
                    // only on a group or all-selected change.
                    boolean selectedAll = AppListAdapter.isAllSelected(owner, child.group);
                    AppListAdapter.incrementSelected(owner);
                    boolean groupChanged = AppListAdapter.updateGroupSelection(owner, app, child.group);
                    AppListAdapter.updateSelectedCount(owner);
                    if (groupChanged || selectedAll != AppListAdapter.isAllSelected(owner, child.group))
                        owner.notifyDataSetChanged();
                }
            }

            @Override
            public void onGroupChanged(AppGroup group) {
                // Any group change reloads the whole app list instead of patching rows in place.
                owner.activity.refreshAppList(false, true, false);
            }

            @Override
            public void onDismiss() {
                // Index 9 of featureSkus is passed together with the create-group string.
                owner.activity.openSettings(DonationBilling.featureSkus.get(9), owner.activity.context.getString(R.string.create_app_group));
            }
        });
        return true;
    }
}
