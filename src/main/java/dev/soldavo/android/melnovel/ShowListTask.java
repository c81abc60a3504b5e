package dev.soldavo.android.melnovel;

import android.view.View;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

/** Reveals the list and runs post-update work (no adapter swap). */
public class ShowListTask implements Runnable {

    public final AppListAdapter owner;
    public final boolean scrollToTop;
    public final boolean expanded;

    public ShowListTask(AppListAdapter owner, boolean scrollToTop, boolean expanded) {
        this.owner = owner;
        this.scrollToTop = scrollToTop;
        this.expanded = expanded;
    }

    @Override
    public void run() {
        // Scrolls to the top only when scrollToTop is false.
        if (!scrollToTop)
            owner.scrollToTop();
        owner.activity.appsListView.setVisibility(View.VISIBLE);
        owner.activity.onPostUpdate(expanded);
        // Unlike ExpandAfterLayoutTask, items are not swapped and the scrollbar is enabled at
        // once.
        owner.activity.appsListView.setVerticalScrollBarEnabled(true);
    }
}
