/*
 * Handles a tap on an app row's internet icon in the adapter's list. It may warn first, then asks
 * the adapter's toggleNetBlock to change the app's whole-network block. After that it either
 * refreshes the entire list or repaints only this row from the flags in appInfo. Last, it may
 * reconnect the VPN. The four fields are the adapter, app, list entry and row views passed to the
 * constructor, and they stay fixed for the listener's life.
 */
package dev.soldavo.android.melnovel;

import android.view.View;
import android.widget.Toast;

import app.groups.model.AppEntry;
import app.groups.model.ListItem;
import app.melnovel.support.DialogUtils;
import app.melnovel.support.NetworkUtils;

import dev.soldavo.android.melnovel.lite.R;

public class InternetToggleListener implements View.OnClickListener {
    public final MainActivity.AppListAdapter.AppItemViewHolder viewHolder;
    public final MainActivity.AppListAdapter owner;
    public final AppEntry appInfo;
    public final ListItem entry;

    public InternetToggleListener(final MainActivity.AppListAdapter owner, final AppEntry appInfo, final ListItem entry, final MainActivity.AppListAdapter.AppItemViewHolder viewHolder) {
        this.owner = owner;
        this.appInfo = appInfo;
        this.entry = entry;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while the list view is disabled, so no rule, icon or VPN change happens
        // then.
        if (!owner.activity.appsListView.isEnabled()) {
            return;
        }

        // appInfo.useVpn still holds the state before the toggle, so this warns when the Play
        // Store is about to be unblocked while the downloads provider stays blocked. The toast
        // only informs; the toggle still goes ahead.
        if (appInfo.packageName.equals("com.android.vending") && appInfo.useVpn && owner.activity.appDatabase.isUseVpnByPackage("com.android.providers.downloads", 0, 0)) {
            String downloadName = NetworkUtils.getApplicationName(owner.activity.context, "com.android.providers.downloads");
            Toast.makeText(owner.activity.context, String.format(owner.activity.context.getResources().getString(R.string.warning_unblock_google_play), downloadName), Toast.LENGTH_SHORT).show();
        }

        // A true result means toggleNetBlock wants the whole list redrawn rather than just this
        // row.
        boolean notify = MainActivity.AppListAdapter.toggleNetBlock(owner, appInfo, true);
        // refreshGroupFlags is the left operand, so it runs on every click even when notify is
        // already true. Swapping the operands would let || skip it.
        if (MainActivity.AppListAdapter.refreshGroupFlags(owner, entry.group) || notify) {
            owner.notifyDataSetChanged();
        } else {
            // The row is redrawn in place from the current appInfo flags, and setSelected(true)
            // marks the blocked state. A blocked app also gets the blocked text colour on its
            // name.
            if (!appInfo.useVpn) {
                viewHolder.internetIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_internet_on));
                viewHolder.internetIcon.setSelected(false);
                viewHolder.itemNameText.setTextColor(DialogUtils.resolveThemeAttr(owner.activity.context, R.attr.list_view_item_1st_line_text_color));
            } else {
                viewHolder.internetIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_internet_off));
                viewHolder.internetIcon.setSelected(true);
                viewHolder.itemNameText.setTextColor(DialogUtils.resolveThemeAttr(owner.activity.context, R.attr.list_view_item_1st_line_blocked_text_color));
            }

            // The wifi and mobile icons are repainted as well, from blockedWifi and blockedMobile.
            if (!appInfo.blockedWifi) {
                viewHolder.wifiIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_wifi_on));
                viewHolder.wifiIcon.setSelected(false);
            } else {
                viewHolder.wifiIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_wifi_off));
                viewHolder.wifiIcon.setSelected(true);
            }

            if (!appInfo.blockedMobile) {
                viewHolder.mobileIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_mobile_on));
                viewHolder.mobileIcon.setSelected(false);
            } else {
                viewHolder.mobileIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_mobile_off));
                viewHolder.mobileIcon.setSelected(true);
            }

        }

        // The reconnect check runs after either redraw path, so it follows the list refresh and
        // the row repaint alike.
        if (owner.activity.preferences.getVpnStatus() == 1) {
            owner.activity.reconnectVpn(false);
        }
    }

}
