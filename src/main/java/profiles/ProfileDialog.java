/*
 * Shows a list of saved rule profiles and lets the user save the current per-app selection as a
 * new one, backed by ProfileStore's content-provider rows. show builds a ProfileAdapter over the
 * stored profiles, or over a single placeholder record with a null title when there are none or in
 * free mode, and hands a tapped row to the caller's ProfileSelectListener. The save button swaps
 * the list for a name prompt and stores that prompt in the same dialog field, so dismiss closes
 * whichever of the two is open. The static applyProfile parses a saved selection string and writes
 * it back through AppDao.
 */
package profiles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.log.LogTags;

import dev.soldavo.android.melnovel.appwidget.XWidgetProvider;
import dev.soldavo.android.melnovel.lite.R;

import app.groups.model.LogRecord;
import app.melnovel.support.BlockListener;
import app.melnovel.support.DialogUtils;
import app.melnovel.support.NetworkUtils;
import app.melnovel.support.PreferenceStore;
import melnovel.db.AppDao;
import ui.listener.StringBuilderErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ProfileDialog {
    /**
     * Tag prefix for the error log written when applyProfile fails.
     */
    public static final String logTag = LogTags.buildTag(ProfileDialog.class, new StringBuilder(), ": ");
    /**
     * Holds the profile list at first and, once the save button is pressed, the name prompt that
     * replaces it.
     */
    public AlertDialog dialog;
    /**
     * A new adapter is built on each show, and dismiss clears it and sets it to null. The list's
     * click handler reads this field at the moment of the tap.
     */
    public ProfileAdapter adapter;
    /**
     * Created once per ProfileDialog and passed to every adapter, which uses it to delete rows.
     */
    public ProfileStore profileStore;

    /**
     * Receives adapter.getItem for the tapped position, so it can be given the placeholder record
     * whose title is null.
     */
    public interface ProfileSelectListener {
        void onProfileSelected(LogRecord record);
    }

    public ProfileDialog(Context context) {
        profileStore = new ProfileStore(context);
    }

    /**
     * Expects comma-separated entries, each with at least four colon-separated fields, which are
     * passed in order to setRulesForUid. setUseVpnForAll(false, false) runs before any entry is
     * applied. An entry with fewer than four fields, such as "a:b", throws inside the inner try
     * and is skipped silently. The method returns true even when every entry was skipped, and
     * false only when an outer step throws, for example a split on a null string.
     */
    public static boolean applyProfile(String selectedUids, AppDao appDao, BlockListener blockListener) {
        try {
            String[] items = selectedUids.split(",");
            appDao.setUseVpnForAll(false, false);
            for (String entry : items) {
                try {
                    String[] vals = entry.split(":");
                    // Fields after the fourth are ignored, so "1:2:3:4:5" uses only 1, 2, 3 and 4.
                    appDao.setRulesForUid(false, vals[0], vals[1], vals[2], vals[3]);
                } catch (Exception ex) {
                }
            }
            // Called once, after all entries have been applied, rather than once per entry.
            blockListener.onRulesChanged();
            return true;
        } catch (Exception ex) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "applyProfile: error: ", ex, "melnovel_app");
        }

        return false;
    }

    /**
     * The null checks let this run before show, or twice in a row, without effect.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // The adapter is cleared and dropped, so the next show builds a fresh one.
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
    }

    /**
     * Returns at once while a dialog from this object is still showing, so repeated calls do not
     * stack dialogs. appDao may be null; the save path then builds its own AppDao from context.
     * settings gives the adapter the id of the last applied profile.
     */
    public void show(Context context, final boolean freeVersion, final AppDao appDao, PreferenceStore settings, final ProfileSelectListener listener) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        final ArrayList<LogRecord> profiles = new ArrayList<>();

        // Profiles are read unsorted, in the provider's default order. A paid list with no rows
        // still gets one placeholder, so the adapter draws the empty-state row instead of an empty
        // list.
        if (!freeVersion) {
            profiles.addAll(profileStore.getProfiles(false));
            if (profiles.size() < 1) {
                profiles.add(new LogRecord());
            }
        } else {
            // In free mode stored profiles are never read. The single placeholder is drawn as the
            // paid-feature notice.
            profiles.add(new LogRecord());
        }

        adapter = new ProfileAdapter(context, freeVersion, R.layout.profile_list_item, profiles, profileStore, settings);
        dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.profiles))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the record at the tapped position in the adapter.
                        listener.onProfileSelected(adapter.getItem(which));
                    }
                })
                .setPositiveButton(R.string.save_current_config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list closes before the prompt opens. The prompt then takes over the
                        // dialog field below.
                        dialog.dismiss();

                        // One timestamp serves as the saved time, the hint and the default title,
                        // so an unnamed profile is titled with the moment the save button was
                        // pressed. The pattern is 12-hour with an AM/PM marker.
                        long profileTime = System.currentTimeMillis();
                        String profileTitle = NetworkUtils.formatDate(profileTime, "yyyy/MM/dd hh:mm:ss a");
                        {
                            // The label uses the same start-padding dimension for its left, top
                            // and right margins and has no bottom margin.
                            TextView tv = new TextView(context);
                            tv.setText(context.getResources().getString(R.string.enter_profile_name));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.dialog_list_padding_start),
                                    context.getResources().getDimensionPixelSize(R.dimen.dialog_list_padding_start),
                                    context.getResources().getDimensionPixelSize(R.dimen.dialog_list_padding_start), 0);
                            tv.setLayoutParams(params);
                            tv.setTextColor(DialogUtils.resolveThemeAttr(context, R.attr.dialog_title_text_color));

                            final EditText editText = new EditText(context);
                            // The input spans the full width, with side margins only.
                            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.dialog_list_padding_start),
                                    0,
                                    context.getResources().getDimensionPixelSize(R.dimen.dialog_list_padding_start), 0);
                            editText.setLayoutParams(params);
                            editText.setSingleLine();
                            editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                            editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                            editText.setHint(profileTitle);
                            editText.setTextColor(DialogUtils.resolveThemeAttr(context, R.attr.search_view_text_color));
                            editText.setHintTextColor(DialogUtils.getColor(context, R.color.search_view_hint_text_color));

                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.addView(tv);
                            layout.addView(editText);

                            // Replacing the field means dismiss and the isShowing check in show
                            // now act on the prompt, not on the closed list.
                            ProfileDialog.this.dialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.save_current_config))
                                    .setView(layout)
                                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Blank input falls back to the timestamp title that
                                            // is shown as the hint.
                                            String title = editText.getText().toString();
                                            if (TextUtils.isEmpty(title)) {
                                                title = profileTitle;
                                            }
                                            AppDao dao = appDao;
                                            if (dao == null) {
                                                dao = new AppDao(context);
                                            }
                                            // The selection is read when Save is pressed, not when
                                            // the list was opened. The count is the number of
                                            // comma-separated entries. "a,b,c" gives 3 and the
                                            // plural resource. An empty or null string gives 0,
                                            // which uses the singular resource, as 1 does.
                                            String selectedUids = dao.getUidsUseVpn();
                                            int num = 0;
                                            if (!TextUtils.isEmpty(selectedUids)) {
                                                String[] items = selectedUids.split(",");
                                                num = items.length;
                                            }
                                            Resources res = context.getResources();
                                            String profileSummary;
                                            if (num < 2) {
                                                profileSummary = String.format(res.getString(R.string.blocked_ps_app), num);
                                            } else {
                                                profileSummary = String.format(res.getString(R.string.blocked_ps_apps), num);
                                            }

                                            // Duplicates are matched on the exact title and
                                            // selection string together, so the same selection
                                            // under a new title is stored again. A duplicate is
                                            // only logged, yet the toast below still reports the
                                            // profile as saved.
                                            if (!profileStore.contains(title, selectedUids)) {
                                                profileStore.addProfile(title, profileSummary, selectedUids, profileTime);
                                            } else {
                                                Log.d("melnovel_app", ProfileStore.logTag + "addProfile: already added " + "[" + title + ": " + profileSummary + "]");
                                            }

                                            Toast.makeText(context, String.format(context.getResources().getString(R.string.saved_profile_ps), "[" + title + ": " + profileSummary + "]"), Toast.LENGTH_SHORT).show();
                                            DialogUtils.hideKeyboard(context, editText);
                                            // Runs after every Save press, whether or not a row
                                            // was added.
                                            XWidgetProvider.requestUpdate(context);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The keyboard is hidden explicitly on both buttons
                                            // because the prompt's EditText takes focus when it
                                            // opens.
                                            DialogUtils.hideKeyboard(context, editText);
                                            dialog.dismiss();
                                        }
                                    })
                                    .create();
                            // Touching outside cannot close the prompt, so it ends only through
                            // Save, Cancel or back.
                            ProfileDialog.this.dialog.setCanceledOnTouchOutside(false);
                            ProfileDialog.this.dialog.show();
                            DialogUtils.setDialogOnBottom(ProfileDialog.this.dialog);
                            DialogUtils.setDialogKeyboard(ProfileDialog.this.dialog);
                            editText.requestFocus();
                        }
                    }
                })
                .create();
        dialog.show();
        // getButton returns the button only after show, which is why the list is shown first. In
        // free mode saving is disabled, but the list stays visible.
        Button btnYes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnYes.setAllCaps(false);
        if (freeVersion) {
            btnYes.setEnabled(false);
        }
        DialogUtils.setDialogOnBottom(dialog);
    }


    /**
     * Draws either the placeholder record with a null title or a stored profile row. Stored
     * profiles are deleted in place through the shared ProfileStore.
     */
    public static class ProfileAdapter extends ArrayAdapter<LogRecord> {
        /**
         * Caches each row's child views once per inflated row. getView stores it as the view's
         * tag.
         */
        public static class ViewHolder {
            public final LinearLayout layout;
            public final View topDivider;
            public final TextView nameView;
            public final TextView summaryView;
            public final TextView savedTimeView;
            public final TextView buyView;
            public final LinearLayout deleteLayout;

            public ViewHolder(View view) {
                layout = view.findViewById(R.id.profile_item_layout);
                topDivider = view.findViewById(R.id.profile_item_top_divider);
                nameView = view.findViewById(R.id.profile_name_tv);
                summaryView = view.findViewById(R.id.profile_summary_tv);
                savedTimeView = view.findViewById(R.id.profile_saved_time_tv);
                buyView = view.findViewById(R.id.profile_buy_tv);
                deleteLayout = view.findViewById(R.id.profile_delete_layout);
            }
        }

        public Context context;
        public boolean freeVersion;
        public ProfileStore store;
        public PreferenceStore settings;
        /**
         * Set from settings in the constructor. Rows whose id matches are drawn in the
         * blocked-text colour. -1 is the value written when the applied profile is deleted.
         */
        public long activeProfileId = -1;

        public ProfileAdapter(Context context, boolean freeVersion, int resource, List<LogRecord> objects, ProfileStore store, PreferenceStore settings) {
            super(context, resource, objects);
            this.context = context;
            this.freeVersion = freeVersion;
            this.store = store;
            this.settings = settings;
            this.activeProfileId = this.settings.getProfileIdLastApplied();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the end return the given view unchanged, which may be null.
            if (getCount() <= position) {
                return convertView;
            }

            ViewHolder viewHolder;

            // reuse views
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.profile_list_item, parent, false);
                // configure view holder
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                // view holder pattern
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Only the first row hides the divider above it.
            if (position == 0) {
                viewHolder.topDivider.setVisibility(View.GONE);
            } else {
                viewHolder.topDivider.setVisibility(View.VISIBLE);
            }

            final LogRecord record = getItem(position);

            // Each branch sets all five visibilities because a recycled view keeps the state of
            // the row it last showed.
            if (record.title == null) {
                viewHolder.nameView.setTextColor(DialogUtils.resolveThemeAttr(context, R.attr.list_view_item_1st_line_text_color));
                if (!freeVersion) {
                    viewHolder.nameView.setVisibility(View.VISIBLE);
                    viewHolder.summaryView.setVisibility(View.GONE);
                    viewHolder.savedTimeView.setVisibility(View.GONE);
                    viewHolder.buyView.setVisibility(View.GONE);
                    viewHolder.deleteLayout.setVisibility(View.GONE);
                    viewHolder.nameView.setText(getContext().getResources().getString(R.string.no_saved_profiles));
                    // Clears any listener left on a recycled row layout.
                    viewHolder.layout.setOnClickListener(null);
                } else {
                    viewHolder.nameView.setVisibility(View.VISIBLE);
                    viewHolder.summaryView.setVisibility(View.VISIBLE);
                    viewHolder.savedTimeView.setVisibility(View.GONE);
                    viewHolder.buyView.setVisibility(View.VISIBLE);
                    viewHolder.deleteLayout.setVisibility(View.GONE);

                    viewHolder.nameView.setText(getContext().getResources().getString(R.string.profiles_description));
                    viewHolder.summaryView.setText(getContext().getResources().getString(R.string.paid_feature));
                    viewHolder.summaryView.setTextColor(DialogUtils.resolveThemeAttr(
                            getContext(),
                            R.attr.colorAccent));
                }
            } else {
                // Compared against activeProfileId, not against a fresh read from settings.
                if (activeProfileId == record.id) {
                    viewHolder.nameView.setTextColor(DialogUtils.resolveThemeAttr(
                            context,
                            R.attr.list_view_item_1st_line_blocked_text_color));
                } else {
                    viewHolder.nameView.setTextColor(DialogUtils.resolveThemeAttr(
                            context,
                            R.attr.list_view_item_1st_line_text_color));
                }

                viewHolder.nameView.setVisibility(View.VISIBLE);
                viewHolder.summaryView.setVisibility(View.VISIBLE);
                viewHolder.savedTimeView.setVisibility(View.VISIBLE);
                viewHolder.buyView.setVisibility(View.GONE);
                viewHolder.deleteLayout.setVisibility(View.VISIBLE);

                viewHolder.nameView.setText(record.title);
                viewHolder.summaryView.setText(record.message);
                // The saved time is shown as a date only, with a month abbreviation.
                viewHolder.savedTimeView.setText(NetworkUtils.formatDate(record.timestamp, "MMM dd, yyyy"));

                viewHolder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // deleteProfileById returns the provider's count of removed rows, and
                        // nothing changes on screen when it is 0. Here the last-applied id is read
                        // from settings again and reset to -1 if it names the deleted profile.
                        int ret = store.deleteProfileById(record.id);
                        if (ret > 0) {
                            // remove profile last active
                            if (record.id == settings.getProfileIdLastApplied()) {
                                settings.setProfileIdLastApplied(-1L);
                            }
                            XWidgetProvider.requestUpdate(context);
                            remove(record);
                            // When the last row is removed, a placeholder is added so the list
                            // falls back to the empty-state row, as in show.
                            if (getCount() == 0) {
                                add(new LogRecord());
                            }
                        }
                    }
                });
            }

            return convertView;
        }
    }
}
