/*
 * Handles a tap on a group row in one of two modes. When checked is true, the row's toggle is
 * flipped and every app in the group is set to the new checked state on a worker thread; the
 * selected count is adjusted for each changed app and the list is refreshed on the UI thread.
 * Otherwise the tap collapses or expands the group. Collapse removes the app rows directly below
 * the group row, and expand hands the apps to addItemsGradually. Both update the row icon and,
 * when no search query is active, store the expanded state in the group repository.
 */
package dev.soldavo.android.melnovel;

import android.view.View;

import app.groups.model.AppEntry;
import app.groups.model.AppGroup;
import app.groups.model.ListItem;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;
import dev.soldavo.android.melnovel.lite.R;

public class ExpandToggleListener implements View.OnClickListener {

    public final AppListAdapter.GroupItemViewHolder itemHolder;
    public final AppGroup group;
    public final ListItem item;
    /**
     * Adapter index of the group row; while the group is expanded, its app rows occupy the indices
     * directly after it.
     */
    public final int position;
    /**
     * Chooses which icon a collapsed group row shows.
     */
    public final boolean tinted;
    public final boolean checked;
    public final AppListAdapter owner;

    public ExpandToggleListener(AppListAdapter owner, boolean checked,
                                AppListAdapter.GroupItemViewHolder itemHolder, AppGroup group,
                                ListItem item, int position, boolean tinted) {
        this.owner = owner;
        this.checked = checked;
        this.itemHolder = itemHolder;
        this.group = group;
        this.item = item;
        this.position = position;
        this.tinted = tinted;
    }

    @Override
    public void onClick(View v) {
        if (checked) {
            itemHolder.groupToggle.toggle();
            // The state is read after toggle(), so it is the new value that every app is set to.
            final boolean selected = itemHolder.groupToggle.isChecked();
            owner.activity.setControlsEnabled(false, false, false);
            itemHolder.groupToggle.setVisibility(View.INVISIBLE);
            itemHolder.progressBar.setVisibility(View.VISIBLE);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (AppEntry app : group.getApps()) {
                        // Only apps whose state differs are changed, so the count moves once per
                        // changed app; e.g. selecting a group of 5 with 2 already checked adds 3.
                        if (app.checked != selected) {
                            app.checked = selected;
                            if (selected)
                                AppListAdapter.incrementSelected(owner);
                            else
                                owner.selectedCount--;
                        }
                    }
                    // The count display, list refresh and control re-enable run on the UI thread
                    // once the loop is done.
                    owner.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppListAdapter.updateSelectedCount(owner);
                            owner.notifyDataSetChanged();
                            owner.activity.setControlsEnabled(true, false, false);
                            itemHolder.progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            thread.start();
        } else if (item.expanded) { // already expanded, perform collapse
            item.expanded = false;
            // With apps, one row is removed at position + 1 for each app, because each removal
            // shifts the next app row into that index; e.g. 3 apps under a group at position 4
            // removes index 5 three times. With no apps, only the group row itself is redrawn.
            if (item.getApps().size() > 0) {
                for (int i = 0; i < item.getApps().size(); i++) {
                    owner.items.remove(position + 1);
                }
                owner.notifyDataSetChanged();
            } else {
                owner.notifyItemRangeChanged(position, 1);
            }
            // tinted picks the up icon; otherwise the down icon is used.
            if (tinted) {
                itemHolder.itemIcon.setImageResource(R.drawable.ic_expanded_up);
            } else {
                itemHolder.itemIcon.setImageResource(R.drawable.ic_expanded_down);
            }
            // remember this group's expanded state
            if ((owner.query == null)) {
                owner.activity.groupRepository.setExpanded(group.id, item.expanded);
            }
        } else { // not yet expanded, perform expand
            item.expanded = true;
            if (item.getApps().size() > 0) {
                // App rows are inserted starting at position + 1, directly below the group row.
                owner.addItemsGradually(position, position + 1, 0, item.getApps(), item.group);
            } else {
                owner.notifyItemRangeChanged(position, 1);
            }
            itemHolder.itemIcon.setImageResource(R.drawable.ic_collapsed);
            if ((owner.query == null)) {
                owner.activity.groupRepository.setExpanded(group.id, item.expanded);
            }
        }
    }
}
