/*
 * Shows a popup menu anchored to a group row's name text when the row is long-pressed. Rename and
 * delete entries appear only for groups whose defaultId is below -1; create is always added. Menu
 * clicks go to a GroupMenuListener that is built from the group manager, the group, the activity
 * preferences and an action listener. That listener's group-change callback reloads the app list,
 * and its dismiss callback opens settings.
 */
package dev.soldavo.android.melnovel;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import app.groups.ui.AppGroupManager;
import app.groups.ui.GroupMenuListener;
import app.groups.model.AppGroup;
import app.melnovel.support.PreferenceStore;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;
import dev.soldavo.android.melnovel.billing.DonationBilling;
import dev.soldavo.android.melnovel.lite.R;

public class GroupLongClickListener implements View.OnLongClickListener {

    public final AppListAdapter.GroupItemViewHolder itemHolder;
    public final AppGroup group;
    public final AppListAdapter owner;

    public GroupLongClickListener(AppListAdapter owner,
                                  AppListAdapter.GroupItemViewHolder itemHolder, AppGroup group) {
        this.owner = owner;
        this.itemHolder = itemHolder;
        this.group = group;
    }

    @Override
    public boolean onLongClick(View v) {
        AppGroupManager groupMenuController = owner.activity.groupMenuController;
        View menuAnchor = itemHolder.itemNameText;
        AppGroup selectedGroup = group;
        PreferenceStore preferences = owner.activity.preferences;
        // Group menu (rename / delete / create).
        AppGroupManager.GroupActionListener actionListener = new AppGroupManager.GroupActionListener() {
            @Override
            public void onGroupNameEntered(String groupName) {
            }

            @Override
            public void onSelectMore() {
            }

            @Override
            public void onGroupChanged(AppGroup updatedGroup) {
                // Any group change reloads the whole app list instead of patching rows in place.
                owner.activity.refreshAppList(false, true, false);
            }

            @Override
            public void onDismiss() {
                // Index 9 of featureSkus is passed together with the create-group string.
                owner.activity.openSettings(
                        DonationBilling.featureSkus.get(9),
                        owner.activity.context.getString(R.string.create_app_group));
            }
        };
        // Show the group popup menu.
        final PopupMenu menu = new PopupMenu(groupMenuController.context, menuAnchor);
        final Menu menuItems = menu.getMenu();
        // Items use ids 0, 1 and 2 for rename, delete and create; e.g. a group with defaultId -1
        // gets only the create entry.
        if (selectedGroup.defaultId < -1) {
            menuItems.add(0, 0, 0, R.string.rename_group);
            menuItems.add(0, 1, 0, R.string.delete_group);
        }
        menuItems.add(0, 2, 0, R.string.create_group);
        menu.setOnMenuItemClickListener(new GroupMenuListener(groupMenuController, selectedGroup, actionListener, preferences));
        menu.show();
        return true; // consume the long-click
    }
}
