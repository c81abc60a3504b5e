package dev.soldavo.android.melnovel;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

import app.groups.model.ListItem;

import java.util.ArrayList;

/** Re-applies a list onto the adapter, if there is one. */
public class ReloadTask implements Runnable {

    public final MainActivity activity;
    public final ArrayList<ListItem> list;
    public final boolean isSilent;
    public final boolean isShowProgressDialog;

    public ReloadTask(MainActivity activity, ArrayList<ListItem> list,
                      boolean isSilent, boolean isShowProgressDialog) {
        this.activity = activity;
        this.list = list;
        this.isSilent = isSilent;
        this.isShowProgressDialog = isShowProgressDialog;
    }

    @Override
    public void run() {
        AppListAdapter adapter = activity.appListAdapter;
        // With no adapter yet, the list is dropped, not kept for later.
        if (adapter != null) {
            // Always starts at index 0 with no query, so the whole list is applied.
            AppListAdapter.updateListIncremental(adapter, null, 0, list,
                    isSilent, isShowProgressDialog);
        }
    }
}
