/*
 * Applies a prepared list to the activity's adapter through AppListAdapter.updateList with a null
 * query, passing the silent and force-refresh flags through. Post-update work runs afterwards in
 * every case, so onPostUpdate is called even when the adapter is null and the list is not applied.
 */
package dev.soldavo.android.melnovel;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

import app.groups.model.ListItem;

import java.util.ArrayList;

/** Re-applies a list onto the adapter, then runs post-update work. */
public class ReloadAndSelectTask implements Runnable {

    public final MainActivity activity;
    public final ArrayList<ListItem> list;
    public final boolean isSilent;
    public final boolean forceRefresh;
    public final boolean isShowProgressDialog;

    public ReloadAndSelectTask(MainActivity activity, ArrayList<ListItem> list,
                               boolean isSilent, boolean forceRefresh, boolean isShowProgressDialog) {
        this.activity = activity;
        this.list = list;
        this.isSilent = isSilent;
        this.forceRefresh = forceRefresh;
        this.isShowProgressDialog = isShowProgressDialog;
    }

    @Override
    public void run() {
        AppListAdapter adapter = activity.appListAdapter;
        if (adapter != null) {
            AppListAdapter.updateList(adapter, null, list, isSilent, forceRefresh);
        }
        // onPostUpdate sits outside the null check and always runs after the list has been applied
        // or skipped.
        activity.onPostUpdate(isShowProgressDialog);
    }
}
