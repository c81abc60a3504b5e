/*
 * Handles the Yes button of the delete-group confirmation. It asks AppGroupManager to delete the
 * group and, only when that reports success, shows a toast naming the group and passes the group
 * to the callback.
 */
package app.groups.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import dev.soldavo.android.melnovel.lite.R;

import app.groups.model.AppGroup;

public class DeleteGroupListener implements DialogInterface.OnClickListener {
    public final AppGroupManager actions;
    public final AppGroupManager.GroupActionListener callback;
    public final AppGroup group;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // On failure nothing is shown and the callback is not called.
        if (actions.deleteAppGroup(group.id, -1L)) {
            Context context = actions.context;
            Toast.makeText(context, context.getString(R.string.deleted_group_ps, group.getName()), Toast.LENGTH_SHORT).show();
            callback.onGroupChanged(group);
        }
    }

    public DeleteGroupListener(AppGroupManager appGroupManager, AppGroup appGroup, AppGroupManager.GroupActionListener groupActionListener) {
        this.actions = appGroupManager;
        this.group = appGroup;
        this.callback = groupActionListener;
    }
}
