/*
 * Handles a tap on an app row's mobile control by toggling that app's mobile block through
 * AppListAdapter.toggleMobileBlock, then redrawing either the whole list or just this row. A full
 * refresh happens when either the toggle or AppListAdapter.refreshGroupFlags for the row's group
 * reports one. Otherwise the row's internet icon, name colour and mobile icon are set directly
 * from the app's useVpn and blockedMobile flags. Finally, the VPN is reconnected when its status
 * is 1 and the network type is not 1.
 */
package dev.soldavo.android.melnovel;

import android.view.View;
import android.widget.Toast;

import app.groups.model.AppEntry;
import app.groups.model.ListItem;
import app.melnovel.support.DialogUtils;
import app.melnovel.support.NetworkUtils;

import dev.soldavo.android.melnovel.MainActivity.AppListAdapter;
import dev.soldavo.android.melnovel.lite.R;

/** Toggles an app's mobile-data block and refreshes its row. */
public class ItemClickListener implements View.OnClickListener {

    public final AppListAdapter.AppItemViewHolder holder;
    public final AppEntry app;
    public final ListItem child;
    public final AppListAdapter owner;

    public ItemClickListener(AppListAdapter owner, AppEntry app, ListItem child,
                             AppListAdapter.AppItemViewHolder holder) {
        this.owner = owner;
        this.app = app;
        this.child = child;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (!owner.activity.appsListView.isEnabled())
            return;
        // The warning toast appears only when the app is com.android.vending, it is currently
        // blocked on mobile, and isUseVpnByPackage returns true for the downloads provider with 0
        // and 2; the toggle goes ahead either way.
        if (app.packageName.equals("com.android.vending") && app.blockedMobile &&
                owner.activity.appDatabase.isUseVpnByPackage("com.android.providers.downloads", 0, 2)) {
            // The downloads provider's display name fills the placeholder in the warning string.
            String downloadName = NetworkUtils.getApplicationName(owner.activity.context, "com.android.providers.downloads");
            Toast.makeText(owner.activity.context,
                    String.format(owner.activity.context.getResources().getString(R.string.warning_unblock_google_play), downloadName),
                    Toast.LENGTH_SHORT).show();
        }
        boolean fullRefresh = AppListAdapter.toggleMobileBlock(owner, app, true);
        // refreshGroupFlags is placed first so it still runs when the toggle has already asked for
        // a full refresh; with the operands reversed, || would skip it.
        fullRefresh = AppListAdapter.refreshGroupFlags(owner, child.group) || fullRefresh;
        if (fullRefresh) {
            owner.notifyDataSetChanged();
        } else {
            // Only this row is patched here: useVpn false shows the internet-on icon with the
            // normal text colour, and true shows internet-off with the blocked colour.
            if (!app.useVpn) {
                holder.internetIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_internet_on));
                holder.internetIcon.setSelected(false);
                holder.itemNameText.setTextColor(DialogUtils.resolveThemeAttr(owner.activity.context,
                        R.attr.list_view_item_1st_line_text_color));
            } else {
                holder.internetIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_internet_off));
                holder.internetIcon.setSelected(true);
                holder.itemNameText.setTextColor(DialogUtils.resolveThemeAttr(owner.activity.context,
                        R.attr.list_view_item_1st_line_blocked_text_color));
            }
            // The mobile icon and its selected state follow blockedMobile.
            if (!app.blockedMobile) {
                holder.mobileIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_mobile_on));
                holder.mobileIcon.setSelected(false);
            } else {
                holder.mobileIcon.setImageDrawable(owner.activity.context.getDrawable(R.drawable.ic_mobile_off));
                holder.mobileIcon.setSelected(true);
            }
        }
        // Reconnect VPN
        if (owner.activity.preferences.getVpnStatus() == 1 &&
                owner.activity.preferences.getNetworkType() != 1) {
            owner.activity.reconnectVpn(false);
        }
    }
}
