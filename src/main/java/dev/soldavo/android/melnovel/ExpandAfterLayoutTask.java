package dev.soldavo.android.melnovel;

import android.view.View;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

import app.groups.model.ListItem;

import java.util.ArrayList;

/** Reveals the list, then swaps in the new items and enables its scrollbar. */
public class ExpandAfterLayoutTask implements Runnable {

    public final AppListAdapter owner;
    public final boolean scrollToTop;
    public final boolean expanded;
    public final ArrayList<ListItem> list;

    public ExpandAfterLayoutTask(AppListAdapter owner, boolean scrollToTop, boolean expanded,
                                 ArrayList<ListItem> list) {
        this.owner = owner;
        this.scrollToTop = scrollToTop;
        this.expanded = expanded;
        this.list = list;
    }

    @Override
    public void run() {
        // Scrolls to the top only when scrollToTop is false.
        if (!scrollToTop)
            owner.scrollToTop();
        owner.activity.appsListView.setVisibility(View.VISIBLE);
        owner.activity.onPostUpdate(expanded);
        // The zero delay defers the item swap to a later loop turn, after the list is shown and
        // post-update work has run.
        owner.activity.appsListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Takes the list reference itself, so later changes to list show in the adapter.
                owner.items = list;
                owner.notifyDataSetChanged();
                owner.activity.appsListView.setVerticalScrollBarEnabled(true);
            }
        }, 0);
    }
}
