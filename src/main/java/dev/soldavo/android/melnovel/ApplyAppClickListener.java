/*
 * Shows the app's popup menu for its package, anchored to the row's name text, when the row is
 * clicked.
 */
package dev.soldavo.android.melnovel;

import android.view.View;

import app.groups.model.AppEntry;
import app.melnovel.support.DialogUtils;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;

public class ApplyAppClickListener implements View.OnClickListener {

    public final AppListAdapter.AppItemViewHolder holder;
    public final AppEntry app;
    public final AppListAdapter owner;

    public ApplyAppClickListener(AppListAdapter owner, AppListAdapter.AppItemViewHolder holder, AppEntry app) {
        this.owner = owner;
        this.holder = holder;
        this.app = app;
    }

    @Override
    public void onClick(View v) {
        // Layout of the list is suppressed during the showAppMenu call and lifted as soon as it
        // returns, so the list does not lay out while the menu is being built.
        owner.activity.appsListView.suppressLayout(true);
        DialogUtils.showAppMenu(owner.activity.context, owner.popupAdapter, owner.popupMenuWidth, holder.itemNameText, app.packageName, null);
        owner.activity.appsListView.suppressLayout(false);
    }
}
