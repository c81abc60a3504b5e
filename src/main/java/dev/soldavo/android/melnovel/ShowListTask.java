package dev.soldavo.android.melnovel;

import android.view.View;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

/** Reveals the list and runs post-update work (no adapter swap). */
public class ShowListTask implements Runnable {

    public final AppListAdapter owner;
    public final boolean isSilent;
    public final boolean isShowProgressDialog;

    public ShowListTask(AppListAdapter owner, boolean isSilent, boolean isShowProgressDialog) {
        this.owner = owner;
        this.isSilent = isSilent;
        this.isShowProgressDialog = isShowProgressDialog;
    }

    @Override
    public void run() {
        // Scrolls to the top only when the update is not silent.
        if (!isSilent)
            owner.scrollToTop();
        owner.activity.appsListView.setVisibility(View.VISIBLE);
        owner.activity.onPostUpdate(isShowProgressDialog);
        // Unlike ExpandAfterLayoutTask, items are not swapped and the scrollbar is enabled at
        // once.
        owner.activity.appsListView.setVerticalScrollBarEnabled(true);
    }
}
