/*
 * Array adapter for menu entries stored as string resource ids, as switched on in
 * DialogUtils.showAppMenu.
 */
package app.melnovel.support;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import dev.soldavo.android.melnovel.lite.R;

// =============================================================================================================
public class MenuItemAdapter extends ArrayAdapter<Integer> {
    public final Context context;

    public MenuItemAdapter(Context context, int layoutResource, Integer[] items, Context themeContext) {
        super(context, layoutResource, items);
        // Text color is resolved against this theme context, not the adapter's own context.
        this.context = themeContext;
    }

    // =============================================================================================================
    @Override
    public long getItemId(int position) {
        // The id is the string resource itself, unboxed to long, so click handlers can switch on
        // it.
        return this.getItem(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // setText(int) loads the string resource. Views that are not TextViews are returned
        // unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setText(this.getItem(position));
            ((TextView) view).setTextColor(DialogUtils.resolveThemeAttr(this.context, R.attr.menu_item_text_color_enabled));
        }

        return view;
    }
}
