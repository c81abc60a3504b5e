/*
 * Manages app groups kept behind a content provider. It seeds the built-in groups, finds and
 * caches their row ids, and deletes removable groups after handing their apps to the fallback
 * group. It also runs the popup menu and dialogs through which users move apps between groups or
 * create and name new groups. Group rows go through groupStore and app assignments go through
 * appStore. Results go back to the caller through GroupActionListener callbacks so it can refresh.
 * The ids cached in the static defaultGroups array are shared by every instance. Each dialog shown
 * here first closes the one held in the dialog field, then replaces it.
 */
package app.groups.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import app.groups.model.AppEntry;
import app.groups.model.AppGroup;
import app.melnovel.support.DialogUtils;
import app.melnovel.support.PreferenceStore;
import app.melnovel.support.ProviderUris;

import app.log.LogTags;

import dev.soldavo.android.melnovel.lite.R;

import java.util.ArrayList;
import java.util.Iterator;

import melnovel.db.AppDao;

import ui.listener.StringBuilderErrorLogger;

public class AppGroupManager {
    /**
     * Changes which group apps belong to. updateGroupForUid works per uid, so one call can change
     * more than one app, and its return value is summed by the menu handlers as the number of apps
     * moved.
     */
    public final AppDao appStore;
    public final Context context;
    /**
     * The single dialog this manager owns: the move-to-group chooser, the purchase notice or the
     * group-name prompt. Each of them calls dismissDialog before being assigned here, so at most
     * one of them stays open.
     */
    public AlertDialog dialog;
    public final GroupStore groupStore;
    public static final String logPrefix = LogTags.buildTag(AppGroupManager.class, new StringBuilder(), ": ");
    /**
     * Built-in groups, matched by defaultId. Their id fields act as a process-wide cache filled by
     * getAppGroupId and ensureDefaultGroups, and -1 there means "not resolved yet". The entry with
     * defaultId -1 is the fallback group: removed apps go there, and deleteAppGroup never deletes
     * it.
     */
    public static final AppGroup[] defaultGroups = {new AppGroup("System UID", 1000, false, 1), new AppGroup("Phone UID", 1001, false, 2), new AppGroup("Others", -1, true, 3)};

    public interface GroupActionListener {
        void onDismiss();

        void onGroupChanged(AppGroup appGroup);

        void onGroupNameEntered(String groupName);

        void onSelectMore();
    }

    /**
     * A null store is replaced with a new one built on the same context, so callers may pass null
     * for either store.
     */
    public AppGroupManager(Context context, AppDao appStore, GroupStore groupStore) {
        this.context = context;
        if (appStore == null) {
            appStore = new AppDao(context);
        }
        if (groupStore == null) {
            groupStore = new GroupStore(context);
        }
        this.appStore = appStore;
        this.groupStore = groupStore;
    }

    /**
     * Safe to call with no dialog or a closed one. The field keeps its reference after dismissal
     * and is only replaced by the next dialog.
     */
    public void dismissDialog() {
        if (this.dialog == null || !this.dialog.isShowing()) {
            return;
        }
        this.dialog.dismiss();
    }

    /**
     * Returns the row id of the built-in group whose defaultId matches, or -1 when no built-in
     * group matches or the provider has no such row. For example, the first call with -1 finds no
     * cached id, queries default_id=-1, finds _id 7 and caches it, so later calls return 7 without
     * a query.
     */
    public static long getAppGroupId(int groupDefaultId, GroupStore groupStore) {
        for (AppGroup group : defaultGroups) {
            if (group.defaultId == groupDefaultId) {
                long id = group.id;
                // A cached id other than -1 is returned straight away; only an unresolved entry
                // reaches the provider query below.
                if (id != -1) {
                    return id;
                }
                Uri uri = ProviderUris.appGroupsUri;
                long storedId = -1;
                try {
                    ContentResolver contentResolver = groupStore.context.getContentResolver();
                    String[] selectionArgs = {String.valueOf(groupDefaultId)};
                    Cursor cursorQuery = contentResolver.query(uri, null, "default_id=?", selectionArgs, null);
                    if (cursorQuery != null) {
                        try {
                            // Only the first matching row is read. An empty cursor leaves storedId
                            // at -1.
                            if (cursorQuery.moveToFirst()) {
                                storedId = cursorQuery.getLong(cursorQuery.getColumnIndex("_id"));
                            }
                            // The cursor is closed on the normal path and again in the catch. A
                            // failure while closing is attached to the original error as
                            // suppressed, so the first error is the one rethrown.
                            cursorQuery.close();
                        } catch (Throwable error) {
                            try {
                                cursorQuery.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                            throw error;
                        }
                    } else if (cursorQuery != null) {
                        cursorQuery.close();
                    }
                } catch (Exception e) {
                    // Any query failure is only logged, and storedId stays -1. Callers must treat
                    // a negative result as "group not available".
                    StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), GroupStore.logPrefix, "getAppGroupId: ", e, "demo_melnovel");
                }
                // A -1 result is cached as well, but -1 is also the "unresolved" marker, so a miss
                // is queried again on the next call.
                group.id = storedId;
                return storedId;
            }
        }
        return -1L;
    }

    /**
     * Adds every built-in group missing from groupStore, then the group with defaultId -2. Returns
     * true when no built-in group was added; the -2 group does not affect the result.
     */
    public boolean ensureDefaultGroups() {
        boolean noNew = true;
        for (AppGroup group : defaultGroups) {
            if (!this.groupStore.containsDefaultId(group.defaultId)) {
                long groupId = this.groupStore.addGroup(false, group, false);
                // The id is cached even when addGroup fails with a negative value, which only
                // resets the entry to unresolved.
                group.id = groupId;
                if (groupId >= 0) {
                    // A built-in group other than the fallback collects the apps whose uid equals
                    // its defaultId. The fallback group (defaultId -1) takes the apps whose group
                    // id is -1, meaning apps that had no group.
                    int updatedApps = group.defaultId != -1 ? this.appStore.updateGroupForUid(false, group.defaultId, groupId) : this.appStore.updateAppGroupId(false, -1L, groupId);
                    Log.d("demo_melnovel", logPrefix + "added default group:" + group + ", apps=" + updatedApps);
                    noNew = false;
                }
            }
        }
        // Added without moving any apps, and with true as the last addGroup argument, unlike the
        // built-in groups above.
        if (!this.groupStore.containsDefaultId(-2)) {
            this.groupStore.addGroup(false, new AppGroup("Customizable", -2), true);
        }
        return noNew;
    }

    /**
     * Deletes each group returned by getGroups(true, -3) through deleteAppGroup. Rows with
     * default_id of -1 or higher survive, because of the delete filter there.
     */
    public void removeEmptyGroups() {
        ArrayList<AppGroup> emptyGroups = this.groupStore.getGroups(true, -3);
        if (emptyGroups.size() > 0) {
            // Resolved once here so deleteAppGroup does not repeat the lookup for every group.
            long defaultGroupId = getAppGroupId(-1, this.groupStore);
            boolean changed = false;
            Iterator<AppGroup> it = emptyGroups.iterator();
            while (it.hasNext()) {
                AppGroup group = it.next();
                if (deleteAppGroup(group.id, defaultGroupId)) {
                    changed = true;
                }
            }
            // Observers of the groups URI get one change notification after all deletions, and
            // none when nothing was deleted.
            if (changed) {
                this.context.getContentResolver().notifyChange(ProviderUris.appGroupsUri, null);
            }
        }
    }

    /**
     * Deletes group id and moves its apps to defaultGroupId. When defaultGroupId is negative, the
     * fallback group's id is looked up instead. Returns false and leaves the apps alone when no
     * row was deleted.
     */
    public final boolean deleteAppGroup(long id, long defaultGroupId) {
        // The default_id<-1 filter keeps the built-in groups (default_id -1 and up) from being
        // deleted even if their id is passed in.
        if (this.groupStore.context.getContentResolver().delete(ProviderUris.appGroupsUri, "_id=? and default_id<?", new String[]{String.valueOf(id), String.valueOf(-1)}) > 0) {
            long targetGroupId = defaultGroupId < 0 ? getAppGroupId(-1, this.groupStore) : defaultGroupId;
            this.appStore.updateAppGroupId(false, id, targetGroupId);
            return true;
        }
        return false;
    }

    /**
     * Menu for a single app when appEntry is set, or for the apps of appGroup flagged checked when
     * it is null. Item ids: 0 select more, 1 move to new group, 2 move to another group, 3 remove
     * from this group. The group list and the default group id are read once, when the menu opens.
     */
    public void showGroupMenu(View anchor, final AppEntry appEntry, final AppGroup appGroup, PreferenceStore prefStore, final GroupActionListener listener) {
        // Reading these once means the handlers below work on a snapshot: a group added or removed
        // while the menu is open is not seen by "move to another group".
        final ArrayList<AppGroup> groups = this.groupStore.getGroups(true, -1);
        final long defaultGroupId = getAppGroupId(-1, this.groupStore);
        PopupMenu popup = new PopupMenu(this.context, anchor);
        Menu menu = popup.getMenu();
        // appGroup must not be null, since it is read here and in the handlers. Select more is
        // only offered for a single app in a group that has other apps to pick.
        if (appEntry != null && appGroup.getApps().size() > 1) {
            menu.add(0, 0, 0, R.string.select_more);
        }
        menu.add(0, 1, 0, R.string.move_to_new_group);
        // With only one group there is nothing else to move to, so the item is left out.
        if (groups.size() > 1) {
            menu.add(0, 2, 0, R.string.move_to_another_group);
        }
        // Apps in the fallback group cannot be removed from it, because removal means moving them
        // to that same group.
        if (appGroup.id != defaultGroupId) {
            menu.add(0, 3, 0, R.string.remove_from_this_group);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item 0 calls onSelectMore. Item 1 opens the create-group dialog and moves the
                // apps into the new group. Item 2 opens a chooser of existing groups. Item 3 moves
                // the apps to the fallback group.
                int itemId = item.getItemId();
                if (itemId != 0) {
                    if (itemId != 1) {
                        if (itemId != 2) {
                            if (itemId == 3) {
                                AppEntry appClicked;
                                int removedCount;
                                // A single app is moved by its uid, so other apps that share that
                                // uid move with it. The else branch handles every checked app in
                                // appGroup.
                                if (appEntry != null) {
                                    removedCount = AppGroupManager.this.appStore.updateGroupForUid(false, appEntry.uid, defaultGroupId);
                                    if (removedCount > 0) {
                                        appClicked = appEntry;
                                    } else {
                                        appClicked = null;
                                        removedCount = 0;
                                    }
                                } else {
                                    Iterator it = appGroup.getApps().iterator();
                                    removedCount = 0;
                                    appClicked = null;
                                    while (it.hasNext()) {
                                        AppEntry app = (AppEntry) it.next();
                                        if (app.checked) {
                                            int updateCount = AppGroupManager.this.appStore.updateGroupForUid(false, app.uid, defaultGroupId);
                                            if (updateCount > 0) {
                                                removedCount += updateCount;
                                                appClicked = app;
                                            }
                                        }
                                    }
                                }
                                // A total of 1 means exactly one call changed one row, so
                                // appClicked is that app and its label is shown. For example, two
                                // checked apps moved one each give 2 and the plural message.
                                if (removedCount > 0) {
                                    if (removedCount == 1) {
                                        Toast.makeText(AppGroupManager.this.context, AppGroupManager.this.context.getString(R.string.removed_ps_app_from_ps_group, appClicked.getLabel(), appGroup.getName()), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(AppGroupManager.this.context, AppGroupManager.this.context.getString(R.string.removed_ps_apps_from_ps_group, Integer.valueOf(removedCount), appGroup.getName()), Toast.LENGTH_SHORT).show();
                                    }
                                    // Passing null tells the listener something changed without
                                    // naming a target group.
                                    listener.onGroupChanged(null);
                                }
                            }
                        } else {
                            final int groupCount = groups.size();
                            String[] groupNames = new String[groupCount];
                            for (int i = 0; i < groupCount; i++) {
                                groupNames[i] = groups.get(i).getName();
                            }
                            AppGroupManager.this.dismissDialog();
                            // No item starts selected (-1), and the Done button is disabled after
                            // show until a choice is made, so getCheckedItemPosition below always
                            // returns a real index.
                            AppGroupManager.this.dialog = new AlertDialog.Builder(AppGroupManager.this.context).setTitle(R.string.move_to_another_group).setSingleChoiceItems(groupNames, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ListView listView = ((AlertDialog) dialog).getListView();
                                    // The position indexes the groups snapshot taken when the menu
                                    // opened, which has the same order as groupNames.
                                    AppGroup group = groups.get(listView.getCheckedItemPosition());
                                    long newGroupId = group.id;
                                    int movedCount = 0;
                                    AppEntry appClicked = null;
                                    if (appEntry != null) {
                                        // Apps already in the chosen group are skipped, so they
                                        // never count toward movedCount or the toast.
                                        if (newGroupId != appEntry.appGroupId) {
                                            int count = AppGroupManager.this.appStore.updateGroupForUid(false, appEntry.uid, newGroupId);
                                            if (count > 0) {
                                                movedCount = count;
                                                appClicked = appEntry;
                                            }
                                        }
                                    } else {
                                        Iterator it = appGroup.getApps().iterator();
                                        while (it.hasNext()) {
                                            AppEntry app = (AppEntry) it.next();
                                            if (app.checked && newGroupId != app.appGroupId) {
                                                int updateCount = AppGroupManager.this.appStore.updateGroupForUid(false, app.uid, newGroupId);
                                                if (updateCount > 0) {
                                                    movedCount += updateCount;
                                                    appClicked = app;
                                                }
                                            }
                                        }
                                    }
                                    if (movedCount > 0) {
                                        if (movedCount == 1) {
                                            Toast.makeText(AppGroupManager.this.context, AppGroupManager.this.context.getString(R.string.moved_ps_app_to_ps_group, appClicked.getLabel(), group.getName()), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(AppGroupManager.this.context, AppGroupManager.this.context.getString(R.string.moved_ps_apps_to_ps_group, Integer.valueOf(movedCount), group.getName()), Toast.LENGTH_SHORT).show();
                                        }
                                        // A collapsed target group is counted after the move. If
                                        // it now holds only the moved apps, it is expanded. For
                                        // example, moving 2 apps into an empty group gives 2 == 2
                                        // and it expands. Moving them into a group that already
                                        // had 3 gives 5 and it stays collapsed.
                                        if (!group.expanded) {
                                            AppDao appStore = AppGroupManager.this.appStore;
                                            Uri uri = ProviderUris.appsUri;
                                            int appCount = 0;
                                            try {
                                                ContentResolver contentResolver = appStore.context.getContentResolver();
                                                String[] selectionArgs = {String.valueOf(newGroupId)};
                                                Cursor cursorQuery = contentResolver.query(uri, null, "app_group_id=?", selectionArgs, null);
                                                if (cursorQuery != null) {
                                                    try {
                                                        appCount = cursorQuery.getCount();
                                                        cursorQuery.close();
                                                    } catch (Throwable error) {
                                                        try {
                                                            cursorQuery.close();
                                                        } catch (Throwable closeError) {
                                                            error.addSuppressed(closeError);
                                                        }
                                                        throw error;
                                                    }
                                                } else if (cursorQuery != null) {
                                                    cursorQuery.close();
                                                }
                                            } catch (Exception e) {
                                                StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), AppDao.logPrefix, "getCountForGroupId: ", e, "demo_melnovel");
                                            }
                                            // Expand the target group when it holds only the apps just moved.
                                            if (movedCount == appCount) {
                                                AppGroupManager.this.groupStore.setExpanded(newGroupId, true);
                                            }
                                        }
                                        listener.onGroupChanged(group);
                                    }
                                }
                            }).create();
                            AppGroupManager.this.dialog.show();
                            // AlertDialog creates its buttons only when shown, so the positive
                            // button can only be disabled after show().
                            AppGroupManager.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    } else {
                        // A new group holds nothing until the apps are moved in.
                        // showCreateGroupDialog reports the created group, with its id set,
                        // through onGroupChanged, and the moves happen there.
                        AppGroupManager.this.showCreateGroupDialog(false, prefStore, new GroupActionListener() {
                            @Override
                            public void onDismiss() {
                                listener.onDismiss();
                            }

                            @Override
                            public void onGroupNameEntered(String groupName) {
                            }

                            @Override
                            public void onSelectMore() {
                            }

                            @Override
                            public void onGroupChanged(AppGroup group) {
                                int updatedCount;
                                AppEntry appClicked = null;
                                if (appEntry != null) {
                                    // Like item 3, the move goes by uid, and the count from
                                    // updateGroupForUid drives which toast is shown.
                                    int count = AppGroupManager.this.appStore.updateGroupForUid(false, appEntry.uid, group.id);
                                    if (count > 0) {
                                        updatedCount = count;
                                        appClicked = appEntry;
                                    } else {
                                        updatedCount = 0;
                                    }
                                } else {
                                    Iterator it = appGroup.getApps().iterator();
                                    updatedCount = 0;
                                    while (it.hasNext()) {
                                        AppEntry app = (AppEntry) it.next();
                                        if (app.checked) {
                                            int count = AppGroupManager.this.appStore.updateGroupForUid(false, app.uid, group.id);
                                            if (count > 0) {
                                                updatedCount += count;
                                                appClicked = app;
                                            }
                                        }
                                    }
                                }
                                if (updatedCount > 0) {
                                    if (updatedCount == 1) {
                                        Toast.makeText(AppGroupManager.this.context, AppGroupManager.this.context.getString(R.string.moved_ps_app_to_ps_group, appClicked.getLabel(), group.getName()), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(AppGroupManager.this.context, AppGroupManager.this.context.getString(R.string.moved_ps_apps_to_ps_group, Integer.valueOf(updatedCount), group.getName()), Toast.LENGTH_SHORT).show();
                                    }
                                    // The new group contains only the apps just moved, so it is
                                    // expanded without the count check used for existing groups.
                                    if (!group.expanded) {
                                        AppGroupManager.this.groupStore.setExpanded(group.id, true);
                                    }
                                    listener.onGroupChanged(group);
                                }
                            }
                        });
                    }
                } else {
                    listener.onSelectMore();
                }
                // Every item is reported as handled, including ids with no branch.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Creating a group needs the purchase recorded in prefStore. Without it, only a notice dialog
     * is shown. With it, the name prompt opens and the new group is saved and passed to
     * listener.onGroupChanged. A null prefStore is replaced with a new one on the same context,
     * and listener may be null.
     */
    public void showCreateGroupDialog(boolean setBottomGravity, PreferenceStore prefStore, final GroupActionListener listener) {
        if (prefStore == null) {
            prefStore = new PreferenceStore(this.context);
        }
        if (!prefStore.isPurchasedCreateGroup()) {
            dismissDialog();
            final ArrayList<Integer> contents = new ArrayList<Integer>() {
                {
                    add(Integer.valueOf(R.string.create_app_group_description));
                }
            };
            // The list has one entry, and getView ignores both position and the recycled view, so
            // each row is a freshly inflated feature_buy_dialog layout.
            ArrayAdapter<Integer> listAdapter = new ArrayAdapter<Integer>(this.context, R.layout.feature_buy_dialog, contents) {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.feature_buy_dialog, parent, false);
                }
            };
            // AlertDialog closes itself after a list item is tapped. This handler only forwards
            // onDismiss so the caller knows the flow ended.
            this.dialog = new AlertDialog.Builder(this.context).setTitle(R.string.create_app_group).setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onDismiss();
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
            // Both branches return: a missing purchase never reaches the name prompt.
            if (setBottomGravity) {
                DialogUtils.setDialogOnBottom(this.dialog);
                return;
            }
            return;
        }
        showGroupNameDialog(R.string.create_app_group, null, setBottomGravity, new GroupActionListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onSelectMore() {
            }

            @Override
            public void onGroupChanged(AppGroup group) {
            }

            @Override
            public void onGroupNameEntered(String groupName) {
                AppGroup group = new AppGroup(groupName);
                // addGroup returns -1 on failure. In that case nothing is shown and the listener
                // is not called, so the caller gets no callback for a failed insert.
                long groupId = AppGroupManager.this.groupStore.addGroup(false, group, true);
                if (groupId != -1) {
                    group.id = groupId;
                    Toast.makeText(AppGroupManager.this.context, AppGroupManager.this.context.getString(R.string.created_group_ps, groupName), Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onGroupChanged(group);
                    }
                }
            }
        });
    }

    /**
     * Shows a single-line name prompt whose Done button stays disabled while the text is empty. A
     * name already present in groupStore is rejected with a toast while the dialog stays open. An
     * accepted name closes the dialog and goes to listener.onGroupNameEntered, so listener must
     * not be null.
     */
    public final void showGroupNameDialog(int titleResId, String initialText, boolean setBottomGravity, final GroupActionListener listener) {
        TextView title = new TextView(this.context);
        title.setText(this.context.getResources().getString(R.string.enter_group_name));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(this.context.getResources().getDimensionPixelSize(R.dimen.dialog_list_padding_start), this.context.getResources().getDimensionPixelSize(R.dimen.dialog_list_padding_start), this.context.getResources().getDimensionPixelSize(R.dimen.dialog_list_padding_start), 0);
        title.setLayoutParams(lp);
        title.setTextColor(DialogUtils.resolveThemeAttr(this.context, R.attr.dialog_title_text_color));
        final EditText input = new EditText(this.context);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(this.context.getResources().getDimensionPixelSize(R.dimen.dialog_list_padding_start), 0, this.context.getResources().getDimensionPixelSize(R.dimen.dialog_list_padding_start), 0);
        input.setLayoutParams(lp);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        if (initialText != null) {
            input.setText(initialText);
            // A prefilled name is selected on focus, so typing replaces it at once.
            input.setSelectAllOnFocus(true);
        }
        input.setHint("");
        input.setTextColor(DialogUtils.resolveThemeAttr(this.context, R.attr.search_view_text_color));
        input.setHintTextColor(DialogUtils.getColor(this.context, R.color.search_view_hint_text_color));
        LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(input);
        dismissDialog();
        // The positive button gets a null handler here. Its own click listener is set after show
        // below, so Done no longer closes the dialog on its own; this keeps the prompt open when a
        // duplicate name is rejected.
        this.dialog = new AlertDialog.Builder(this.context).setTitle(this.context.getString(titleResId)).setView(layout).setPositiveButton(R.string.done, null).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.hideKeyboard(AppGroupManager.this.context, input);
                dialog.dismiss();
            }
        }).create();
        // Stops an outside tap from discarding what the user has typed. Cancel and back still
        // close the dialog.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
        final Button positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit after a duplicate-name rejection enables the button again.
                positiveButton.setEnabled(!TextUtils.isEmpty(s));
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String groupName = input.getText().toString();
                // Kept as a guard, because the click listener does not rely on the button's
                // enabled state alone.
                if (TextUtils.isEmpty(groupName)) {
                    return;
                }
                // The same name, compared through containsName, is refused. The button stays
                // disabled until the text changes.
                if (AppGroupManager.this.groupStore.containsName(groupName)) {
                    Toast.makeText(AppGroupManager.this.context, R.string.group_name_already_exists, Toast.LENGTH_SHORT).show();
                    positiveButton.setEnabled(false);
                } else {
                    // The keyboard is hidden before dismiss, and the callback runs after the
                    // dialog is closed.
                    DialogUtils.hideKeyboard(AppGroupManager.this.context, input);
                    AppGroupManager.this.dialog.dismiss();
                    listener.onGroupNameEntered(groupName);
                }
            }
        });
        if (setBottomGravity) {
            DialogUtils.setDialogOnBottom(this.dialog);
        }
        // The keyboard setup and focus request come after show so they apply to the live dialog
        // window.
        DialogUtils.setDialogKeyboard(this.dialog);
        input.requestFocus();
    }
}
