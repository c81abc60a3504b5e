/*
 * Handles a group's popup menu, mapping item id 0 to rename, 1 to delete and 2 to create a new
 * group, and reports results through the GroupActionListener given at construction. Rename and
 * delete open dialogs through AppGroupManager and apply only to groups whose defaultId is below
 * -1; other groups fall through to a toast saying the group cannot be customized. Rename writes
 * the new name straight to the content provider, while delete goes through a confirmation dialog
 * whose Yes button is handled by DeleteGroupListener.
 */
package app.groups.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import dev.soldavo.android.melnovel.lite.R;

import app.groups.model.AppGroup;
import app.melnovel.support.PreferenceStore;
import app.melnovel.support.ProviderUris;

public class GroupMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final AppGroup group;
    public final AppGroupManager.GroupActionListener callback;
    public final AppGroupManager groupActions;
    public final PreferenceStore preferenceStore;

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Any id other than 0, 1 or 2 returns true without doing anything.
        switch (menuItem.getItemId()) {
            case 0:
                // only user-created groups (default id below -1) can be renamed
                if (group.defaultId < -1) {
                    // Only onGroupNameEntered acts here; the other callbacks are empty, so
                    // dismissing the name dialog changes nothing.
                    groupActions.showGroupNameDialog(R.string.rename_group, group.getName(), false, new AppGroupManager.GroupActionListener() {
                        @Override
                        public void onGroupChanged(AppGroup appGroup) {
                        }

                        @Override
                        public void onGroupNameEntered(String newName) {
                            GroupStore groupStore = groupActions.groupStore;
                            long groupId = group.id;
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("name", newName);
                            // The where clause repeats the below -1 rule in the database query, so
                            // a group whose default_id is -1 or more matches no row and update
                            // returns 0.
                            String[] selectionArgs = {String.valueOf(groupId), String.valueOf(-1)};
                            boolean updated;
                            // Any provider error counts as not updated, so no toast or callback
                            // follows.
                            try {
                                updated = groupStore.context.getContentResolver().update(ProviderUris.appGroupsUri, contentValues, "_id=? and default_id<?", selectionArgs) > 0;
                            } catch (Exception e) {
                                updated = false;
                            }
                            if (updated) {
                                Context context = groupActions.context;
                                Toast.makeText(context, context.getString(R.string.changed_group_name_to_ps, newName), Toast.LENGTH_SHORT).show();
                                // The in-memory name changes only after the stored row has
                                // changed, which keeps the object and the row in step.
                                group.name = newName;
                                callback.onGroupChanged(group);
                            }
                        }

                        @Override
                        public void onSelectMore() {
                        }

                        @Override
                        public void onDismiss() {
                        }
                    });
                    return true;
                }
                break;
            case 1:
                // only user-created groups (default id below -1) can be deleted
                if (group.defaultId < -1) {
                    // Wraps the outer callback so that only onGroupChanged is forwarded after a
                    // successful delete.
                    AppGroupManager.GroupActionListener deleteCallback = new AppGroupManager.GroupActionListener() {
                        @Override
                        public void onGroupNameEntered(String newName) {

                        }

                        @Override
                        public void onGroupChanged(AppGroup appGroup) {
                            callback.onGroupChanged(appGroup);
                        }

                        @Override
                        public void onSelectMore() {

                        }

                        @Override
                        public void onDismiss() {

                        }
                    };
                    // Any open dialog is closed before dialog is replaced, so only one
                    // stays tracked.
                    groupActions.dismissDialog();
                    // The built dialog is kept in groupActions.dialog so that a later
                    // dismissDialog call can close it.
                    groupActions.dialog = new AlertDialog.Builder(groupActions.context).setTitle(R.string.delete_group)
                            .setMessage(groupActions.context.getString(R.string.delete_group_dialog_message, group.getName()))
                            .setNegativeButton(R.string.no, new NoOpClickListener(groupActions))
                            .setPositiveButton(R.string.yes, new DeleteGroupListener(groupActions, group, deleteCallback)).show();
                    return true;
                }
                break;
            case 2:
                // Creating a group is allowed from any group's menu; both the new group and the
                // dismissal are forwarded to the outer callback.
                groupActions.showCreateGroupDialog(false, preferenceStore, new AppGroupManager.GroupActionListener() {
                    @Override
                    public void onGroupNameEntered(String newName) {

                    }

                    @Override
                    public void onGroupChanged(AppGroup appGroup) {
                        callback.onGroupChanged(appGroup);
                    }

                    @Override
                    public void onSelectMore() {

                    }

                    @Override
                    public void onDismiss() {
                        callback.onDismiss();
                    }
                });
                return true;
            default:
                return true;
        }
        // Reached only through the break in the rename or delete case, when defaultId is -1 or
        // more.
        Toast.makeText(groupActions.context, R.string.can_not_customize_this_group, Toast.LENGTH_SHORT).show();
        return true;
    }

    public GroupMenuListener(AppGroupManager appGroupManager, AppGroup appGroup, AppGroupManager.GroupActionListener groupActionListener, PreferenceStore preferenceStore) {
        this.groupActions = appGroupManager;
        this.group = appGroup;
        this.callback = groupActionListener;
        this.preferenceStore = preferenceStore;
    }
}
