package dev.soldavo.android.melnovel;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

import app.groups.model.ListItem;

import java.util.ArrayList;

/** Adds the next item to the list, then continues the incremental update. */
public class ExpandChildrenTask implements Runnable {

    public final AppListAdapter owner;
    public final ArrayList<ListItem> list;
    public final int index;
    public final String groupName;
    public final boolean expanded;
    public final boolean forceRefresh;

    public ExpandChildrenTask(AppListAdapter owner, ArrayList<ListItem> list, int index,
                              String groupName, boolean expanded, boolean forceRefresh) {
        this.owner = owner;
        this.list = list;
        this.index = index;
        this.groupName = groupName;
        this.expanded = expanded;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void run() {
        // If items has been cleared meanwhile, the chain stops and nothing more is added.
        if (owner.items != null) {
            owner.items.add(list.get(index));
            owner.notifyDataSetChanged();
            // Each step appends one item and hands on from index + 1, so items keep the order of
            // list.
            AppListAdapter.updateListIncremental(owner, groupName, index + 1, list,
                    expanded, forceRefresh);
        }
    }
}
