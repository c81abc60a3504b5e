/*
 * Handles a tap on an app row's wifi icon. It can show the same Play Store warning as the internet
 * toggle, then hands the change to the adapter's toggleWifiBlock. Afterwards it redraws either the
 * whole list or this row's internet icon, name colour and wifi icon. Last, it reconnects the VPN
 * only under a narrower preference check than the internet toggle uses.
 */
package dev.soldavo.android.melnovel;

import android.view.View;
import android.widget.Toast;

import app.groups.model.AppEntry;
import app.groups.model.ListItem;
import app.melnovel.support.DialogUtils;
import app.melnovel.support.NetworkUtils;

import dev.soldavo.android.melnovel.lite.R;

public class WifiToggleListener implements View.OnClickListener {
    public final MainActivity.AppListAdapter.AppItemViewHolder viewHolder;
    public final MainActivity.AppListAdapter owner;
    public final AppEntry appInfo;
    public final ListItem entry;

    public WifiToggleListener(final MainActivity.AppListAdapter owner, final AppEntry appInfo, final ListItem entry, final MainActivity.AppListAdapter.AppItemViewHolder viewHolder) {
        this.owner = owner;
        this.appInfo = appInfo;
        this.entry = entry;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        // A disabled list view turns the click into a no-op.
        if (!owner.activity.appsListView.isEnabled()) {
            return;
        }

        // blockedWifi is read before toggleWifiBlock runs, so it is the wifi state before this
        // click.
        if (appInfo.packageName.equals("com.android.vending") && appInfo.blockedWifi && owner.activity.appDatabase.isUseVpnByPackage("com.android.providers.downloads", 0, 1)) {
            String downloadName = NetworkUtils.getApplicationName(owner.activity.context, "com.android.providers.downloads");
            Toast.makeText(owner.activity.context, String.format(owner.activity.context.getResources().getString(R.string.warning_unblock_google_play), downloadName), Toast.LENGTH_SHORT).show();
        }

        // A true result asks for a full list redraw, as in the internet toggle.
        boolean notify = MainActivity.AppListAdapter.toggleWifiBlock(owner, appInfo, true);
        // refreshGroupFlags is evaluated first on every click, so || never skips it.
        if (MainActivity.AppListAdapter.refreshGroupFlags(owner, entry.group) || notify) {
            owner.notifyDataSetChanged();
        } else {
            // The internet icon is also redrawn from appInfo.useVpn. The mobile icon is left as
            // it is here.
            if (!appInfo.useVpn) {
                viewHolder.internetIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_internet_on));
                viewHolder.internetIcon.setSelected(false);
                viewHolder.itemNameText.setTextColor(DialogUtils.resolveThemeAttr(owner.activity.context, R.attr.list_view_item_1st_line_text_color));
            } else {
                viewHolder.internetIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_internet_off));
                viewHolder.internetIcon.setSelected(true);
                viewHolder.itemNameText.setTextColor(DialogUtils.resolveThemeAttr(owner.activity.context, R.attr.list_view_item_1st_line_blocked_text_color));
            }

            // selected=true pairs with the wifi-off drawable, so the selected state tracks
            // blockedWifi.
            if (!appInfo.blockedWifi) {
                viewHolder.wifiIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_wifi_on));
                viewHolder.wifiIcon.setSelected(false);
            } else {
                viewHolder.wifiIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_wifi_off));
                viewHolder.wifiIcon.setSelected(true);
            }
        }

        // Compared with the internet toggle, this adds a second condition: the VPN is not
        // reconnected when getNetworkType() returns 2.
        if (owner.activity.preferences.getVpnStatus() == 1 && owner.activity.preferences.getNetworkType() != 2) {
            owner.activity.reconnectVpn(false);
        }
    }

}
