package dev.soldavo.android.melnovel;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

import app.groups.model.ListItem;

import java.util.ArrayList;

/** Re-applies a list onto the adapter for the given search query. */
public class NamedReloadTask implements Runnable {

    public final MainActivity activity;
    public final String query;
    public final ArrayList<ListItem> list;

    public NamedReloadTask(MainActivity activity, String query, ArrayList<ListItem> list) {
        this.activity = activity;
        this.query = query;
        this.list = list;
    }

    @Override
    public void run() {
        AppListAdapter adapter = activity.appListAdapter;
        // With no adapter, nothing happens.
        if (adapter != null) {
            // Starts at index 0 with the two flags fixed to false and true; callers choose only
            // the query and the list.
            AppListAdapter.updateListIncremental(adapter, query, 0, list, false, true);
        }
    }
}
