/*
 * Static helpers for dialogs, popups and theme lookups. showAppMenu builds an anchored popup from
 * an adapter whose item ids are string resources. Its width can come from measureContentWidth run
 * on that same adapter. The popup acts on the chosen id itself or hands it to the caller. The two
 * dialog factories each have a Settings button that opens a system settings screen and shows a
 * toast when that fails. The remaining helpers adjust windows, the keyboard and enabled state, and
 * several of them log exceptions instead of throwing them.
 */
package app.melnovel.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorRes;
import androidx.appcompat.widget.ListPopupWindow;

import app.log.LogTags;

import dev.soldavo.android.melnovel.lite.R;

import ui.listener.StringBuilderErrorLogger;

// -------------------------------------------------------------------------------------------------------------
public class DialogUtils {
    /**
     * Prefix placed before this class's log messages.
     */
    public static final String logTag = LogTags.buildTag(DialogUtils.class, new StringBuilder(), ":");

    // =============================================================================================================
    public static void showAppMenu(Context context, ArrayAdapter<Integer> menuOptionsAdapter, int maxWidth,
                                   View anchorView, String pkgName, AdapterView.OnItemClickListener onItemClickListener) {
        // A null adapter means there is no menu, so no popup is created.
        if (menuOptionsAdapter == null) return;

        // ---------------------------
        final ListPopupWindow lpw = new ListPopupWindow(context, null, R.attr.listPopupWindowStyle, 0);
        lpw.setAdapter(menuOptionsAdapter);
        // While modal, the popup receives touch and key input. INPUT_METHOD_NOT_NEEDED keeps it
        // clear of the soft keyboard.
        lpw.setModal(true);
        lpw.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        lpw.setAnchorView(anchorView);
        // END gravity aligns the popup with the anchor's end edge.
        lpw.setDropDownGravity(Gravity.END);
        // Width in pixels; measureContentWidth gives such a width for the same adapter, so the
        // widest item fits.
        lpw.setContentWidth(maxWidth);
        lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The popup is closed first, so every choice dismisses it, including ids no case
                // handles.
                lpw.dismiss();
                // With a MenuItemAdapter, getItemId returns the string resource stored at the
                // position. For example, tapping the item holding R.string.launch yields that id
                // and runs the launch case. Other ids only close the popup.
                switch ((int) id) {
                    // ---------------------------------------
                    case R.string.app_info:
                        // The keyboard is hidden through the anchor view's window token before
                        // another screen opens.
                        hideKeyboard(context, anchorView);
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // A package scheme with pkgName as the scheme-specific part forms the
                            // package URI that the details screen reads.
                            intent.setData(Uri.fromParts("package", pkgName, null));
                            // NEW_TASK is needed because context may not be an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            // Failures such as no activity handling the intent are logged, and the
                            // menu does nothing further.
                            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), NetworkUtils.TAG, "openAppInfo: error: ", e,
                                    "exampledev_melnovel");
                        }
                        break;
                    case R.string.launch:
                        hideKeyboard(context, anchorView);
                        try {
                            // getLaunchIntentForPackage returns null for a package without a
                            // launcher entry. That case gets a toast rather than an exception.
                            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                            if (launchIntent == null) {
                                Toast.makeText(context, R.string.this_app_has_no_launchable_activity, Toast.LENGTH_SHORT).show();
                            } else {
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(launchIntent);
                            }
                        } catch (Exception e) {
                            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), NetworkUtils.TAG, "openApp: error: ", e,
                                    "exampledev_melnovel");
                        }
                        break;
                    case R.string.guide:
                        // Only the guide item reaches the caller's listener, with the same adapter
                        // view, position and id. A null listener makes it a no-op.
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(adapterView, view, position, id);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        lpw.show();
    }

    // =============================================================================================================
    public static void closeNotificationPanel(Context context) {
        try {
            // Asks the system to close open system dialogs and the notification shade. Any
            // exception from sending is logged, not thrown.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "closeNotificationPanel: ", e, "exampledev_melnovel");
        }
    }

    public static int getColor(Context context, @ColorRes int color) {
        // From API 23 the theme-aware overload resolves theme-dependent colors against context's
        // theme. Older releases use the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(color, context.getTheme());
        } else {
            //noinspection deprecation
            return context.getResources().getColor(color);
        }
    }

    public static int resolveThemeAttr(Context context, @AttrRes int attrId) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows attribute references to the final value, so data holds the resolved
        // value, such as a color int.
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.data;
    }

    // =============================================================================================================
    // Always-on mode dialog
    public static AlertDialog createAlwaysOnDialog(final Activity activity, final boolean isTurnOn) {
        // Title and text change with whether the platform supports always-on, not whether it is
        // active.
        final boolean isAlwaysOnSupported = NetworkUtils.isAlwaysOnSupported();
        // ---------------------------
        final String title;
        // When supported, the title fills its placeholder with the turn on or turn off label.
        // Otherwise the title is fixed.
        if (isAlwaysOnSupported) {
            title = activity.getString(R.string.enable_always_on_mode, isTurnOn ? activity.getString(R.string.turn_on) : activity.getString(R.string.turn_off));
        } else
            title = activity.getString(R.string.always_on_mode);
        StringBuilder description = new StringBuilder();
        if (isAlwaysOnSupported) {
            // The same label as the title, lowercased, fills the sentence's placeholder.
            description.append(activity.getString(R.string.always_on_mode_dialog_description_1, (isTurnOn ? activity.getString(R.string.turn_on) : activity.getString(R.string.turn_off)).toLowerCase()));
        } else {
            description.append(activity.getString(R.string.always_on_mode_dialog_description_1_2));
        }
        // The second paragraph is left out only when always-on is supported and isTurnOn is false.
        // Supported and turning off gives one paragraph; unsupported gives two.
        if (isTurnOn || !isAlwaysOnSupported) {
            description.append("\n\n");
            description.append(activity.getString(R.string.always_on_mode_dialog_description_2));
        }
        // ---------------------------
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setCancelable(true)
                .setMessage(description)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // startVpnSettings signals failure by returning false, which becomes a
                        // toast. The dialog closes either way.
                        if (!NetworkUtils.startVpnSettings(activity, false)) {
                            Toast.makeText(activity, R.string.failed_to_open_setting_toast, Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    public static void hideKeyboard(Context context, View view) {
        try {
            // Any exception is ignored, so a failed hide never interrupts the caller. A null
            // manager is skipped.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // Widest measured item view of the adapter
    public static int measureContentWidth(Context context, ListAdapter adapter) {
        // UNSPECIFIED specs of size 0 let each item measure at its natural size, with no parent
        // limit.
        int widthAppMenuItem = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightAppMenuItem = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measuredItemWidth;
        int maxWidth = 0;
        int lastViewType = 0;
        View itemView = null;
        FrameLayout frameLayout = null;
        int itemCount = adapter.getCount();
        for (int position = 0; position < itemCount; ++position) {
            int itemViewType = adapter.getItemViewType(position);
            // Views are reused across positions of the same view type to avoid inflating one per
            // item. A change of type clears the reused view so the adapter builds a matching one.
            if (itemViewType != lastViewType) {
                lastViewType = itemViewType;
                itemView = null;
            }
            // One detached FrameLayout is the parent for every item, so the adapter can inflate
            // layouts against a parent.
            if (frameLayout == null) {
                frameLayout = new FrameLayout(context);
            }
            itemView = adapter.getView(position, itemView, frameLayout);
            itemView.measure(widthAppMenuItem, heightAppMenuItem);
            measuredItemWidth = itemView.getMeasuredWidth();
            // Keeps the largest width. For example, items measuring 120, 200 and 150 px give 200,
            // and an empty adapter gives 0.
            if (measuredItemWidth > maxWidth) {
                maxWidth = measuredItemWidth;
            }
        }
        return maxWidth;
    }

    // ---------------------------------------------------------------------------------------------------
    public static void setDialogKeyboard(AlertDialog dlg) {
        try {
            Window wnd = dlg.getWindow();
            if (wnd != null) {
                // Clearing both flags lets the dialog window take focus and use the soft keyboard.
                // ALWAYS_VISIBLE then shows the keyboard whenever the window gains input focus.
                wnd.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "setDialogKeyboard: ", e, "exampledev_melnovel");
        }
    }

    public static void setDialogOnBottom(AlertDialog dlg) {
        try {
            Window wnd = dlg.getWindow();
            if (wnd != null) {
                // The attributes are edited and written back with setAttributes, which applies
                // them. BOTTOM places the dialog at the screen's bottom edge.
                WindowManager.LayoutParams layoutParams = wnd.getAttributes();
                layoutParams.gravity = Gravity.BOTTOM;
                wnd.setAttributes(layoutParams);
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "setDialogOnBottom: ", e, "exampledev_melnovel");
        }
    }

    public static void setEnabledLayout(ViewGroup viewGroup, boolean isEnable) {
        // A null group is ignored.
        if (viewGroup == null) return;
        try {
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                View child = viewGroup.getChildAt(i);
                // Only LinearLayout and RelativeLayout children are recursed into. Any other view,
                // including other ViewGroup types, is enabled or disabled on itself alone, and its
                // descendants stay as they were.
                if (child instanceof LinearLayout) {
                    setEnabledLayout((LinearLayout) child, isEnable);
                } else if (child instanceof RelativeLayout) {
                    setEnabledLayout((RelativeLayout) child, isEnable);
                } else {
                    child.setEnabled(isEnable);
                }
            }
            viewGroup.setEnabled(isEnable);
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "setEnabledLayout: ", e, "exampledev_melnovel");
        }
    }

    // ---------------------------------------------------------------------------------------------------
    public static AlertDialog createIgnoreBatteryDialog(final Context context) {
        // Unlike createAlwaysOnDialog, this ends with show(), so the returned dialog is already
        // visible.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.ignore_battery_optimization)
                .setMessage(R.string.ignore_battery_optimization_dialog_message)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isSuccess = false;
                        // Settings open only when isMarshmallowOrLater() is true. Otherwise
                        // isSuccess stays false and the toast reports failure, as it also does
                        // when startActivity throws.
                        if (NetworkUtils.isMarshmallowOrLater()) {
                            try {
                                context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                                isSuccess = true;
                            } catch (Exception e) {
                                StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), NetworkUtils.TAG,
                                        "startIgnoreBatteryOptimizationSettings: ", e, "exampledev_melnovel");
                            }
                        }
                        if (!isSuccess) {
                            Toast.makeText(context, R.string.failed_to_open_setting_toast, Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
