/*
 * Adds one ListItem to the adapter's items for each app in list from fromIndex on, keeping their
 * order and beginning at startIndex. It then refreshes the adapter and posts a GroupInsertRefresh
 * to the list view, which scrolls to position. Posting the scroll queues it on the list view's
 * thread instead of running it inline.
 */
package dev.soldavo.android.melnovel;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

import app.groups.model.AppEntry;
import app.groups.model.AppGroup;
import app.groups.model.ListItem;

import java.util.ArrayList;

/** Inserts a group's app items into the adapter's list, starting at a given index. */
public class GroupInsertTask implements Runnable {

    public final AppListAdapter adapter;
    public final int startIndex;
    public final int fromIndex;
    public final ArrayList<AppEntry> list;
    public final AppGroup group;
    public final int position;

    public GroupInsertTask(AppListAdapter adapter, int startIndex, int fromIndex,
                           ArrayList<AppEntry> list, AppGroup group, int position) {
        this.adapter = adapter;
        this.startIndex = startIndex;
        this.fromIndex = fromIndex;
        this.list = list;
        this.group = group;
        this.position = position;
    }

    @Override
    public void run() {
        // insertAt advances with each add so the apps keep their order; e.g. startIndex 4 and
        // fromIndex 1 with 3 apps puts list.get(1) at 4 and list.get(2) at 5.
        int insertAt = startIndex;
        for (int i = fromIndex; i < list.size(); i++) {
            adapter.items.add(insertAt, new ListItem(list.get(i), group));
            insertAt++;
        }
        adapter.notifyDataSetChanged();
        adapter.activity.appsListView.post(new GroupInsertRefresh(this));
    }
}
