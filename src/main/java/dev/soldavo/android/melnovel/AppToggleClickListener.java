package dev.soldavo.android.melnovel;

import android.view.View;

import app.groups.model.AppEntry;
import app.groups.model.ListItem;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

public class AppToggleClickListener implements View.OnClickListener {

    public final AppListAdapter.AppItemViewHolder holder;
    public final ListItem child;
    public final AppEntry app;
    public final boolean checked;
    public final AppListAdapter owner;

    public AppToggleClickListener(AppListAdapter owner, boolean checked, AppEntry app, AppListAdapter.AppItemViewHolder holder, ListItem child) {
        this.owner = owner;
        this.checked = checked;
        this.app = app;
        this.holder = holder;
        this.child = child;
    }

    @Override
    public void onClick(View v) {
        // In select mode, flips the checked flag and the row toggle together; otherwise the click
        // goes to the row's click target.
        if (checked) {
            app.checked = !app.checked;
            holder.itemCheckBox.toggle();
            // Sampled before the group update, so a change in the all-selected state also refreshes
            // the list.
            boolean selectedAll = AppListAdapter.isAllSelected(owner, child.group);
            if (app.checked)
                AppListAdapter.incrementSelected(owner);
            else
                owner.selectedCount--;
            boolean groupChanged = AppListAdapter.updateGroupSelection(owner, app, child.group);
            AppListAdapter.updateSelectedCount(owner);
            if (groupChanged || selectedAll != AppListAdapter.isAllSelected(owner, child.group)) {
                owner.notifyDataSetChanged();
            }
        } else { // Forward the click to the item's click target
            holder.itemIconLayout.performClick();
        }
    }
}
