/*
 * Flips the useVpn state of every app in a group from a group row's control, doing the work off
 * the UI thread. The click disables the activity's controls and swaps the row's icon and toggle
 * for a progress bar. A worker thread then passes each matching app to
 * AppListAdapter.toggleNetBlock and recounts the group. It posts back to the UI thread to refresh
 * the list, re-enable the controls, hide the progress bar and, when the VPN status is 1, reconnect
 * the VPN.
 */
package dev.soldavo.android.melnovel;

import android.view.View;

import app.groups.model.AppEntry;
import app.groups.model.AppGroup;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

public class AllowAllClickListener implements View.OnClickListener {

    public final AppListAdapter.GroupItemViewHolder itemHolder;
    public final AppGroup group;
    public final AppListAdapter owner;

    public AllowAllClickListener(AppListAdapter owner, AppGroup group,
                                 AppListAdapter.GroupItemViewHolder itemHolder) {
        this.owner = owner;
        this.group = group;
        this.itemHolder = itemHolder;
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive while the list view is disabled are ignored.
        if (!owner.activity.appsListView.isEnabled())
            return;
        // The third argument is true only for groups of 100 or more apps; e.g. 99 apps gives false
        // and 100 gives true.
        owner.activity.setControlsEnabled(false, false, group.getApps().size() >= 100);
        itemHolder.itemIcon.setVisibility(View.INVISIBLE);
        itemHolder.groupToggle.setVisibility(View.INVISIBLE);
        itemHolder.progressBar.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // allSelected(true) is read once before any app changes, and only apps whose
                // useVpn equals that value are toggled; e.g. if it returns true, only apps with
                // useVpn true are passed to toggleNetBlock.
                boolean selected = group.allSelected(true);
                for (AppEntry app : group.getApps()) {
                    if (app.useVpn == selected)
                        AppListAdapter.toggleNetBlock(owner, app, false);
                }
                // Counts are recomputed once after the loop rather than once per app.
                group.updateCounts();
                // Adapter and view updates have to run on the UI thread, so they are posted back
                // from the worker.
                owner.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        owner.notifyDataSetChanged();
                        owner.activity.setControlsEnabled(true, false, false);
                        itemHolder.progressBar.setVisibility(View.INVISIBLE);
                        if (owner.activity.preferences.getVpnStatus() == 1) {
                            owner.activity.reconnectVpn(false);
                        }
                    }
                });
            }
        });
        thread.start();
    }
}
