package dev.soldavo.android.melnovel;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

import app.groups.model.ListItem;

import java.util.ArrayList;

/** Re-applies a list onto the adapter for the given group name. */
public class NamedReloadTask implements Runnable {

    public final MainActivity activity;
    public final String groupName;
    public final ArrayList<ListItem> list;

    public NamedReloadTask(MainActivity activity, String groupName, ArrayList<ListItem> list) {
        this.activity = activity;
        this.groupName = groupName;
        this.list = list;
    }

    @Override
    public void run() {
        AppListAdapter adapter = activity.appListAdapter;
        // With no adapter, nothing happens.
        if (adapter != null) {
            // Starts at index 0 with the two flags fixed to false and true; callers choose only
            // the group and the list.
            AppListAdapter.updateListIncremental(adapter, groupName, 0, list, false, true);
        }
    }
}
