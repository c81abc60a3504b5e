/*
 * Finishes a list refresh in two stages. First it optionally scrolls to the top, shows the list
 * view and runs the activity's post-update work. Then it posts a second runnable to the list view
 * that installs the prepared items, refreshes the adapter and turns the vertical scrollbar back
 * on. Because the post has a delay of 0, the swap is queued behind messages already waiting rather
 * than run inline.
 */
package dev.soldavo.android.melnovel;

import android.view.View;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

import app.groups.model.ListItem;

import java.util.ArrayList;

/** Reveals the list, then swaps in the new items and enables its scrollbar. */
public class ExpandAfterLayoutTask implements Runnable {

    public final AppListAdapter owner;
    public final boolean isSilent;
    public final boolean isShowProgressDialog;
    public final ArrayList<ListItem> list;

    public ExpandAfterLayoutTask(AppListAdapter owner, boolean isSilent, boolean isShowProgressDialog,
                                 ArrayList<ListItem> list) {
        this.owner = owner;
        this.isSilent = isSilent;
        this.isShowProgressDialog = isShowProgressDialog;
        this.list = list;
    }

    @Override
    public void run() {
        // Scrolls to the top only when the update is not silent.
        if (!isSilent)
            owner.scrollToTop();
        owner.activity.appsListView.setVisibility(View.VISIBLE);
        owner.activity.onPostUpdate(isShowProgressDialog);
        owner.activity.appsListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The adapter's items are replaced by this list object only in the posted step,
                // after onPostUpdate has already run.
                owner.items = list;
                owner.notifyDataSetChanged();
                owner.activity.appsListView.setVerticalScrollBarEnabled(true);
            }
        }, 0);
    }
}
