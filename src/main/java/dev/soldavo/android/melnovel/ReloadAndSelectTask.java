package dev.soldavo.android.melnovel;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

import app.groups.model.ListItem;

import java.util.ArrayList;

/** Re-applies a list onto the adapter, then runs post-update work. */
public class ReloadAndSelectTask implements Runnable {

    public final MainActivity activity;
    public final ArrayList<ListItem> list;
    public final boolean keepSelection;
    public final boolean forceRefresh;
    public final boolean scrollToTop;

    public ReloadAndSelectTask(MainActivity activity, ArrayList<ListItem> list,
                               boolean keepSelection, boolean forceRefresh, boolean scrollToTop) {
        this.activity = activity;
        this.list = list;
        this.keepSelection = keepSelection;
        this.forceRefresh = forceRefresh;
        this.scrollToTop = scrollToTop;
    }

    @Override
    public void run() {
        AppListAdapter adapter = activity.appListAdapter;
        if (adapter != null) {
            // Uses the one-shot updateList, not the incremental path that ReloadTask uses.
            AppListAdapter.updateList(adapter, null, list, keepSelection, forceRefresh);
        }
        // Outside the null check, so post-update work runs even when there is no adapter.
        activity.onPostUpdate(scrollToTop);
    }
}
