/*
 * Runs one step of an incremental list fill. It appends the item at index from the prepared list
 * to the adapter's items, refreshes the adapter and hands control back to
 * AppListAdapter.updateListIncremental with index + 1. When the adapter's items are null, the step
 * adds nothing and does not call updateListIncremental again, so the chain stops.
 */
package dev.soldavo.android.melnovel;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

import app.groups.model.ListItem;

import java.util.ArrayList;

/** Adds the next item to the list, then continues the incremental update. */
public class ExpandChildrenTask implements Runnable {

    public final AppListAdapter owner;
    public final ArrayList<ListItem> list;
    /**
     * Position in list of the item this step adds; e.g. index 3 adds list.get(3) and the next step
     * continues at 4.
     */
    public final int index;
    public final String query;
    public final boolean isSilent;
    public final boolean isShowProgressDialog;

    public ExpandChildrenTask(AppListAdapter owner, ArrayList<ListItem> list, int index,
                              String query, boolean isSilent, boolean isShowProgressDialog) {
        this.owner = owner;
        this.list = list;
        this.index = index;
        this.query = query;
        this.isSilent = isSilent;
        this.isShowProgressDialog = isShowProgressDialog;
    }

    @Override
    public void run() {
        if (owner.items != null) {
            owner.items.add(list.get(index));
            owner.notifyDataSetChanged();
            AppListAdapter.updateListIncremental(owner, query, index + 1, list,
                    isSilent, isShowProgressDialog);
        }
    }
}
