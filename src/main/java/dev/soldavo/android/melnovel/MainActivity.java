/*
 * Runs the main screen of an app that marks installed apps, by uid, with use_vpn, blocked_wifi and
 * blocked_mobile flags, and turns a VPN service on and off from one master switch. List data is
 * built off the main thread by two loaders started through the framework LoaderManager.
 * AppListLoader hands its rows back as a Handler message that handleMessage turns into posted
 * reload tasks, while SearchAppsLoader's rows arrive in onLoadFinished. Three ContentObservers and
 * a package BroadcastReceiver are registered at the end of onCreate and removed in onDestroy; they
 * start reloads and react to preference writes such as VPN status or purchase flags. Tip cards,
 * dialogs and controls follow stored preferences, and setControlsEnabled locks the screen while
 * loads or VPN changes run.
 */
package dev.soldavo.android.melnovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.alarm.AlarmScheduler;
import app.groups.model.AppEntry;
import app.groups.model.AppGroup;
import app.groups.model.ListItem;
import app.groups.model.LogRecord;
import app.groups.ui.AppGroupManager;
import app.groups.ui.GroupStore;
import app.melnovel.support.ChainedClickListener;
import app.melnovel.support.DialogUtils;
import app.melnovel.support.DismissClickListener;
import app.melnovel.support.MenuItemAdapter;
import app.melnovel.support.NetworkUtils;
import app.melnovel.support.NotificationHelper;
import app.melnovel.support.PreferenceStore;
import app.melnovel.support.ProgressHelper;
import app.melnovel.support.ProviderUris;
import base.BaseActivity;
import melnovel.db.AppDao;
import profiles.ProfileDialog;
import ui.listener.BillingSetupListener;
import ui.listener.CancelClickListener;
import ui.listener.CancelListener;
import ui.listener.ErrorLogger;
import ui.listener.LoggingProductListener;
import ui.listener.MainActivityPurchaseCallback;
import ui.listener.PurchaseResultCallback;
import ui.listener.PurchaseUpdateListener;
import ui.listener.SingleItemList;
import ui.listener.StartActivityClickListener;
import ui.listener.StringBuilderErrorLogger;

import dev.soldavo.android.melnovel.appwidget.XWidgetProvider;
import dev.soldavo.android.melnovel.billing.BillingActivity;
import dev.soldavo.android.melnovel.billing.DonationBilling;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.quicksetting.XTileService;
import dev.soldavo.android.melnovel.setting.SettingsActivity;
import dev.soldavo.android.melnovel.vpn.XVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements Handler.Callback so the handler built in onCreate with this activity as its callback
 * delivers AppListLoader results to handleMessage on the main thread. Most fields are public
 * because the nested adapter, its static helpers and the listener classes built with this activity
 * reach into them directly.
 */
public class MainActivity extends BaseActivity implements Handler.Callback {
    private static final String TAG = "example_melnovel";
    /**
     * Loader id for the full list. Its loader sends its rows through the handler, so
     * onLoadFinished and handleMessage only destroy it, and updateAppList restarts it under this
     * id for every reload.
     */
    private static final int APP_LIST_LOADER_ID = 1;
    /**
     * Loader id for search. Unlike the full list, its rows are read in onLoadFinished, where the
     * loader's query and invisible fields decide how they are shown.
     */
    private static final int SEARCH_LOADER_ID = 2;
    /**
     * Package names passed to NetworkUtils.isInstalledApp when onCreate decides whether the ads
     * tip card comes back and which lines its text lists.
     */
    private static final String OTHER_APP_LOCKER = "dev.example.android.applocker";
    private static final String OTHER_FILE_LOCKER = "dev.example.android.filelocker";
    private static final String OTHER_TEXT_EDITOR = "dev.example.android.texteditor";
    private static final String OTHER_SECURE_NOTE = "dev.example.android.securenote";
    /**
     * Both periods are filled in by the static block below from day counts; they measure how long
     * a closed donate or ads card stays hidden.
     */
    public static final long TIME_ONE_WEEK;
    public static final long TIME_ONE_MONTH;
    /**
     * Shared by the donate and ads cards: while the hidden period runs, each launch adds one to
     * the card's open count, and a count above this value ends the period early even inside the
     * week.
     */
    private static final int DONATE_TIP_DISPLAY_MAX_TIMES = 10;
    /**
     * Matched in onActivityResult. reconnectVpn also calls onActivityResult itself with this code
     * and RESULT_OK when prepareVpn reports that no user prompt is needed.
     */
    private static final int REQUEST_VPN_PERMISSION_CODE = 100;
    /**
     * Result code for SettingsActivity started by openSettings; its result data can ask this
     * screen to reload or refresh the list.
     */
    private static final int REQUEST_SETTINGS_CODE = 101;

    static {
        // TimeUnit converts day counts to milliseconds: 7 days is 604,800,000 ms and 30 days is
        // 2,592,000,000 ms.
        TimeUnit unit = TimeUnit.DAYS;
        TIME_ONE_WEEK = unit.toMillis(7L);
        TIME_ONE_MONTH = unit.toMillis(30L);
    }

    /**
     * Set when toggleVpn begins the connect path and cleared by setVpnOff or just before
     * requestStartVpn runs. While it is set, onResume does not redraw the switch from the stored
     * status, so returning from the system permission screen does not flip the switch back.
     */
    public volatile boolean isVpnTurningOn = false;
    /**
     * True while the search bar replaces the app bar. handleMessage then runs a search instead of
     * showing the full list, onLoadFinished applies search rows only while it holds, and the popup
     * menu hides its sort and filter entries.
     */
    public volatile boolean isSearching;
    /**
     * Copy of the stored show option, refreshed each time updateMenuItems runs.
     */
    public volatile int showOption;

    /**
     * Set to this activity in onCreate; every helper below is built from it, so none of them exist
     * before onCreate.
     */
    public Context context;
    public Handler handler;
    /**
     * Created first in onCreate because the theme is picked from it before setContentView.
     * Observers, loaders and menus all read their state through this store.
     */
    public PreferenceStore preferences;
    /**
     * Each helper is created once in onCreate from the context; groupMenuController is built last
     * because it takes the DAO and group store.
     */
    public AppDao appDatabase;
    public GroupStore groupRepository;
    public AppGroupManager groupMenuController;
    public NotificationHelper notificationHelper;
    public ProfileDialog profileManager;
    public AlarmScheduler blockScheduler;

    // view
    public ProgressHelper progressDialog;
    /**
     * Gets its layout manager, divider and adapter in setupAppList; handleMessage and
     * onLoadFinished attach a new adapter if none is set when results arrive.
     */
    public RecyclerView appsListView;
    public View appsListViewLayout;
    public TextView appListHeaderText;
    public Switch masterSwitch;
    public TextView noItemText;
    public View noItemsLayout;
    public LinearLayout vpnSwitchLayout;
    public LinearLayoutManager layoutManager;
    /**
     * Shown by setControlsEnabled(false, ...) over the list; its empty click listener eats taps
     * while the screen is locked.
     */
    public View appsListViewOverlay;
    public View appBarLayout;
    /**
     * Its spinner is the list's loading indicator, and its post and postDelayed queue schedules
     * the delayed reload tasks and the search restart.
     */
    public SwipeRefreshLayout swipeRefreshLayout;
    public LinearLayout searchViewLayout;
    public LinearLayout menuSearchLayout; // search icon
    public LinearLayout menuOptionLayout; // 3 dots icon
    public TextView guideTipDescriptionText;
    public View guideTipLayout;
    public CheckBox ignoreBatteryTipCheckBox;
    public CheckBox alwaysOnTipCheckBox;
    public LinearLayout ignoreBatteryTipLayout;
    public LinearLayout alwaysOnTipLayout;
    public LinearLayout donateTipLayout;

    public LinearLayout menuDonateLayout;
    /**
     * Header above the recent apps that an empty search lists; updateLoadingState, searchAppList
     * and onLoadFinished show or hide it.
     */
    public View recentAppsTextLayout;
    /**
     * setSelectedGroup shows one of these two bars and hides the other, swapping them as a group
     * enters or leaves select mode.
     */
    public View bottomBarMainMenuLayout;
    public View bottomBarGroupMenuLayout;
    public View groupMenuCloseButton;
    public LinearLayout groupMenuMoreLayout;
    public TextView selectedItemsCountText;

    // menu items
    public MenuItem sortByUidItem;
    /**
     * Bound each time menuOptionLayout inflates its popup, and null until the first tap; that is
     * why updateMenuItems checks each for null.
     */
    public MenuItem sortByNameItem;
    public MenuItem showAllAppsItem;
    public MenuItem showRecentAppsItem;
    public MenuItem showSystemAppsItem;
    public MenuItem showLaunchableAppsItem;
    public MenuItem showOnTopItem;
    public MenuItem showAppGroupsItem;
    public MenuItem createNewGroupItem;

    // dialog
    public AlertDialog vpnSettingsDialog;
    /**
     * Each dialog is kept in a field so its builder can skip making a second copy while one is
     * showing, and so onDestroy can dismiss it. maybeShowSettingsGuide also checks this one so its
     * guide never opens over the battery dialog.
     */
    public AlertDialog batteryOptimizationDialog;
    public AlertDialog vpnPermissionDialog;
    public AlertDialog settingsGuideDialog;

    public SearchView searchView;
    /**
     * Replaced in setupAppList and handleMessage, read by the group menu and back handling, and
     * set to null in onDestroy after it is marked cleared.
     */
    public AppListAdapter appListAdapter;

    /**
     * Made fresh in every onResume and ended in onPause; stopBillingHelper runs before each new
     * one is made, so at most one connection is kept here.
     */
    public DonationBilling billingHelper;

    /**
     * Watches the preference URI, including child URIs, so each stored key change arrives here.
     * The third path segment names the key, and each case handles one key. Cases that break go on
     * to rebuild the guide card, cases that return do not, and unknown keys return.
     */
    public ContentObserver preferenceObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // Reads path segment index 2 as the key; a URI with fewer than three segments would
            // throw here.
            String prefKey = uri.getPathSegments().get(2);
            switch (prefKey) {
                case "vpn_status": {
                    final int vpnStatus = preferences.getVpnStatus();
                    Log.d(TAG, "MainActivity:ContentObserver.Preference: " + uri.getPathSegments().get(2) + ":" + vpnStatus);

                    // The status is read before posting, so the runnable works with the value that
                    // caused this change even if the preference moves on. UI work is posted to the
                    // main looper.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateSwitch(vpnStatus);
                            // Status 4 locks controls and keeps the spinner running. Any other
                            // status unlocks them, stops the spinner and re-checks the always-on
                            // card, the battery card and the settings guide.
                            if (vpnStatus == 4) {
                                setControlsEnabled(false, false, false);
                                if (swipeRefreshLayout != null) { swipeRefreshLayout.setRefreshing(true); }
                            } else {
                                setControlsEnabled(true, false, false);
                                if (swipeRefreshLayout != null) { swipeRefreshLayout.setRefreshing(false); }

                                // When maybeShowAlwaysOnTip returns false, the card is hidden and
                                // its show flag cleared, so it stays away until something sets
                                // that flag again.
                                if (!maybeShowAlwaysOnTip(vpnStatus)) {
                                    if (alwaysOnTipLayout != null) { alwaysOnTipLayout.setVisibility(View.GONE); }
                                    preferences.setShowAlwaysOnTip(false);
                                }
                                if (!maybeShowBatteryTip(vpnStatus)) {
                                    if (ignoreBatteryTipLayout != null) { ignoreBatteryTipLayout.setVisibility(View.GONE); }
                                    preferences.setShowIgnoreBatteryOptimizationTip(false);
                                }
                                maybeShowSettingsGuide(vpnStatus);
                            }
                        }
                    });
                    // Returns rather than breaks, so VPN status changes never rebuild the guide
                    // card.
                    return;
                }

                // A purchase flag read as false shows the refund toast and undoes that feature.
                // This case and the other purchase cases break, so showGuideTip then rebuilds the
                // list of unpurchased features in the guide text.
                case "is_purchased_create_group": {
                    boolean purchased = preferences.isPurchasedCreateGroup();
                    Log.e(TAG, "MainActivity:ContentObserver.Preference: isPurchasedCreateGroup: " + purchased);
                    if (!purchased) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
                        groupMenuController.removeEmptyGroups();
                    }
                    break;
                }

                // Shows a summary toast only while the status is 1. A stored count of -1 is shown
                // as 0, and NetworkUtils.getConnectivitySummary turns the unblocked count, the app
                // total and the network type into the message.
                case "unblocked_apps":
                    if (preferences.getVpnStatus() == 1) {
                        int totalApps = appDatabase.getAppCount();
                        int unblocked = preferences.getInt("unblocked_apps");
                        if (unblocked == -1) { unblocked = 0; }
                        int blockOption = preferences.getNetworkType();
                        Log.d(TAG, "MainActivity:ContentObserver.Preference:" + uri.getPathSegments().get(2) + ":" + unblocked + "/" + totalApps + ", " + blockOption);
                        String message = NetworkUtils.getConnectivitySummary(context, unblocked, totalApps, blockOption);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                    // Returns, so a change of this count never rebuilds the guide card.
                    return;

                case "is_purchased_quick_settings": {
                    boolean purchased = preferences.isPurchasedQuickSettings();
                    Log.e(TAG, "MainActivity:ContentObserver.Preference: isPurchasedQuickSettings: " + purchased);
                    if (!purchased) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
                        preferences.setQuickSettings(false);
                        // The tile refresh is only requested on Nougat or later; on older versions
                        // only the quick settings preference is cleared.
                        if (NetworkUtils.isSdkAtLeastNougat()) { XTileService.requestTileUpdate(context); }
                    }
                    break;
                }

                case "is_block_per_network_type": {
                    // make wifi and mobile blocked states equal again for the apps that use vpn
                    ContentValues values = new ContentValues();
                    values.put("blocked_wifi", 1);
                    values.put("blocked_mobile", 1);
                    // The one argument fills use_vpn=?, so only rows with use_vpn 1 whose Wi-Fi
                    // and mobile flags differ are set to both blocked. For example, a row with
                    // use_vpn 1, Wi-Fi 1 and mobile 0 becomes 1 and 1.
                    String[] selectionArgs = {String.valueOf(1)};
                    try {
                        // The content resolver returns the number of updated rows, which goes into
                        // the log line; an exception is logged and the list still reloads below.
                        Log.d(TAG, "syncAllBlockedStatus:1 > " + appDatabase.context.getContentResolver()
                                .update(ProviderUris.appsUri, values, "use_vpn=? and blocked_wifi!=blocked_mobile", selectionArgs));
                    } catch (Exception e) {
                        StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), AppDao.logPrefix, "syncAllBlockedStatus, ", e, TAG);
                    }
                    // isOnCreate true takes the full rebuild path, so each row redraws with the
                    // synced flags and the adapter rereads the per-network-type setting.
                    refreshAppList(true, false, false);
                    break;
                }

                // These two purchase keys only log and then break, so the guide card is rebuilt.
                case "is_purchased_light_mode":
                    Log.e(TAG, "MainActivity:ContentObserver.Preference: isPurchasedLightMode: true");
                    break;

                case "is_purchased_profiles":
                    Log.e(TAG, "MainActivity:ContentObserver.Preference: isPurchasedProfiles: true");
                    break;

                case "is_purchased_block_scheduler": {
                    boolean purchased = preferences.isPurchasedBlockScheduler();
                    Log.e(TAG, "MainActivity:ContentObserver.Preference: isPurchasedBlockScheduler: " + purchased);
                    if (!purchased) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
                        // Alarms are cancelled before the scheduler preference is cleared, so no
                        // scheduled change fires after the refund.
                        blockScheduler.cancelAlarms();
                        preferences.setBlockScheduler(false);
                    }
                    break;
                }

                case "is_purchased_auto_block_new_apps": {
                    boolean purchased = preferences.isPurchasedAutoBlockNewApps();
                    Log.e(TAG, "MainActivity:ContentObserver.Preference: isPurchasedAutoBlockNewApps: " + purchased);
                    if (!purchased) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
                        preferences.setAutoBlockNewApps(false);
                    }
                    break;
                }

                case "is_purchased_block_per_network_type":
                    Log.e(TAG, "MainActivity:ContentObserver.Preference: isPurchasedBlockPerNetworkType: true");
                    break;

                case "is_purchased_view_blocked_data_usage": {
                    boolean purchased = preferences.isPurchasedViewBlockedDataUsage();
                    Log.e(TAG, "MainActivity:ContentObserver.Preference: isPurchasedViewBlockedDataUsage: " + purchased);
                    if (!purchased) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
                        // The VPN is reconnected only when setViewBlockedDataUsage returns true;
                        // -1 tells reconnectVpnIfNeeded to read the current status itself.
                        if (preferences.setViewBlockedDataUsage(false)) {
                            reconnectVpnIfNeeded(-1);
                        }
                    }
                    break;
                }

                case "is_purchased_profiles_widget": {
                    boolean purchased = preferences.isPurchasedProfilesWidget();
                    Log.e(TAG, "MainActivity:ContentObserver.Preference: isPurchasedProfilesWidget: " + purchased);
                    if (!purchased) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded), Toast.LENGTH_LONG).show();
                        preferences.setProfilesWidget(false);
                        XWidgetProvider.requestUpdate(context);
                    }
                    break;
                }

                case "is_light_mode":
                    Log.e(TAG, "MainActivity:onChange: LightMode: " + preferences.isLightMode());
                    // recreate() rebuilds the activity, and the new onCreate picks the theme from
                    // the stored light mode value. It returns, so the old guide card is not
                    // rebuilt.
                    recreate();
                    return;

                default:
                    return;
            }

            // Only cases that break reach this line. forceShow true rebuilds the text, but
            // hideAllOtherTips true makes showGuideTip return at once unless the guide card is
            // already visible, so a hidden card stays hidden.
            showGuideTip(Boolean.TRUE, true);
        }
    };
    /**
     * Any change under the apps URI starts a reload with all flags false. AppListLoader notifies
     * this URI itself after adding default groups or finding changed installs, which brings that
     * second pass through here.
     */
    public ContentObserver appsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            Log.d(TAG, "MainActivity:ContentObserver.Apps: " + uri.toString());
            refreshAppList(false, false, false);
        }
    };
    /**
     * Any change under the groups URI reloads the list the same way as an apps change.
     */
    public ContentObserver groupsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            Log.e(TAG, "MainActivity:ContentObserver.Groups: " + uri.toString());
            refreshAppList(false, false, false);
        }
    };
    /**
     * Registered in onCreate for package added and removed broadcasts with the package scheme.
     * NetworkUtils.handlePackageChanged does the work, and its boolean is true for added and false
     * for removed.
     */
    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no intent or no action are ignored, and actions other than the two
            // filtered ones fall through the switch.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            Log.d(TAG, "MainActivity:BroadcastReceiver.onReceive: action=" + intent.getAction());
            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_ADDED:
                    NetworkUtils.handlePackageChanged(context, appDatabase, preferences, notificationHelper, true, intent);
                    break;

                case Intent.ACTION_PACKAGE_REMOVED:
                    NetworkUtils.handlePackageChanged(context, appDatabase, preferences, notificationHelper, false, intent);
                    break;
            }
        }
    };
    /**
     * One callbacks object serves both loader ids. The raw LoaderCallbacks type lets
     * onCreateLoader return either loader and onLoadFinished take untyped data, which it casts to
     * ArrayList.
     */
    public final LoaderManager.LoaderCallbacks<ArrayList<ListItem>> appListLoaderCallbacks = new LoaderManager.LoaderCallbacks() {
        @Override
        public Loader<ArrayList<ListItem>> onCreateLoader(int id, Bundle args) {
            // Reads the same Bundle keys that updateAppList writes. Without args the loader runs
            // as a silent update with no progress dialog and no profile.
            if (id == APP_LIST_LOADER_ID) {
                boolean isOnCreate = false;
                boolean isSilentUpdate = true;
                boolean needToNotifyAll = false;
                boolean isShowProgressDialog = false;
                LogRecord profileNeedApply = null;
                if (args != null) {
                    isOnCreate = args.getBoolean("is_on_create");
                    isSilentUpdate = args.getBoolean("is_silent_update");
                    needToNotifyAll = args.getBoolean("need_to_notify_all");
                    isShowProgressDialog = args.getBoolean("is_show_progress_dialog");
                    profileNeedApply = args.getParcelable("profile_need_apply");
                }
                Log.d(TAG, "MainActivity:onCreateLoader: UpdateAppsTaskLoader:" + isOnCreate + "," + isSilentUpdate + "," + needToNotifyAll + "," + isShowProgressDialog);
                // The screen is put into its loading state before the loader exists, from the same
                // args, so the spinner or dialog is up before the background work starts.
                updateLoadingState(MainActivity.this, id, args);
                return new AppListLoader(context, handler, isOnCreate, isSilentUpdate, needToNotifyAll, isShowProgressDialog, profileNeedApply);
            }
            if (id == SEARCH_LOADER_ID) {
                String query = null;
                boolean invisible = false;
                if (args != null) {
                    query = args.getString("search_query");
                    invisible = args.getBoolean("invisible");
                }
                Log.d(TAG, "MainActivity:onCreateLoader: SearchAppsTaskLoader:" + query);
                updateLoadingState(MainActivity.this, id, args);
                return new SearchAppsLoader(context, query, invisible);
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            // The data is read only on the search path. For the full list the loader already sent
            // its rows through the handler, so that branch just destroys the loader.
            ArrayList list = (ArrayList) data;
            Log.d(TAG, "MainActivity:" + "onLoadFinished:" + (loader == null ? null : Integer.valueOf(loader.getId())));
            if (loader == null) {
                return;
            }

            int id = loader.getId();
            // Destroying the finished list loader here and again in handleMessage keeps a spent
            // loader from being kept under this id.
            if (id == APP_LIST_LOADER_ID) {
                getLoaderManager().destroyLoader(APP_LIST_LOADER_ID);
            } else if (id == SEARCH_LOADER_ID) {
                getLoaderManager().destroyLoader(SEARCH_LOADER_ID);
                Log.d(TAG, "MainActivity:onPostExecute: search=" + isSearching);
                View hiddenView;
                // If search was closed before results came in, the rows are dropped and only the
                // recent-apps header is hidden.
                if (!isSearching) {
                    hiddenView = recentAppsTextLayout;
                } else {
                    SearchAppsLoader searchLoader = (SearchAppsLoader) loader;
                    String query = searchLoader.query;
                    boolean empty = TextUtils.isEmpty(query);
                    // An empty query lists recent apps; the header shows only when at least one
                    // recent app came back.
                    if (empty) {
                        if (list != null && list.size() > 0) {
                            recentAppsTextLayout.setVisibility(View.VISIBLE);
                        } else {
                            recentAppsTextLayout.setVisibility(View.GONE);
                        }
                    }
                    if (appsListView.getAdapter() == null) {
                        setupAppList();
                    }
                    boolean invisible = searchLoader.invisible;
                    // An empty query with invisible set hands the rows to NamedReloadTask. The
                    // task waits 150 ms when the spinner was running and runs at once otherwise.
                    if (empty && invisible) {
                        boolean refreshing = swipeRefreshLayout.isRefreshing();
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.postDelayed(new NamedReloadTask(MainActivity.this, query, list), refreshing ? 150L : 0L);
                        return;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    if (appListAdapter != null) {
                        // Any other search result replaces the adapter's list in one step, not
                        // silent, so the list scrolls back to the top.
                        AppListAdapter.updateList(appListAdapter, query, list, false, false);
                    }
                    appsListViewLayout.setVisibility(View.VISIBLE);
                    hiddenView = noItemsLayout;
                }
                // Hides the recent-apps header when search is closed, or the no-items view when
                // results were shown.
                hiddenView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
            Log.d(TAG, "MainActivity:" + "onLoaderReset:" + (loader == null ? null : Integer.valueOf(loader.getId())));
        }
    };

    /**
     * Closing the card sets its open count to 0 and its timestamp to now, which starts the hidden
     * period that onCreate measures on later launches.
     */
    public static void hideDonateTip(MainActivity activity) {
        activity.donateTipLayout.setVisibility(View.GONE);
        activity.preferences.setShowDonateTip(false);
        activity.preferences.setOpenAppCount(0);
        activity.preferences.setTipChangeLastTime(System.currentTimeMillis());
    }

    /**
     * Puts the screen into the state for the loader about to start; onCreateLoader calls it with
     * the same args. Unknown loader ids change nothing.
     */
    public static void updateLoadingState(MainActivity activity, int loaderId, Bundle args) {
        if (loaderId == APP_LIST_LOADER_ID) {
            boolean isOnCreate = false;
            boolean isSilentUpdate = true;
            boolean isShowProgressDialog = false;
            if (args != null) {
                isOnCreate = args.getBoolean("is_on_create");
                isSilentUpdate = args.getBoolean("is_silent_update");
                isShowProgressDialog = args.getBoolean("is_show_progress_dialog");
            }

            activity.appsListViewLayout.setVisibility(View.VISIBLE);
            activity.noItemsLayout.setVisibility(View.GONE);
            // On the first load the list stays laid out but invisible until its first rows are
            // applied.
            if (isOnCreate) { activity.appsListView.setVisibility(View.INVISIBLE); }
            // Controls lock with keepRefresh true, so swipe-to-refresh stays enabled during a list
            // load.
            activity.setControlsEnabled(false, true, false);

            // A progress dialog replaces the spinner; a silent update that wants no dialog shows
            // neither.
            if (isShowProgressDialog) {
                activity.swipeRefreshLayout.setRefreshing(false);
                activity.progressDialog.showDialog(R.string.loading_apps, false);
            } else if (!isSilentUpdate) {
                activity.swipeRefreshLayout.setRefreshing(true);
            }

        } else if (loaderId == SEARCH_LOADER_ID) {
            String query = null;
            boolean invisible = false;
            if (args != null) {
                query = args.getString("search_query");
                invisible = args.getBoolean("invisible");
            }

            activity.appsListViewLayout.setVisibility(View.VISIBLE);
            activity.noItemsLayout.setVisibility(View.GONE);
            // An empty query shows the recent header and turns the smooth scrollbar off. The
            // spinner starts only for an invisible load with more than 5 recent apps. A real query
            // hides the header and turns the smooth scrollbar back on.
            if (TextUtils.isEmpty(query)) {
                if (invisible && activity.appDatabase.getRecentAppCount() > 5) {
                    activity.swipeRefreshLayout.setRefreshing(true);
                }
                activity.setScrollEnabled(false);
                activity.recentAppsTextLayout.setVisibility(View.VISIBLE);
            } else {
                activity.setScrollEnabled(true);
                activity.recentAppsTextLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns a flat list of app rows into group header rows, each followed by its apps when
     * expanded. With removeEmptyGroup false, every group gets a header first in appGroups order;
     * with true, a header appears only when its first app does, so groups without matches are left
     * out. Apps whose group id matches no group are dropped. An empty item list returns an empty
     * list with no headers, whatever the flag.
     */
    public static ArrayList buildAppList(ArrayList<ListItem> items, ArrayList<AppGroup> appGroups, boolean removeEmptyGroup) {
        ArrayList<ListItem> newItems = new ArrayList<>();
        if (items.size() == 0) {
            return newItems;
        }

        if (!removeEmptyGroup) {
            for (AppGroup appGroup : appGroups) {
                newItems.add(new ListItem(appGroup, appGroup.expanded));
            }
        }

        for (int i = 0; i < items.size(); i++) {
            boolean foundGroup = false;
            AppEntry app = items.get(i).app;

            // The insert index j plus the group's app count puts each app after the group's
            // earlier rows, provided the group's app list began empty. Example, flag false, A
            // expanded and B collapsed, apps a1 in A, b1 in B, a2 in A: start [A, B]; a1 gives [A,
            // a1, B]; b1 joins only B's list; a2 gives [A, a1, a2, B].
            for (int j = 0; j < newItems.size(); j++) {
                ListItem item = newItems.get(j);

                if (item.isGroup() && item.group.id == app.appGroupId) {
                    item.getApps().add(app);
                    if (item.expanded) {
                        newItems.add(j + item.getApps().size(), new ListItem(app, item.group));
                    }
                    foundGroup = true;
                    break;
                }
            }

            // With removeEmptyGroup true, the first app of a group gives that group a one-item app
            // list and an expanded header at the end. Later apps of the same group are found by
            // the loop above and inserted after it.
            if (removeEmptyGroup && !foundGroup) {
                for (AppGroup appGroup : appGroups) {
                    if (appGroup.id == app.appGroupId) {
                        appGroup.apps = new SingleItemList(app);
                        newItems.add(new ListItem(appGroup, true));
                        newItems.add(new ListItem(app, appGroup));
                        break;
                    }
                }
            }
        }

        return newItems;
    }

    /**
     * Locks the controls, then branches on what XVpnService.prepareVpn returns. Integer 1 runs the
     * start path at once by calling onActivityResult with RESULT_OK and the delay flag. Integers 3
     * and 4 turn the switch off through setVpnOff. An Intent is first explained in this screen's
     * own dialog, whose OK button starts it and whose cancel paths go through the cancel
     * listeners.
     */
    public final void reconnectVpn(final boolean isDelay) {
        setControlsEnabled(false, false, false);
        Object res = XVpnService.prepareVpn(context);
        if (res instanceof Integer && ((Integer) res) == 1) {
            Log.d(TAG, "MainActivity:reconnectVpn: already got user permission");
            Intent intent = new Intent();
            intent.putExtra("switch_delay", isDelay);
            onActivityResult(REQUEST_VPN_PERMISSION_CODE, Activity.RESULT_OK, intent);
        } else if (res instanceof Integer && ((Integer) res) == 4) {
            Log.e(TAG, "MainActivity:reconnectVpn: failed with exception");
            setVpnOff();
        } else if (res instanceof Integer && ((Integer) res) == 3) {
            Log.e(TAG, "MainActivity:reconnectVpn: unavailable in always-on mode");
            setVpnOff();
        } else if (res instanceof Intent) {
            final Intent intent = (Intent) res;
            Log.d(TAG, "MainActivity:reconnectVpn: request user permission: " + res);
            // A permission dialog already on screen is kept rather than stacked with a second one.
            if (vpnPermissionDialog == null || !vpnPermissionDialog.isShowing()) {
                vpnPermissionDialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.vpn_connection_request))
                        .setCancelable(false)
                        .setMessage(context.getString(R.string.request_vpn_permission_dialog_message))
                        .setOnCancelListener(new CancelListener(this))
                        .setPositiveButton(context.getResources().getString(R.string.ok), new StartActivityClickListener(this, intent))
                        .setNegativeButton(context.getResources().getString(R.string.cancel), new CancelClickListener(this))
                        .create();
                vpnPermissionDialog.show();
            }
        }
    }

    /**
     * Destroys any running search and restarts the loader with the new query. The restart waits
     * 150 ms when the spinner was showing and is posted at once otherwise. An empty query with no
     * recent apps stops early and hides the recent header instead.
     */
    public final void searchAppList(final String query, final boolean invisible) {
        Log.d(TAG, "MainActivity:searchAppList:" + query + ",invisible=" + invisible);

        final boolean animate = swipeRefreshLayout.isRefreshing();
        getLoaderManager().destroyLoader(SEARCH_LOADER_ID);
        swipeRefreshLayout.setRefreshing(false);
        // An invisible search hides the list and the no-items view until onLoadFinished or
        // NamedReloadTask shows the results.
        if (invisible) {
            appsListView.setVisibility(View.INVISIBLE);
            noItemsLayout.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(query) && appDatabase.getRecentAppCount() < 1) {
            Log.d(TAG, "MainActivity:searchAppList:no recent apps");
            swipeRefreshLayout.setRefreshing(false);
            recentAppsTextLayout.setVisibility(View.GONE);
            return;
        }

        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putString("search_query", query);
                args.putBoolean("invisible", invisible);
                getLoaderManager().restartLoader(SEARCH_LOADER_ID, args, appListLoaderCallbacks);
            }
        }, animate ? 150L : 0L);
    }

    /**
     * Stores the show option for a menu id: all apps 0, recent 1, system 3, launchable 4. Any
     * other id stores nothing but still refreshes the menus and reloads the list.
     */
    public final void selectShowOption(int menuId) {
        Log.d(TAG, "MainActivity:selectShowOption: id=" + menuId);
        switch (menuId) {
            case R.id.menu_show_all_apps:
                preferences.setSelectedShowOption(0);
                break;
            case R.id.menu_show_only_launchable_apps:
                preferences.setSelectedShowOption(4);
                break;
            case R.id.menu_show_only_system_apps:
                preferences.setSelectedShowOption(3);
                break;
            case R.id.menu_show_recent_apps:
                preferences.setSelectedShowOption(1);
                break;
            default:
                break;
        }
        updateMenuItems();
        refreshAppList(true, false, false);
    }

    /**
     * The layout manager turns off predictive animations and the item animator is removed, so list
     * changes are drawn without animation.
     */
    public final void setupAppList() {
        layoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        appsListView.setLayoutManager(layoutManager);
        appsListView.setItemAnimator(null);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        Drawable dividerDrawable = context.getResources().getDrawable(R.drawable.list_divider, getTheme());
        // A missing divider drawable throws here, and onCreate calls this method, so the screen
        // would fail to open.
        if (dividerDrawable == null) { throw new IllegalArgumentException("Drawable cannot be null."); }
        dividerItemDecoration.setDrawable(dividerDrawable);
        appsListView.addItemDecoration(dividerItemDecoration);

        // Replaces any earlier adapter with a new one that starts with an empty list.
        appListAdapter = new AppListAdapter();
        appsListView.setAdapter(appListAdapter);
    }

    /**
     * Returns true only at status 1, when always-on is supported but not enabled,
     * show_always_on_tip is stored as true, and not_show_always_on_tip is not true. The card is
     * shown only if its layout is bound, but true is returned either way.
     */
    public final boolean maybeShowAlwaysOnTip(int vpnStatus) {
        if (vpnStatus != 1 || !NetworkUtils.isAlwaysOnSupported() ||
                NetworkUtils.isAlwaysOnVpnEnabled(context)) { return false; }

        String showAlwaysOnTip = preferences.getPreference("show_always_on_tip");
        // An unset show flag counts as false, while an unset opt-out counts as not opted out.
        boolean show = !TextUtils.isEmpty(showAlwaysOnTip) && Boolean.parseBoolean(showAlwaysOnTip);
        if (!show) { return false; }

        String notShowAlwaysOnTip = preferences.getPreference("not_show_always_on_tip");
        show = TextUtils.isEmpty(notShowAlwaysOnTip) || !Boolean.parseBoolean(notShowAlwaysOnTip);
        if (!show) { return false; }

        if (alwaysOnTipLayout != null) {
            alwaysOnTipCheckBox.setChecked(false);
            alwaysOnTipLayout.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Opens the app monitor guide at status 1 when its stored flag is true and app monitor is off,
     * but never over the battery dialog or a guide already showing. Pressing Settings clears the
     * flag and opens settings; Not now leaves the flag set, so the guide returns on the next
     * resume or status change.
     */
    public final void maybeShowSettingsGuide(int vpnStatus) {
        if (vpnStatus != 1) {
            return;
        }
        if (batteryOptimizationDialog != null && batteryOptimizationDialog.isShowing()) {
            return;
        }

        String showSettingsGuide = preferences.getPreference("app_monitor_show_settings_guide_dialog");
        if (!TextUtils.isEmpty(showSettingsGuide) && Boolean.parseBoolean(showSettingsGuide) &&
                !preferences.isAppMonitorEnabled()) {

            if (settingsGuideDialog == null || !settingsGuideDialog.isShowing()) {
                settingsGuideDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.app_monitor)
                        .setMessage(R.string.app_monitor_setting_guide_dialog_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.settings, new ChainedClickListener(
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                preferences.putPreference("app_monitor_show_settings_guide_dialog", Boolean.toString(false));
                                                openSettings(null, null);
                                            }
                                        })
                        )
                        .setNegativeButton(R.string.not_now, new DismissClickListener())
                        .show();
            }
        }
    }

    /**
     * Rebuilds the guide card text and returns whether the card should show. forceShow null reads
     * show_guide_tip, and an unset value counts as true. hideAllOtherTips true returns false at
     * once unless the card is already visible. The text joins a how-to part chosen by the
     * per-network-type setting, a list of unpurchased features, and a groups part.
     */
    public final boolean showGuideTip(Boolean forceShow, boolean hideAllOtherTips) {
        if (guideTipDescriptionText == null || guideTipLayout == null) { return false; }
        if (hideAllOtherTips && guideTipLayout.getVisibility() != View.VISIBLE) { return false; }

        if (forceShow == null) {
            String showGuideTip = preferences.getPreference("show_guide_tip");
            forceShow = TextUtils.isEmpty(showGuideTip) || Boolean.parseBoolean(showGuideTip);
        }

        if (forceShow) {
            try {
                StringBuilder description = new StringBuilder();
                boolean markVpn = false;
                // markVpn records that the first how-to text was used, since that branch gets the
                // internet icon below.
                if (!preferences.isBlockPerNetworkType()) {
                    markVpn = true;
                    description.append(context.getResources().getString(R.string.guide_description_how_to_use_1));
                } else {
                    description.append(context.getResources().getString(R.string.guide_description_how_to_use_2));
                }
                if (!TextUtils.isEmpty(description)) { description.append("\n"); }
                description.append(context.getResources().getString(R.string.guide_description_how_to_use_3));

                boolean markPaid = false;
                // Names of every feature whose purchase flag is false, joined with ", " in a fixed
                // order. If all six are purchased the list stays empty and the paid part, with its
                // icon, is left out.
                StringBuilder menuItemNames = new StringBuilder();
                if (!preferences.isPurchasedBlockScheduler()) {
                    if (!TextUtils.isEmpty(menuItemNames)) { menuItemNames.append(", "); }
                    menuItemNames.append(context.getResources().getString(R.string.block_scheduler));
                }
                if (!preferences.isPurchasedCreateGroup()) {
                    if (!TextUtils.isEmpty(menuItemNames)) { menuItemNames.append(", "); }
                    menuItemNames.append(context.getResources().getString(R.string.create_app_group));
                }
                if (!preferences.isPurchasedProfilesWidget()) {
                    if (!TextUtils.isEmpty(menuItemNames)) { menuItemNames.append(", "); }
                    menuItemNames.append(context.getResources().getString(R.string.profiles_widget));
                }
                if (!preferences.isPurchasedQuickSettings()) {
                    if (!TextUtils.isEmpty(menuItemNames)) { menuItemNames.append(", "); }
                    menuItemNames.append(context.getResources().getString(R.string.quick_toggle_tile));
                }
                if (!preferences.isPurchasedAutoBlockNewApps()) {
                    if (!TextUtils.isEmpty(menuItemNames)) { menuItemNames.append(", "); }
                    menuItemNames.append(context.getResources().getString(R.string.auto_block_new_apps));
                }
                if (!preferences.isPurchasedViewBlockedDataUsage()) {
                    if (!TextUtils.isEmpty(menuItemNames)) { menuItemNames.append(", "); }
                    menuItemNames.append(context.getResources().getString(R.string.view_blocked_data_usage));
                }

                if (!TextUtils.isEmpty(menuItemNames)) {
                    if (!TextUtils.isEmpty(description)) { description.append("\n\n"); }
                    description.append(String.format(context.getResources().getString(R.string.guide_description_paid_feature), menuItemNames));
                    markPaid = true;
                }
                if (!TextUtils.isEmpty(description)) { description.append("\n\n"); }
                description.append(context.getResources().getString(R.string.guide_description_app_groups));

                if (!TextUtils.isEmpty(description)) {
                    // each "//" marker in the text is replaced by an icon
                    String[] splitDescriptions = description.toString().split("//");
                    // The span is built over the full text, so the markers still take up two
                    // characters each and the icons cover them.
                    SpannableStringBuilder spannable = new SpannableStringBuilder(description);
                    if (markVpn) {
                        ImageSpan imageSpan = new ImageSpan(context, R.drawable.ic_internet_on, ImageSpan.ALIGN_BOTTOM);
                        // The first marker begins right after the first split piece, so its offset
                        // is that piece's length and the icon covers 2 characters. Example: "Tap
                        // // to block" splits into "Tap " of length 4, so the icon spans 4 to 6.
                        int start = splitDescriptions[0].length();
                        spannable.setSpan(imageSpan, start, start + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (markPaid) {
                            ImageSpan imageSpanPaid = new ImageSpan(context, R.drawable.ic_menu_mtrl, ImageSpan.ALIGN_BOTTOM);
                            // With both icons, the second marker starts after the first piece, the
                            // 2-character first marker and the second piece. Example: pieces of
                            // lengths 4 and 10 put it at 4 + 2 + 10 = 16.
                            int startPaid = splitDescriptions[0].length() + 2 + splitDescriptions[1].length();
                            spannable.setSpan(imageSpanPaid, startPaid, startPaid + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else if (markPaid) {
                        // Without markVpn, the first marker gets the paid-feature icon instead.
                        ImageSpan imageSpan = new ImageSpan(context, R.drawable.ic_menu_mtrl, ImageSpan.ALIGN_BOTTOM);
                        int start = splitDescriptions[0].length();
                        spannable.setSpan(imageSpan, start, start + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    guideTipDescriptionText.setText(spannable);
                } else {
                    // An empty text returns false and leaves the card as it was.
                    forceShow = false;
                }
            } catch (Exception e) {
                // the tip is still shown with its previous text
            }
        }

        // The card is only ever shown here; its close button and opt-outs hide it elsewhere.
        if (forceShow) { guideTipLayout.setVisibility(View.VISIBLE); }

        return forceShow;
    }

    /**
     * Acts only at status 1 on Marshmallow or later while battery optimization still applies. If
     * show_ignore_battery_optimization_dialog is true, DialogUtils.createIgnoreBatteryDialog runs
     * unless one is showing, the flag is cleared even if none was created, and true is returned.
     * Otherwise the tip card follows the same show and opt-out rules as the always-on card.
     */
    public final boolean maybeShowBatteryTip(int vpnStatus) {
        if (vpnStatus != 1 || !NetworkUtils.isMarshmallowOrLater() ||
                NetworkUtils.isIgnoringBatteryOptimizations(context)) { return false; }

        String showIgnoreBatteryOptimizationDialog = preferences.getPreference("show_ignore_battery_optimization_dialog");
        boolean show = !TextUtils.isEmpty(showIgnoreBatteryOptimizationDialog) && Boolean.parseBoolean(showIgnoreBatteryOptimizationDialog);
        if (show) {
            if (batteryOptimizationDialog == null || !batteryOptimizationDialog.isShowing()) {
                batteryOptimizationDialog = DialogUtils.createIgnoreBatteryDialog(context);
            }
            preferences.putPreference("show_ignore_battery_optimization_dialog", Boolean.toString(false));
            return true;
        }

        String showIgnoreBatteryTip = preferences.getPreference("show_ignore_battery_optimization_tip");
        show = !TextUtils.isEmpty(showIgnoreBatteryTip) && Boolean.parseBoolean(showIgnoreBatteryTip);
        if (!show) { return false; }

        String notShowIgnoreBatteryTip = preferences.getPreference("not_show_ignore_battery_optimization_tip");
        show = TextUtils.isEmpty(notShowIgnoreBatteryTip) || !Boolean.parseBoolean(notShowIgnoreBatteryTip);
        if (!show) { return false; }

        if (ignoreBatteryTipLayout != null) {
            ignoreBatteryTipCheckBox.setChecked(false);
            ignoreBatteryTipLayout.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Status 2 flips the switch on, marks the VPN as turning on and starts the connect path with a
     * 250 ms delay. If always-on VPN is supported and enabled, the switch is left alone and the
     * settings dialog opens instead. In every other case the switch flips off, controls lock, and
     * a stop request goes out 250 ms later; the vpn_status observer case unlocks them when the
     * stored status changes.
     */
    public final void toggleVpn() {
        if (preferences.getVpnStatus() == 2) {
            masterSwitch.toggle();
            isVpnTurningOn = true;
            reconnectVpn(true);
        } else if (NetworkUtils.isAlwaysOnSupported() && NetworkUtils.isAlwaysOnVpnEnabled(context)) {
            showVpnSettingsDialog(false);
        } else {
            masterSwitch.toggle();
            setControlsEnabled(false, false, false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    XVpnService.sendStopVpn(context, "", false);
                }
            }, 250L);
        }
    }

    /**
     * Packs the flags into a Bundle and restarts the list loader, replacing any load still
     * running. The progress dialog also shows while the reload flag is set, because that load
     * rescans installed apps first.
     */
    public final void updateAppList(boolean isOnCreate, boolean isSilentUpdate, boolean needToNotifyAll, boolean showProgressDlg, LogRecord profileNeedApply) {
        Log.d(TAG, "MainActivity:updateAppList:" + isOnCreate + ", " + isSilentUpdate + ", " + needToNotifyAll);

        Bundle args = new Bundle();
        args.putBoolean("is_on_create", isOnCreate);
        args.putBoolean("is_silent_update", isSilentUpdate);
        args.putBoolean("need_to_notify_all", needToNotifyAll);
        args.putBoolean("is_show_progress_dialog", showProgressDlg || preferences.isReloadAppList());
        args.putParcelable("profile_need_apply", profileNeedApply);
        getLoaderManager().restartLoader(APP_LIST_LOADER_ID, args, appListLoaderCallbacks);
    }

    /**
     * Disables the menu entry of the current choice so only the other options can be tapped; for
     * example, sort_by_column "uid" disables sort-by-uid and enables sort-by-name. An unset sort
     * column counts as name. The header text always updates, while menu items are skipped until
     * the popup has been inflated.
     */
    public final void updateMenuItems() {
        String sortColumn = preferences.getPreference("sort_by_column");
        if (TextUtils.isEmpty(sortColumn)) { sortColumn = "name"; }

        if (sortByUidItem != null) { sortByUidItem.setEnabled(false); }
        if (sortByNameItem != null) { sortByNameItem.setEnabled(false); }
        if ("uid".equals(sortColumn)) {
            if (sortByNameItem != null) { sortByNameItem.setEnabled(true); }
        } else if ("name".equals(sortColumn)) {
            if (sortByUidItem != null) { sortByUidItem.setEnabled(true); }
        }

        // The on-top item is titled with the opposite order: at 0 it offers unblocked apps on top,
        // at 1 blocked apps on top.
        int showOnTop = preferences.getShowOnTop();
        if (showOnTop == 0) {
            if (showOnTopItem != null) {
                showOnTopItem.setTitle(context.getResources().getString(R.string.show_unblocked_apps_on_top));
            }
        } else if (showOnTop == 1) {
            if (showOnTopItem != null) {
                showOnTopItem.setTitle(context.getResources().getString(R.string.show_blocked_apps_on_top));
            }
        }

        showOption = preferences.getSelectedShowOption();
        if (showAllAppsItem != null) { showAllAppsItem.setEnabled(true); }
        if (showRecentAppsItem != null) { showRecentAppsItem.setEnabled(true); }
        if (showSystemAppsItem != null) { showSystemAppsItem.setEnabled(true); }
        if (showLaunchableAppsItem != null) { showLaunchableAppsItem.setEnabled(true); }

        int option = showOption;
        if (option == 0) {
            appListHeaderText.setText(R.string.all_apps);
            if (showAllAppsItem != null) { showAllAppsItem.setEnabled(false); }
        } else if (option == 1) {
            appListHeaderText.setText(R.string.recent_apps);
            if (showRecentAppsItem != null) { showRecentAppsItem.setEnabled(false); }
        } else if (option == 3) {
            appListHeaderText.setText(R.string.system_apps);
            if (showSystemAppsItem != null) { showSystemAppsItem.setEnabled(false); }
        } else if (option == 4) {
            appListHeaderText.setText(R.string.launchable_apps);
            if (showLaunchableAppsItem != null) { showLaunchableAppsItem.setEnabled(false); }
        }

        // The create-group entry shows only while groups are shown. It is bound with the other
        // popup items, so inside this check it is never null.
        if (showAppGroupsItem != null) {
            if (preferences.isShowAppGroups()) {
                showAppGroupsItem.setTitle(R.string.hide_app_groups);
                createNewGroupItem.setVisible(true);
            } else {
                showAppGroupsItem.setTitle(R.string.show_app_groups);
                createNewGroupItem.setVisible(false);
            }
        }
    }

    /**
     * Unlocks controls and clears the turning-on flag. If the status is already 2 the switch is
     * redrawn here; otherwise 2 is written, and redrawing is left to the vpn_status case in
     * preferenceObserver.
     */
    public final void setVpnOff() {
        setControlsEnabled(true, false, false);
        isVpnTurningOn = false;
        int vpnStatus = preferences.getVpnStatus();
        if (vpnStatus == 2) {
            updateSwitch(vpnStatus);
        } else {
            preferences.setVpnStatus(2);
        }
    }

    /**
     * Handles what=1 messages from AppListLoader. While searching, the delivered rows are ignored
     * and the current query is searched again. Otherwise ReloadTask takes the rows on a first load
     * with items and ReloadAndSelectTask in every other case, each posted 150 ms after the spinner
     * stops. Returns false for every message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            Log.d(TAG, "MainActivity:handleMessage: update list");
            getLoaderManager().destroyLoader(APP_LIST_LOADER_ID);

            Bundle args = msg.getData();

            ArrayList<ListItem> itemList = args.getParcelableArrayList("item_list");
            boolean isOnCreate = args.getBoolean("is_on_create");
            boolean isSilentUpdate = args.getBoolean("is_silent_update");
            boolean needToNotifyAll = args.getBoolean("need_to_notify_all");
            boolean showProgressDlg = args.getBoolean("is_show_progress_dialog");
            LogRecord profileNeedApply = args.getParcelable("profile_need_apply");
            args.clear();

            Log.d(TAG, "MainActivity:" + "onProgressUpdate: list=" + (itemList == null ? "null" : itemList.size()));
            // A missing adapter is created before any posted task uses it.
            if (appsListView.getAdapter() == null) {
                appListAdapter = new AppListAdapter();
                appsListView.setAdapter(appListAdapter);
            }

            if (isSearching) {
                searchAppList(searchView.getQuery().toString(), false);
                onPostUpdate(showProgressDlg);
            } else {
                if (isOnCreate && itemList != null && itemList.size() > 0) {
                    Log.d(TAG, "MainActivity:onProgressUpdate: update using recursion");
                    progressDialog.dismissDialog();
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.postDelayed(new ReloadTask(this, itemList, isSilentUpdate, showProgressDlg), 150L);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.postDelayed(new ReloadAndSelectTask(this, itemList, isSilentUpdate, needToNotifyAll, showProgressDlg), 150L);
                }

                appsListViewLayout.setVisibility(View.VISIBLE);
                noItemsLayout.setVisibility(View.GONE);
                // Only the recent-apps view shows a no-items message when nothing came back; the
                // other views show an empty list.
                if ((itemList == null || itemList.size() < 1) && preferences.getSelectedShowOption() == 1) {
                    Log.d(TAG, "MainActivity:onProgressUpdate: no recent apps");
                    appsListViewLayout.setVisibility(View.GONE);
                    noItemsLayout.setVisibility(View.VISIBLE);
                    noItemText.setText(context.getResources().getString(R.string.no_recent_apps));
                }
            }

            //reload vpn if needed
            if (profileNeedApply != null) {
                // When the load carried a profile, status 1 or 4 reconnects the VPN. This runs
                // whether or not the loader's applyProfile call returned true.
                int vpnStatus = preferences.getVpnStatus();
                if (vpnStatus == 1 || vpnStatus == 4) {
                    Log.d(TAG, "MainActivity:onProgressUpdate: reconnecting vpn");
                    reconnectVpn(false);
                }
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_PERMISSION_CODE) {
            // RESULT_OK starts the VPN after 0 or 250 ms, following the switch_delay extra. If
            // requestStartVpn returns false, a toast shows, the switch turns off and the ongoing
            // notification is replaced with the verbose one. Any other result turns the switch
            // off; a cancel on Nougat or later without always-on support shows the longer message
            // about always-on.
            if (resultCode == Activity.RESULT_OK) {
                boolean isDelay = data != null && data.getBooleanExtra("switch_delay", false);
                Log.d(TAG, "MainActivity:onActivityResult: sendStartVpn: delay=" + isDelay);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d(TAG, "MainActivity:onActivityResult: sendStartVpn");
                            isVpnTurningOn = false;
                            if (!XVpnService.requestStartVpn(context, true, preferences.isReloadAppList(), false, false)) {
                                Log.d(TAG, "MainActivity:onActivityResult: sendStartVpn failed");
                                Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn), Toast.LENGTH_SHORT).show();
                                setVpnOff();
                                notificationHelper.cancelOngoingNotification();
                                notificationHelper.showOngoingNotificationVerbose(getApplicationContext(), appDatabase, preferences, null, -1L);
                            }
                        } catch (Exception e) {
                            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), "MainActivity:", "onActivityResult: sendStartVpn: ", e, TAG);
                        }
                    }
                }, isDelay ? 250L : 0L);
            } else {
                (resultCode == Activity.RESULT_CANCELED && NetworkUtils.isNougatOrLater() && !NetworkUtils.isAlwaysOnSupported()
                        ? Toast.makeText(context, R.string.can_not_prepare_vpn_ask_to_check_always_on, Toast.LENGTH_LONG)
                        : Toast.makeText(context, R.string.can_not_prepare_vpn, Toast.LENGTH_SHORT)).show();
                setVpnOff();
            }
        } else if (requestCode == REQUEST_SETTINGS_CODE && data != null) {
            boolean dataChanged = data.getBooleanExtra("data_changed", false);
            Log.i(TAG, "MainActivity:onActivityResult: settings changed=" + dataChanged);
            try {
                Parcelable resultData = data.getParcelableExtra("result_data");
                if (resultData instanceof LogRecord) {
                    updateAppList(false, false, false, true, null);
                } else if (resultData instanceof AppGroup) {
                    refreshAppList(false, false, false);
                }
            } catch (BadParcelableException e) {
                Log.e(TAG, "MainActivity:onActivityResult: failed to get result data: " + e);
                if (dataChanged) {
                    updateAppList(false, false, false, true, null);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "MainActivity:onBackPressed");
        // Back first leaves group select mode, then closes the search, and only after that leaves
        // the screen.
        if (clearGroupSelection()) {
            return;
        }
        if (!searchView.isIconified()) {
            // the first call clears the query, the second one closes the search view
            searchView.setIconified(true);
            // Called twice: the first call clears the query, the second closes the search view.
            searchView.setIconified(true);
        } else {
            backPressedDispatcher.onBackPressed();
            // After the back dispatch, versions above R also finish the activity explicitly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "MainActivity:onCreate");
        // The preference store is made first because the theme depends on light mode, and setTheme
        // has to run before setContentView inflates the layout.
        setTheme((preferences = new PreferenceStore(this)).isLightMode() ? R.style.AppThemeLight : R.style.AppThemeDark);
        setContentView(R.layout.activity_main);
        context = this;
        progressDialog = new ProgressHelper(this);
        handler = new Handler(this);
        appDatabase = new AppDao(context);
        groupRepository = new GroupStore(context);
        notificationHelper = new NotificationHelper(context);
        profileManager = new ProfileDialog(context);
        blockScheduler = new AlarmScheduler(context);
        // groupMenuController needs the DAO and group store created on the two lines above.
        groupMenuController = new AppGroupManager(context, appDatabase, groupRepository);

        // donate tip
        String showDonateTipValue = preferences.getPreference("show_donate_tip");
        boolean showDonateTip;
        // An unset show_donate_tip counts as showing the card; only an explicit false enters the
        // hidden-period check below.
        if (!TextUtils.isEmpty(showDonateTipValue) && !Boolean.parseBoolean(showDonateTipValue)) {
            int openAppCount = preferences.getInt("open_app_count");
            if (openAppCount < 0) { openAppCount = 0; }
            long lastTime = preferences.getLong("tip_change_last_time");
            // A missing or non-positive timestamp is set to now, so the period starts on this
            // launch.
            if (lastTime <= 0L) {
                lastTime = System.currentTimeMillis();
                preferences.setTipChangeLastTime(lastTime);
            }
            long currentTimeMillis = System.currentTimeMillis();
            String purchasedDonate = preferences.getPreference("purchased_donate");
            // The hidden period lasts a month after a donation; otherwise it lasts a week and at
            // most 10 counted opens. For example, after hiding, opens raise the count from 1 to
            // 11. The next open finds 11 > 10, resets the counters, and the card stays hidden for
            // that launch and returns on the next.
            boolean inPeriod = !TextUtils.isEmpty(purchasedDonate) && Boolean.parseBoolean(purchasedDonate)
                    ? currentTimeMillis - lastTime <= TIME_ONE_MONTH
                    : openAppCount <= DONATE_TIP_DISPLAY_MAX_TIMES && currentTimeMillis - lastTime <= TIME_ONE_WEEK;
            if (!inPeriod) {
                preferences.setOpenAppCount(0);
                preferences.setTipChangeLastTime(currentTimeMillis);
                preferences.setShowDonateTip(true);
            } else {
                openAppCount++;
                preferences.setOpenAppCount(openAppCount);
            }
            showDonateTip = false;
        } else {
            showDonateTip = true;
        }

        // ads tip
        String showAdsTipValue = preferences.getPreference("show_ads_tip");
        boolean showAdsTip;
        // The ads card follows the same hidden-period rules as the donate card, with its own
        // counters, and clicked_ads_tip picks the month-long period.
        if (!TextUtils.isEmpty(showAdsTipValue) && !Boolean.parseBoolean(showAdsTipValue)) {
            int openAppCount = preferences.getInt("open_app_count_for_ads");
            if (openAppCount < 0) { openAppCount = 0; }
            long lastTime = preferences.getLong("tip_change_last_time_for_ads");
            if (lastTime <= 0L) {
                lastTime = System.currentTimeMillis();
                preferences.setTipChangeLastTimeForAds(lastTime);
            }
            long currentTimeMillis = System.currentTimeMillis();
            String clickedAdsTip = preferences.getPreference("clicked_ads_tip");
            boolean inPeriod = !TextUtils.isEmpty(clickedAdsTip) && Boolean.parseBoolean(clickedAdsTip)
                    ? currentTimeMillis - lastTime <= TIME_ONE_MONTH
                    : openAppCount <= DONATE_TIP_DISPLAY_MAX_TIMES && currentTimeMillis - lastTime <= TIME_ONE_WEEK;
            if (!inPeriod) {
                preferences.setOpenAppCountForAds(0);
                preferences.setTipChangeLastTimeForAds(currentTimeMillis);
                // When the period ends, the card returns only if at least one of these three
                // packages is not installed. The secure note package is not part of this check,
                // though it is checked when the card text is built.
                if (!NetworkUtils.isInstalledApp(context, OTHER_APP_LOCKER) || !NetworkUtils.isInstalledApp(context, OTHER_FILE_LOCKER)
                        || !NetworkUtils.isInstalledApp(context, OTHER_TEXT_EDITOR)) {
                    showAdsTip = true;
                    preferences.setShowAdsTip(true);
                } else {
                    showAdsTip = false;
                }
            } else {
                openAppCount++;
                preferences.setOpenAppCountForAds(openAppCount);
                showAdsTip = false;
            }
        } else {
            showAdsTip = true;
        }

        // A changed default locale sets the reload flag, so the first list load rescans installed
        // apps and shows the progress dialog.
        if (!Locale.getDefault().toString().equals(preferences.getPreference("default_locale"))) {
            Log.d(TAG, "MainActivity:onCreate: locale changed");
            preferences.putPreference("default_locale", Locale.getDefault().toString());
            preferences.setReloadAppList(true);
        }

        appsListView = findViewById(R.id.apps_list_view);
        // Runs before the other views are bound; it only needs appsListView and the context.
        setupAppList();
        appListHeaderText = findViewById(R.id.apps_list_header_tv);
        appBarLayout = findViewById(R.id.app_bar_layout);
        appsListViewLayout = findViewById(R.id.apps_list_view_layout);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_progress_color);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_progress_bg_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAppList(false, false, false);
            }
        });
        appsListViewOverlay = findViewById(R.id.apps_list_view_overlay);
        // The overlay starts hidden and appears only when setControlsEnabled locks the screen.
        appsListViewOverlay.setVisibility(View.GONE);
        // swallows clicks on the list while the controls are disabled
        appsListViewOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        noItemText = findViewById(R.id.no_item_tv);
        noItemsLayout = findViewById(R.id.no_items_layout);
        findViewById(R.id.show_all_apps_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "MainActivity:NoItem.AllAppsButton");
                selectShowOption(R.id.menu_show_all_apps);
            }
        });
        findViewById(R.id.net_blocker_icon_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the guide entry is handled in this listener: it forces the guide card to
                // show even after it was closed.
                Integer[] menuItemResources = {R.string.app_info, R.string.guide};
                MenuItemAdapter menuAdapter = new MenuItemAdapter(context, android.R.layout.simple_list_item_1, menuItemResources, context);
                int menuWidth = DialogUtils.measureContentWidth(context, menuAdapter);
                DialogUtils.showAppMenu(context, menuAdapter, menuWidth, view, context.getPackageName(), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        if (id == R.string.guide) {
                            showGuideTip(Boolean.TRUE, false);
                        }
                    }
                });
            }
        });
        vpnSwitchLayout = findViewById(R.id.vpn_switch_layout);
        masterSwitch = findViewById(R.id.master_switch);
        // Direct taps on the switch are turned off; vpnSwitchLayout takes them and calls
        // toggleVpn, which decides whether the switch flips.
        masterSwitch.setClickable(false);
        masterSwitch.setBackground(null);
        vpnSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVpn();
            }
        });
        searchViewLayout = findViewById(R.id.search_view_layout);
        recentAppsTextLayout = findViewById(R.id.recent_apps_text_layout);
        // Runs after these views are bound, because restoring a saved query shows and hides them.
        setupSearchView(savedInstanceState);

        bottomBarMainMenuLayout = findViewById(R.id.bottom_bar_main_menu_layout);
        bottomBarGroupMenuLayout = findViewById(R.id.bottom_bar_group_menu_layout);
        selectedItemsCountText = findViewById(R.id.selected_items_count_tv);
        groupMenuCloseButton = findViewById(R.id.group_menu_close_btn);
        groupMenuCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearGroupSelection();
            }
        });
        groupMenuMoreLayout = findViewById(R.id.group_menu_more_layout);
        groupMenuMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Group actions need a group in select mode and at least one checked app; with
                // none checked, a toast explains.
                AppGroup selectedGroup;
                int selectedCount;
                if (appListAdapter != null) {
                    selectedGroup = appListAdapter.selectedGroup;
                    selectedCount = appListAdapter.selectedCount;
                } else {
                    selectedGroup = null;
                    selectedCount = 0;
                }
                if (selectedGroup == null) {
                    return;
                }
                if (selectedCount < 1) {
                    Toast.makeText(context, R.string.no_items_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                groupMenuController.showGroupMenu(groupMenuMoreLayout, null, selectedGroup, preferences, new AppGroupManager.GroupActionListener() {
                    @Override
                    public void onGroupChanged(AppGroup group) {
                        refreshAppList(false, false, false);
                    }

                    @Override
                    public void onDismiss() {
                        // Opens settings with the SKU at index 9 of featureSkus and the
                        // create-group feature name.
                        openSettings((String) ((ArrayList) DonationBilling.featureSkus).get(9),
                                context.getString(R.string.create_app_group));
                    }

                    @Override
                    public void onGroupNameEntered(String message) {}

                    @Override
                    public void onSelectMore() {}
                });
            }
        });
        menuSearchLayout = findViewById(R.id.menu_search_layout);
        menuSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchView.getQuery().toString();
                // Opening search from the normal view passes invisible true, so the list hides
                // until results come in; tapping while already searching passes false.
                boolean invisible = !isSearching;
                Log.d(TAG, "MainActivity:onClick: search menu:" + query + ",invisible=" + invisible);
                isSearching = true;
                appBarLayout.setVisibility(View.GONE);
                searchViewLayout.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
                searchView.setEnabled(true);
                searchAppList(query, invisible);
            }
        });
        menuOptionLayout = findViewById(R.id.menu_option_layout);
        menuOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is inflated again on each tap, so the menu item fields are rebound
                // before updateMenuItems reads them.
                final PopupMenu popupMenu = new PopupMenu(context, menuOptionLayout);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                Menu menu = popupMenu.getMenu();
                menuInflater.inflate(R.menu.main_menu, menu);
                sortByUidItem = menu.findItem(R.id.menu_sort_by_uid);
                sortByNameItem = menu.findItem(R.id.menu_sort_by_name);
                showAllAppsItem = menu.findItem(R.id.menu_show_all_apps);
                showRecentAppsItem = menu.findItem(R.id.menu_show_recent_apps);
                showSystemAppsItem = menu.findItem(R.id.menu_show_only_system_apps);
                showLaunchableAppsItem = menu.findItem(R.id.menu_show_only_launchable_apps);
                showOnTopItem = menu.findItem(R.id.menu_show_on_top);
                showAppGroupsItem = menu.findItem(R.id.menu_show_app_groups);
                createNewGroupItem = menu.findItem(R.id.menu_create_new_group);
                updateMenuItems();
                // During search the sort, show and on-top entries are hidden.
                if (isSearching) {
                    sortByUidItem.setVisible(false);
                    sortByNameItem.setVisible(false);
                    showAllAppsItem.setVisible(false);
                    showRecentAppsItem.setVisible(false);
                    showSystemAppsItem.setVisible(false);
                    showLaunchableAppsItem.setVisible(false);
                    showOnTopItem.setVisible(false);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        // The popup is dismissed first, and the chosen action runs later from a
                        // handler post.
                        popupMenu.dismiss();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                selectMenuItem(menuItem);
                            }
                        });
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        guideTipDescriptionText = findViewById(R.id.guide_tip_card_description_tv);
        guideTipLayout = findViewById(R.id.guide_tip_card_layout);
        findViewById(R.id.guide_tip_card_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferences.setShowGuideTip(false);
                guideTipLayout.setVisibility(View.GONE);
            }
        });
        guideTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettings(null, null);
            }
        });
        // The ads card is considered only when the guide card did not show.
        boolean guideTipShown = showGuideTip(null, false);

        final View adsTipLayout = findViewById(R.id.ads_tip_card_layout);
        TextView adsTipText = findViewById(R.id.ads_tip_card_text);
        if (showAdsTip && !guideTipShown) {
            StringBuilder adsDescription = new StringBuilder(context.getResources().getString(R.string.ads_description_title));
            if (!NetworkUtils.isInstalledApp(context, OTHER_SECURE_NOTE)) {
                // Each missing package adds a bullet line below the title.
                adsDescription.append("\n\u2022 ");
                adsDescription.append(context.getResources().getString(R.string.ads_description_secure_note));
            }
            if (!NetworkUtils.isInstalledApp(context, OTHER_APP_LOCKER)) {
                adsDescription.append("\n\u2022 ");
                adsDescription.append(context.getResources().getString(R.string.ads_description_app_locker));
            }
            if (!NetworkUtils.isInstalledApp(context, OTHER_FILE_LOCKER)) {
                adsDescription.append("\n\u2022 ");
                adsDescription.append(context.getResources().getString(R.string.ads_description_file_locker));
            }
            if (!NetworkUtils.isInstalledApp(context, OTHER_TEXT_EDITOR)) {
                adsDescription.append("\n\u2022 ");
                adsDescription.append(context.getResources().getString(R.string.ads_description_text_editor));
            }
            adsTipText.setText(adsDescription.toString());
            adsTipLayout.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.ads_tip_card_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferences.setShowAdsTip(false);
                preferences.setOpenAppCountForAds(0);
                preferences.setTipChangeLastTimeForAds(System.currentTimeMillis());
                adsTipLayout.setVisibility(View.GONE);
            }
        });
        // Tapping the card, unlike closing it, also stores clicked_ads_tip, which sets the next
        // hidden period to a month, and then opens the store through NetworkUtils.openAppStore.
        adsTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferences.setShowAdsTip(false);
                preferences.setOpenAppCountForAds(0);
                preferences.setTipChangeLastTimeForAds(System.currentTimeMillis());
                preferences.putPreference("clicked_ads_tip", Boolean.toString(true));
                adsTipLayout.setVisibility(View.GONE);
                NetworkUtils.openAppStore(context);
            }
        });

        alwaysOnTipLayout = findViewById(R.id.always_on_tip_card_layout);
        alwaysOnTipCheckBox = findViewById(R.id.always_on_tip_card_not_show_check);
        findViewById(R.id.always_on_tip_card_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alwaysOnTipLayout.setVisibility(View.GONE);
                preferences.setShowAlwaysOnTip(false);
                // The opt-out box is saved as not_show_always_on_tip whether the card is closed or
                // tapped.
                preferences.putPreference("not_show_always_on_tip", Boolean.toString(alwaysOnTipCheckBox.isChecked()));
            }
        });
        alwaysOnTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping opens the always-on settings dialog only when always-on is supported and
                // not yet enabled; the card is hidden either way.
                if (NetworkUtils.isAlwaysOnSupported() && !NetworkUtils.isAlwaysOnVpnEnabled(context)) {
                    showVpnSettingsDialog(true);
                }
                alwaysOnTipLayout.setVisibility(View.GONE);
                preferences.setShowAlwaysOnTip(false);
                preferences.putPreference("not_show_always_on_tip", Boolean.toString(alwaysOnTipCheckBox.isChecked()));
            }
        });

        ignoreBatteryTipLayout = findViewById(R.id.battery_optimization_tip_card_layout);
        ignoreBatteryTipCheckBox = findViewById(R.id.battery_optimization_tip_card_not_show_check);
        findViewById(R.id.battery_optimization_tip_card_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ignoreBatteryTipLayout.setVisibility(View.GONE);
                preferences.setShowIgnoreBatteryOptimizationTip(false);
                preferences.putPreference("not_show_ignore_battery_optimization_tip", Boolean.toString(ignoreBatteryTipCheckBox.isChecked()));
            }
        });
        ignoreBatteryTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isMarshmallowOrLater() && !NetworkUtils.isIgnoringBatteryOptimizations(context)) {
                    if (batteryOptimizationDialog == null || !batteryOptimizationDialog.isShowing()) {
                        // A new battery dialog is created and moved to the bottom only when none
                        // is showing.
                        DialogUtils.setDialogOnBottom(batteryOptimizationDialog = DialogUtils.createIgnoreBatteryDialog(MainActivity.this));
                    }
                }
                ignoreBatteryTipLayout.setVisibility(View.GONE);
                preferences.setShowIgnoreBatteryOptimizationTip(false);
                preferences.putPreference("not_show_ignore_battery_optimization_tip", Boolean.toString(ignoreBatteryTipCheckBox.isChecked()));
            }
        });

        TextView donateDescriptionText = findViewById(R.id.donate_tip_card_description_tv);
        if (donateDescriptionText != null) {
            // the "%s" placeholder in the text is replaced by the donate icon
            String[] splitDescriptions = context.getResources().getString(R.string.donate_description).split("%s");
            // The span starts at the length of the text before "%s" and covers its two characters.
            // Example: "Tap %s to donate" gives "Tap " of length 4, so the icon spans 4 to 6.
            SpannableStringBuilder spannable = new SpannableStringBuilder(context.getResources().getString(R.string.donate_description));
            spannable.setSpan(new ImageSpan(context, R.drawable.ic_donate, ImageSpan.ALIGN_BOTTOM),
                    splitDescriptions[0].length(), splitDescriptions[0].length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            donateDescriptionText.setText(spannable);
        }
        donateTipLayout = findViewById(R.id.donate_tip_card_layout);
        // The card is only shown here; it starts hidden otherwise and hideDonateTip hides it.
        if (showDonateTip) {
            donateTipLayout.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.donate_tip_card_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDonateTip(MainActivity.this);
            }
        });
        donateTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, BillingActivity.class));
            }
        });
        menuDonateLayout = findViewById(R.id.menu_donate_layout);
        menuDonateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The top bar entry also hides the card and restarts its hidden period before
                // opening the billing screen.
                hideDonateTip(MainActivity.this);
                startActivity(new Intent(context, BillingActivity.class));
            }
        });

        updateMenuItems();
        // -1 makes updateSwitch read the stored status, and the first load that follows passes
        // isOnCreate true.
        updateSwitch(-1);
        refreshAppList(true, false, false);

        // Observers and the receiver are registered last, after every view they update is bound;
        // onDestroy removes each one.
        context.getContentResolver().registerContentObserver(ProviderUris.preferenceUri, true, preferenceObserver);
        context.getContentResolver().registerContentObserver(ProviderUris.appsUri, true, appsObserver);
        context.getContentResolver().registerContentObserver(ProviderUris.appGroupsUri, true, groupsObserver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }

    /**
     * Runs the chosen popup action. Actions that break fall through to a full reload with
     * isOnCreate true, while those that return refresh on their own or need no reload.
     */
    private void selectMenuItem(MenuItem menuItem) {
        Log.d(TAG, "MainActivity:selectMenuItem: " + menuItem.getItemId());
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            return;
        }
        if (itemId == R.id.menu_profiles) {
            // Profiles open in their own dialog, which reports through a PurchaseResultCallback.
            profileManager.show(context, false, appDatabase, preferences, new PurchaseResultCallback(this, false));
            return;
        }

        switch (itemId) {
            case R.id.menu_create_new_group:
                groupMenuController.showCreateGroupDialog(true, preferences, new MainActivityPurchaseCallback(this));
                return;

            case R.id.menu_deselect_all:
                swipeRefreshLayout.setRefreshing(true);
                // setUseVpnForAll returns the number of changed rows. With none, nothing is reloaded
                // and the spinner stops again. Otherwise a silent refresh notifies all rows, and a
                // VPN at status 1 is reconnected.
                if (appDatabase.setUseVpnForAll(false, false) > 0) {
                    notificationHelper.onRulesChanged();
                    refreshAppList(false, true, true);
                    if (preferences.getVpnStatus() == 1) {
                        reconnectVpn(false);
                    }
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                return;

            case R.id.menu_select_all:
                swipeRefreshLayout.setRefreshing(true);
                // Same as deselect-all but with true as the second argument; with no changed rows,
                // the spinner stops and nothing reloads.
                if (appDatabase.setUseVpnForAll(false, true) > 0) {
                    notificationHelper.onRulesChanged();
                    refreshAppList(false, true, true);
                    if (preferences.getVpnStatus() == 1) {
                        reconnectVpn(false);
                    }
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                return;

            case R.id.menu_settings:
                openSettings(null, null);
                return;

            case R.id.menu_show_all_apps:
            case R.id.menu_show_only_launchable_apps:
            case R.id.menu_show_only_system_apps:
            case R.id.menu_show_recent_apps:
                selectShowOption(menuItem.getItemId());
                return;

            case R.id.menu_show_app_groups: {
                boolean showGroups = preferences.isShowAppGroups();
                // The stored flag is flipped first, so updateMenuItems and the reload below see
                // the new value.
                preferences.putPreference("show_app_groups", Boolean.toString(!showGroups));
                if (showGroups) {
                    // collapse all groups when they get hidden
                    ContentValues values = new ContentValues();
                    values.put("is_expanded", 0);
                    try {
                        groupRepository.context.getContentResolver().update(ProviderUris.appGroupsUri, values, null, null);
                    } catch (Exception e) {
                        // groups stay as they are
                    }
                }
                updateMenuItems();
                break;
            }

            case R.id.menu_show_on_top: {
                int showOnTop = preferences.getShowOnTop();
                if (showOnTop == 0) {
                    preferences.setShowOnTop(1);
                } else if (showOnTop == 1) {
                    preferences.setShowOnTop(0);
                }
                updateMenuItems();
                // The recent-apps view ignores on-top ordering, since the loader uses
                // getRecentApps there, so no reload follows.
                if (preferences.getSelectedShowOption() == 1) {
                    return;
                }
                break;
            }

            case R.id.menu_sort_by_name:
                preferences.putPreference("sort_by_column", "name");
                updateMenuItems();
                break;

            case R.id.menu_sort_by_uid:
                preferences.putPreference("sort_by_column", "uid");
                updateMenuItems();
                break;

            default:
                return;
        }
        refreshAppList(true, false, false);
    }

    /**
     * Adjusts the platform SearchView's inner frame and icon by looking up framework ids by name;
     * any failure is logged and the defaults stay. Then it restores a saved query and installs the
     * close and query listeners.
     */
    private void setupSearchView(Bundle savedInstanceState) {
        searchView = findViewById(R.id.search_view);
        try {
            LinearLayout searchPlate = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_edit_frame", null, null));
            if (searchPlate != null) {
                LinearLayout.LayoutParams plateLayoutParams = (LinearLayout.LayoutParams) searchPlate.getLayoutParams();
                plateLayoutParams.setMargins(0, 0, 0, 0);
                searchPlate.setLayoutParams(plateLayoutParams);
            }

            ImageView searchIcon = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null));
            if (searchIcon != null) {
                ViewGroup.LayoutParams searchIconLayoutParams = searchIcon.getLayoutParams();
                // The search icon is made square, with both sides set to the search bar height.
                searchIconLayoutParams.height = searchIconLayoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.search_bar_height);
                searchIcon.setLayoutParams(searchIconLayoutParams);
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), DialogUtils.logTag, "setupSearchView: ", e, TAG);
        }

        if (savedInstanceState != null) {
            try {
                String value = savedInstanceState.getString("search_view_query_text", null);
                // A saved query means search was open, so the search bar is reopened with that
                // text; an empty string, as onSaveInstanceState writes for a null query, reopens
                // it too.
                if (value != null) {
                    Log.d(TAG, "MainActivity:onCreate: set searchView:" + value + ".");

                    isSearching = true;
                    appBarLayout.setVisibility(View.GONE);
                    searchViewLayout.setVisibility(View.VISIBLE);
                    searchView.setIconified(false);
                    searchView.setQuery(value, true);
                }
            } catch (Exception e) {
                ErrorLogger.logError("MainActivity:", "onCreate: failed to restore search view: ", e, TAG);
            }
        }

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returns early when search is not active; returning false lets the SearchView
                // finish closing itself.
                if (!isSearching) { return false; }

                isSearching = false;

                appBarLayout.setVisibility(View.VISIBLE);

                if (layoutManager != null) { layoutManager.setSmoothScrollbarEnabled(false); }

                searchViewLayout.setVisibility(View.GONE);
                searchView.setEnabled(false);

                Log.d(TAG, "MainActivity:SearchView.onClose");
                // The pending search is dropped and the full list reloads as on first load.
                getLoaderManager().destroyLoader(SEARCH_LOADER_ID);
                refreshAppList(true, false, false);
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting searches with the list visible and clears focus from the field.
                searchAppList(s, false);
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Emptying the text passes invisible true, so the list hides while recent apps
                // load.
                searchAppList(s, TextUtils.isEmpty(s));
                return false;
            }
        });
    }

    /**
     * Tears down roughly in reverse of onCreate: loaders, pending what=1 messages, observers and
     * receiver, dialogs, then the adapter. cleared is set before the adapter is dropped, so
     * updateList and updateListIncremental calls posted earlier return at once.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "MainActivity:onDestroy");
        getLoaderManager().destroyLoader(APP_LIST_LOADER_ID);
        getLoaderManager().destroyLoader(SEARCH_LOADER_ID);
        if (handler != null) {
            try {
                handler.removeMessages(1);
            } catch (Exception e) {
                // nothing left to remove
            }
        }
        if (preferenceObserver != null) {
            getContentResolver().unregisterContentObserver(preferenceObserver);
            // Each observer and the receiver is set to null after removal, so a later call skips
            // it.
            preferenceObserver = null;
        }
        if (appsObserver != null) {
            context.getContentResolver().unregisterContentObserver(appsObserver);
            appsObserver = null;
        }
        if (groupsObserver != null) {
            context.getContentResolver().unregisterContentObserver(groupsObserver);
            groupsObserver = null;
        }
        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        if (progressDialog != null) {
            progressDialog.dismissDialog();
        }
        if (vpnPermissionDialog != null && vpnPermissionDialog.isShowing()) {
            vpnPermissionDialog.dismiss();
        }
        if (vpnSettingsDialog != null && vpnSettingsDialog.isShowing()) {
            vpnSettingsDialog.dismiss();
        }
        if (batteryOptimizationDialog != null && batteryOptimizationDialog.isShowing()) {
            batteryOptimizationDialog.dismiss();
        }
        if (profileManager != null) {
            profileManager.dismiss();
        }
        if (groupMenuController != null) {
            groupMenuController.dismissDialog();
        }
        if (appListAdapter != null) {
            appListAdapter.cleared = true;
            try {
                if (appListAdapter.items != null) {
                    appListAdapter.items.clear();
                    appListAdapter.items = null;
                }
            } catch (Exception e) {
                // adapter is dropped anyway
            }
            try {
                if (appListAdapter.popupAdapter != null) {
                    appListAdapter.popupAdapter.clear();
                    appListAdapter.popupAdapter = null;
                }
            } catch (Exception e) {
                // adapter is dropped anyway
            }
            appListAdapter = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "MainActivity:onNewIntent");
        // Storing the new intent lets onResume read its action.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "MainActivity:onPause");
        stopBillingHelper();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "MainActivity:onRestoreInstanceState: " + savedInstanceState.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "MainActivity:onResume: turningOn=" + isVpnTurningOn);
        int vpnStatus = preferences.getVpnStatus();
        if (!isVpnTurningOn) {
            updateSwitch(vpnStatus);
        }
        // Each card is re-checked, then hidden and its flag cleared if the system setting was
        // turned on while the screen was away.
        maybeShowAlwaysOnTip(vpnStatus);
        if (alwaysOnTipLayout.getVisibility() != View.GONE && NetworkUtils.isAlwaysOnVpnEnabled(context)) {
            alwaysOnTipLayout.setVisibility(View.GONE);
            preferences.setShowAlwaysOnTip(false);
        }
        maybeShowBatteryTip(vpnStatus);
        if (ignoreBatteryTipLayout.getVisibility() != View.GONE && NetworkUtils.isIgnoringBatteryOptimizations(context)) {
            ignoreBatteryTipLayout.setVisibility(View.GONE);
            preferences.setShowIgnoreBatteryOptimizationTip(false);
        }
        maybeShowSettingsGuide(vpnStatus);

        // The launch action is used once: setIntent(null) stops it from repeating on later
        // resumes. Start toggles only when the status is not 1, and stop only when it is not 2.
        if (getIntent() != null) {
            String action = getIntent().getAction();
            setIntent(null);
            Log.d(TAG, "MainActivity:handleNewIntent: action=" + action);
            if ("action_start_vpn".equals(action)) {
                if (preferences.getVpnStatus() != 1) {
                    Log.d(TAG, "MainActivity:handleNewIntent: starting service");
                    toggleVpn();
                }
            } else if ("action_stop_vpn".equals(action) && preferences.getVpnStatus() != 2) {
                Log.d(TAG, "MainActivity:handleNewIntent: stopping service");
                toggleVpn();
            }
        }

        stopBillingHelper();
        // A new billing connection is made on every resume; failures are logged and the screen
        // works without it.
        try {
            (billingHelper = new DonationBilling(context, "MainActivity:", new LoggingProductListener(this)))
                    .startConnection(null, null, new BillingSetupListener(this), new PurchaseUpdateListener(this));
        } catch (Exception e) {
            Log.e(TAG, "MainActivity:initBillingHelper: " + e);
        }

        // When handleIfPaidFeatureDisabled returns true, reconnectVpnIfNeeded uses the status read
        // at the top of onResume.
        if (NetworkUtils.handleIfPaidFeatureDisabled(context, preferences, profileManager, groupMenuController)) {
            Log.e(TAG, "MainActivity:onResume: reconnect vpn because feature disabled");
            reconnectVpnIfNeeded(vpnStatus);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only while search is open; a null query is written as an empty string, so
        // restoring still reopens search.
        if (searchView != null && !searchView.isIconified()) {
            CharSequence query = searchView.getQuery();
            Log.d(TAG, "MainActivity:onSaveInstanceState: searchView:" + query + ".");
            outState.putString("search_view_query_text", query == null ? "" : query.toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when a selection was cleared, which lets back presses and the close button stop
     * there.
     */
    public final boolean clearGroupSelection() {
        if (appListAdapter != null && appListAdapter.selectedGroup != null) {
            AppListAdapter.setSelectedGroup(appListAdapter, null);
            return true;
        }
        return false;
    }

    /**
     * isDismiss closes the progress dialog. Controls unlock with keepRefresh true, and the spinner
     * stop is posted to the refresh layout's queue.
     */
    public final void onPostUpdate(boolean isDismiss) {
        if (isDismiss) {
            progressDialog.dismissDialog();
        }

        setControlsEnabled(true, true, false);

        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        Log.d(TAG, "MainActivity:onPostUpdate: " + isDismiss);
    }

    /**
     * -1 means read the stored status, and only status 1 restarts. If requestStartVpn returns
     * false, the switch turns off and the notification is replaced; exceptions are logged.
     */
    public final void reconnectVpnIfNeeded(int vpnStatus) {
        try {
            if ((vpnStatus == -1 ? preferences.getVpnStatus() : vpnStatus) == 1) {
                Log.d(TAG, "MainActivity:purchase updated > reconnect vpn");
                if (!XVpnService.requestStartVpn(context, false, false, true, false)) {
                    Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn), Toast.LENGTH_SHORT).show();
                    setVpnOff();
                    notificationHelper.cancelOngoingNotification();
                    notificationHelper.showOngoingNotificationVerbose(getApplicationContext(), appDatabase, preferences, null, -1L);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError("MainActivity:", "purchase updated > reconnect vpn failed: ", e, TAG);
        }
    }

    public final void setScrollEnabled(boolean enabled) {
        if (layoutManager != null) {
            layoutManager.setSmoothScrollbarEnabled(enabled);
        }
    }

    /**
     * Locks or unlocks the top bar, search, options, donate entry, group menu and list together.
     * keepRefresh true keeps swipe-to-refresh enabled even while locking. fadeAppList dims the
     * list to 0.8 when locked; otherwise alpha goes back to 1.
     */
    public final void setControlsEnabled(boolean enabled, boolean keepRefresh, boolean fadeAppList) {
        DialogUtils.setEnabledLayout(vpnSwitchLayout, enabled);
        DialogUtils.setEnabledLayout(menuDonateLayout, enabled);
        DialogUtils.setEnabledLayout(menuSearchLayout, enabled);
        DialogUtils.setEnabledLayout(menuOptionLayout, enabled);
        DialogUtils.setEnabledLayout(groupMenuMoreLayout, enabled);
        groupMenuCloseButton.setEnabled(enabled);

        if (!keepRefresh) {
            swipeRefreshLayout.setEnabled(enabled);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
        appsListViewOverlay.setVisibility(enabled ? View.GONE : View.VISIBLE);
        appsListView.setEnabled(enabled);
        if (fadeAppList) { appsListView.setAlpha(enabled ? 1f : .8f); } else { appsListView.setAlpha(1f); }
    }

    public final void openSettings(String featureSku, String featureName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, SettingsActivity.class);
        // Single-top with reorder-to-front brings an existing settings screen forward rather than
        // stacking another; the SKU and name extras may be null.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("feature_sku", featureSku);
        intent.putExtra("feature_name", featureName);
        startActivityForResult(intent, REQUEST_SETTINGS_CODE);
    }

    public final void showVpnSettingsDialog(boolean fromTip) {
        // A dialog already showing is kept; a new one is shown and then moved to the bottom.
        if (vpnSettingsDialog == null || !vpnSettingsDialog.isShowing()) {
            vpnSettingsDialog = DialogUtils.createAlwaysOnDialog(this, fromTip);
            vpnSettingsDialog.show();
            DialogUtils.setDialogOnBottom(vpnSettingsDialog);
        }
    }

    public final void stopBillingHelper() {
        try {
            // Nulling the field after endConnection keeps a second call from ending it again.
            if (billingHelper != null) {
                billingHelper.endConnection();
                billingHelper = null;
            }
        } catch (Exception e) {
            ErrorLogger.logError("MainActivity:", "stopBillingHelper: ", e, TAG);
        }
    }

    /**
     * Shortcut for updateAppList without a forced progress dialog or profile.
     */
    public final void refreshAppList(boolean isOnCreate, boolean isSilentUpdate, boolean needToNotifyAll) {
        updateAppList(isOnCreate, isSilentUpdate, needToNotifyAll, false, null);
    }

    public final void updateSwitch(int vpnStatus) {
        if (masterSwitch != null) {
            if (vpnStatus == -1) {
                vpnStatus = preferences.getVpnStatus();
            }
            // Checked for statuses 1, 3 and 4 and unchecked otherwise; for example, 4 checks the
            // switch and 2 clears it.
            masterSwitch.setChecked(vpnStatus == 1 || vpnStatus == 3 || vpnStatus == 4);
        }
    }

    /**
     * Loads search matches, or recent apps for an empty query, on a background thread and returns
     * them to onLoadFinished, which reads query and invisible from the loader to decide how to
     * show them.
     */
    public static class SearchAppsLoader extends AsyncTaskLoader {
        public String logPrefix;
        public final String query;
        public final boolean invisible;

        public SearchAppsLoader(Context context, String query, boolean invisible) {
            super(context);
            this.logPrefix = "MainActivity:" + SearchAppsLoader.class.getSimpleName() + ":";
            this.query = query;
            this.invisible = invisible;
        }

        @Override
        public void onStartLoading() {
            // The id is known only once loading starts, so it is added to the log prefix here;
            // each start adds it again.
            logPrefix = logPrefix + getId() + " [" + query + "]: ";
            Log.d(TAG, logPrefix + "onStartLoading");
            forceLoad();
        }

        @Override
        public void onStopLoading() {
            Log.d(TAG, logPrefix + "onStopLoading");
            super.onStopLoading();
        }

        @Override
        public void onReset() {
            Log.d(TAG, logPrefix + "onReset");
            // A reset cancels any background load still running before the base reset.
            cancelLoad();
            super.onReset();
        }

        @Override
        public Object loadInBackground() {
            Log.d(TAG, logPrefix + "loadInBackground");

            ArrayList<ListItem> resultList;
            Context context = getContext();
            AppDao appDatabase = new AppDao(context);
            PreferenceStore preferences = new PreferenceStore(context);

            if (!TextUtils.isEmpty(query)) {
                // Doubling single quotes keeps the query inside the SQL string literals it is
                // pasted into; for example, O'Neil becomes O''Neil.
                String escapedQuery = query.replace("'", "''");
                Uri appsUri = ProviderUris.appsUri;
                resultList = new ArrayList<>();
                String selection = "name LIKE '%" + escapedQuery + "%' OR uid LIKE '%" + escapedQuery + "%'";
                // Rows whose name or uid starts with the query sort first, because LIKE yields 1
                // or 0 and DESC puts 1 first.
                String sortOrder = "name LIKE '" + escapedQuery + "%' DESC, uid LIKE '" + escapedQuery + "%' DESC";
                boolean notFound = false;
                // search by name or uid first, then by package name when nothing was found
                for (int tries = 0; tries < 2; tries++) {
                    if (notFound) {
                        selection = "package LIKE '%" + escapedQuery + "%'";
                        sortOrder = "package LIKE '" + escapedQuery + "%' DESC";
                    }
                    // A null cursor or no rows sets notFound, so the package search gets one try;
                    // a row that fails to parse is skipped.
                    try (Cursor cursor = appDatabase.context.getContentResolver().query(appsUri, null, selection, null, sortOrder)) {
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                do {
                                    try {
                                        AppEntry app = new AppEntry(cursor.getLong(cursor.getColumnIndex("app_id")),
                                                cursor.getInt(cursor.getColumnIndex("uid")),
                                                cursor.getString(cursor.getColumnIndex("name")),
                                                cursor.getString(cursor.getColumnIndex("package")),
                                                cursor.getString(cursor.getColumnIndex("summary")),
                                                cursor.getInt(cursor.getColumnIndex("is_system")) == 1,
                                                cursor.getInt(cursor.getColumnIndex("is_launchable")) == 1);
                                        app.appGroupId = cursor.getLong(cursor.getColumnIndex("app_group_id"));
                                        app.useVpn = cursor.getInt(cursor.getColumnIndex("use_vpn")) == 1;
                                        app.blockedWifi = cursor.getInt(cursor.getColumnIndex("blocked_wifi")) == 1;
                                        app.blockedMobile = cursor.getInt(cursor.getColumnIndex("blocked_mobile")) == 1;
                                        app.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                                        app.selectedLastTime = cursor.getLong(cursor.getColumnIndex("selected_last_time"));
                                        app.isShowingWarning = cursor.getInt(cursor.getColumnIndex("is_showing_warning")) == 1;
                                        resultList.add(new ListItem(app, null));
                                    } catch (Exception e) {
                                        // skip the broken row
                                    }
                                } while (cursor.moveToNext());
                            } else {
                                notFound = true;
                            }
                        } else {
                            notFound = true;
                        }
                    } catch (Exception e) {
                        StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), AppDao.logPrefix, "searchApps: ", e, TAG);
                    }
                    // An exception leaves notFound false, so the loop ends without the package
                    // search.
                    if (!notFound) {
                        break;
                    }
                }
            } else {
                // An empty query lists recent apps; -1 is passed straight to getRecentApps.
                resultList = appDatabase.getRecentApps(-1);
            }

            // With groups shown, removeEmptyGroup true gives headers only to groups that hold a
            // match.
            return preferences.isShowAppGroups() ? MainActivity.buildAppList(resultList, new GroupStore(context).getGroups(true, 1001), true) : resultList;
        }
    }

    /**
     * Rebuilds the app table when flagged, queries the rows for the current view, adds group
     * headers, and sends the result to the activity's handler as a what=1 message; the value it
     * returns is not applied. When no rescan ran, it then compares installed apps and, on a
     * change, asks for another pass through appsObserver.
     */
    public static class AppListLoader extends AsyncTaskLoader {
        public static final String LOG_PREFIX = "MainActivity:" + AppListLoader.class.getSimpleName() + ":";

        public final Handler handler;
        public final boolean isOnCreate;
        public final boolean isSilentUpdate;
        public final boolean needToNotifyAll;
        public final boolean isShowProgressDialog;
        public final LogRecord profileNeedApply;

        public AppListLoader(Context context, Handler handler, boolean isOnCreate, boolean isSilentUpdate, boolean needToNotifyAll, boolean showProgressDlg, LogRecord profileNeedApply) {
            super(context);
            this.handler = handler;
            this.isOnCreate = isOnCreate;
            this.isSilentUpdate = isSilentUpdate;
            this.needToNotifyAll = needToNotifyAll;
            this.isShowProgressDialog = showProgressDlg;
            this.profileNeedApply = profileNeedApply;
        }

        @Override
        public void onStartLoading() {
            Log.d(TAG, LOG_PREFIX + "onStartLoading");
            forceLoad();
        }

        @Override
        public void onStopLoading() {
            Log.d(TAG, LOG_PREFIX + "onStopLoading");
            super.onStopLoading();
        }

        @Override
        public void onReset() {
            Log.d(TAG, LOG_PREFIX + "onReset");
            super.onReset();
        }

        @Override
        public Object loadInBackground() {
            Log.d(TAG, LOG_PREFIX + "loadInBackground");

            Context context = getContext();

            AppDao appDatabase = new AppDao(context);
            GroupStore groupRepository = new GroupStore(context);
            PreferenceStore preferences = new PreferenceStore(context);

            // A profile is applied before the query so the rows read below reflect it; on success
            // its id is stored and the widget is asked to update.
            if (profileNeedApply != null && ProfileDialog.applyProfile(profileNeedApply.source, appDatabase, new NotificationHelper(context))) {
                Log.d(TAG, LOG_PREFIX + "loadInBackground: applied profile");
                preferences.setProfileIdLastApplied(profileNeedApply.id);
                XWidgetProvider.requestUpdate(context);
            }

            boolean reloaded = false;

            // When the reload flag is set, installed apps replace the table. Only a non-empty app
            // list replaces the rows, stores the new hash and clears the flag; a null or empty
            // result keeps the old rows and the flag for the next load. !empty tells getAppList
            // whether the table already had rows.
            if (preferences.isReloadAppList()) {
                boolean empty = appDatabase.getAppCount() < 1;
                Log.d(TAG, LOG_PREFIX + "loadInBackground: reloading app list: empty=" + empty);
                List<ApplicationInfo> installedApps = NetworkUtils.getInstalledApplications(context);
                if (installedApps != null) {
                    ArrayList<AppEntry> allAppList = NetworkUtils.getAppList(context, appDatabase, groupRepository, preferences, installedApps, !empty, false);
                    if (allAppList.size() > 0) {
                        appDatabase.deleteAllApps(false);
                        appDatabase.addApps(false, allAppList);
                        preferences.setInstalledAppsHashCode(NetworkUtils.computeListHash(installedApps));
                        preferences.setReloadAppList(false);
                    }
                }
                Log.d(TAG, LOG_PREFIX + "loadInBackground: reload app list done: " + (installedApps != null ? installedApps.size() : "null"));
                reloaded = true;
            }

            ArrayList resultList = new ArrayList<>();
            // Up to three tries. An empty result counts as failure and is retried at once, so
            // after three empty tries the list goes on empty.
            int tries = 0;
            while (tries < 3) {
                if (preferences.getSelectedShowOption() == 1) {
                    resultList = appDatabase.getRecentApps(-1);
                } else {
                    int showOption = preferences.getSelectedShowOption();
                    String sortColumn = preferences.getPreference("sort_by_column");
                    if (TextUtils.isEmpty(sortColumn)) { sortColumn = "name"; }
                    int showOnTop = preferences.getShowOnTop();
                    boolean systemApps = showOption == 3;
                    boolean launchableApps = showOption == 4;

                    // Only user_id 0 rows are listed. An option that is off uses != -1, which
                    // keeps rows whose flag is 0 or 1; for example, the system view gives
                    // is_system=1 and is_launchable!=-1.
                    String where = "user_id" + "=?" + " and " +
                            "is_system" + (systemApps ? "=?" : "!=?") + " and " +
                            "is_launchable" + (launchableApps ? "=?" : "!=?");
                    String[] selectionArgs = new String[]{String.valueOf(0),
                            systemApps ? "1" : "-1",
                            launchableApps ? "1" : "-1"};
                    // blocked_status adds the two flags, 0 to 2 with flags of 0 or 1. showOnTop 1
                    // sorts it ascending so unblocked rows come first, otherwise descending; ties
                    // go by the chosen column, then name, case-insensitively.
                    String[] projection = {"*", "blocked_wifi+blocked_mobile AS blocked_status"};
                    String sortOrder = "blocked_status" + (showOnTop == 1 ? " ASC, " : " DESC, ") +
                            sortColumn + " COLLATE NOCASE ASC, " + "name" + " COLLATE NOCASE ASC";

                    resultList = new ArrayList<>();
                    try (Cursor cursor = appDatabase.context.getContentResolver().query(ProviderUris.appsUri, projection, where, selectionArgs, sortOrder)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                try {
                                    AppEntry app = new AppEntry(cursor.getLong(cursor.getColumnIndex("app_id")),
                                            cursor.getInt(cursor.getColumnIndex("uid")),
                                            cursor.getString(cursor.getColumnIndex("name")),
                                            cursor.getString(cursor.getColumnIndex("package")),
                                            cursor.getString(cursor.getColumnIndex("summary")),
                                            cursor.getInt(cursor.getColumnIndex("is_system")) == 1,
                                            cursor.getInt(cursor.getColumnIndex("is_launchable")) == 1);
                                    app.appGroupId = cursor.getLong(cursor.getColumnIndex("app_group_id"));
                                    app.useVpn = cursor.getInt(cursor.getColumnIndex("use_vpn")) == 1;
                                    app.blockedWifi = cursor.getInt(cursor.getColumnIndex("blocked_wifi")) == 1;
                                    app.blockedMobile = cursor.getInt(cursor.getColumnIndex("blocked_mobile")) == 1;
                                    app.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                                    app.selectedLastTime = cursor.getLong(cursor.getColumnIndex("selected_last_time"));
                                    app.isShowingWarning = cursor.getInt(cursor.getColumnIndex("is_showing_warning")) == 1;
                                    resultList.add(new ListItem(app, null));
                                } catch (Exception e) {
                                    // skip the broken row
                                }
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), AppDao.logPrefix, "getApps: ", e, TAG);
                    }
                }

                Log.d(TAG, LOG_PREFIX + "loadInBackground: loaded app list, tries=" + tries);
                if (resultList.size() <= 0) {
                    Log.e(TAG, LOG_PREFIX + "loadInBackground: loaded app list failure");
                    tries++;
                    continue;
                }
                Log.d(TAG, LOG_PREFIX + "loadInBackground: loaded app list successfully");
                break;
            }

            if (preferences.isShowAppGroups()) {
                ArrayList<AppGroup> appGroups = groupRepository.getGroups(true, 1001);
                Log.d(TAG, LOG_PREFIX + "loadInBackground: loaded group list: " + appGroups.size());
                // With fewer groups than defaultGroups and ensureDefaultGroups() returning false,
                // this load ends without posting a message. The reload flag is set and appsUri is
                // notified, so appsObserver starts a fresh load, and that load shows the list.
                if (appGroups.size() < AppGroupManager.defaultGroups.length &&
                        !new AppGroupManager(context, appDatabase, groupRepository).ensureDefaultGroups()) {
                    // Returns without posting a message; the reload flag and appsUri notice make
                    // appsObserver start the load that shows the list.
                    Log.e(TAG, LOG_PREFIX + "loadInBackground: have just added default groups");
                    preferences.setReloadAppList(true);
                    context.getContentResolver().notifyChange(ProviderUris.appsUri, null);
                    return resultList;
                }
                // removeEmptyGroup false gives every group a header, including groups with no
                // apps.
                resultList = MainActivity.buildAppList(resultList, appGroups, false);
            }

            Log.d(TAG, LOG_PREFIX + "publishProgress: " + (handler != null));
            // The handler delivers the message on the main thread, where handleMessage applies the
            // list and the flags.
            if (handler != null) {
                Bundle args = new Bundle();
                args.putParcelableArrayList("item_list", resultList);
                args.putBoolean("is_on_create", isOnCreate);
                args.putBoolean("is_silent_update", isSilentUpdate);
                args.putBoolean("need_to_notify_all", needToNotifyAll);
                args.putBoolean("is_show_progress_dialog", isShowProgressDialog);
                args.putParcelable("profile_need_apply", profileNeedApply);

                Message msg = Message.obtain();
                msg.what = 1;
                msg.setData(args);

                handler.sendMessage(msg);
            }

            // When no rescan ran, the hash of installed apps is compared with the stored one. A
            // mismatch sets the reload flag and notifies appsUri, so appsObserver starts a load
            // that rescans.
            if (!reloaded) {
                Log.d(TAG, LOG_PREFIX + "loadInBackground: checking apps changed");
                List<ApplicationInfo> installedApps = NetworkUtils.getInstalledApplications(context);
                if (installedApps != null && preferences.getInt("installed_apps_hash_code") != NetworkUtils.computeListHash(installedApps)) {
                    Log.d(TAG, LOG_PREFIX + "loadInBackground: installed apps changed");
                    preferences.setReloadAppList(true);
                    context.getContentResolver().notifyChange(ProviderUris.appsUri, null);
                }
            }

            Log.d(TAG, LOG_PREFIX + "loadInBackground: done");
            return resultList;
        }
    }

    /**
     * Adapter over ListItem rows of two view types, 1 for groups and 2 for apps. It keeps the
     * selection state of group select mode, and its static helpers take the adapter as an explicit
     * first argument.
     */
    public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public String query;
        /**
         * Last visible position seen by updateListIncremental; reset to -1 at the start of each
         * new list.
         */
        public int lastVisibleIndex = 0;
        public ArrayList<ListItem> items = new ArrayList<>();
        public boolean showGroups = false;
        public AppGroup selectedGroup = null;
        public int selectedCount = 0;
        public boolean blockPerNetworkType = false;
        /**
         * Set in onDestroy; list updates posted earlier check it and stop.
         */
        public volatile boolean cleared = false;
        public ArrayAdapter<Integer> popupAdapter;
        /**
         * Measured once from the launch and app info entries.
         */
        public final int popupMenuWidth;
        public final MainActivity activity = MainActivity.this;

        public AppListAdapter() {
            // Stable ids come from getItemId and let the RecyclerView match rows across
            // notifyDataSetChanged calls.
            setHasStableIds(true);

            Integer[] menuItemResources = new Integer[] {
                    R.string.launch,
                    R.string.app_info
            };
            popupAdapter = new MenuItemAdapter(context, android.R.layout.simple_list_item_1, menuItemResources, context);
            popupMenuWidth = DialogUtils.measureContentWidth(context, popupAdapter);
        }

        /**
         * Moving to another group unchecks the old group's apps. The count restarts unless the same
         * group is selected again.
         */
        public static void setSelectedGroup(AppListAdapter adapter, AppGroup newSelectedGroup) {
            if (adapter.selectedGroup != null && !adapter.selectedGroup.equals(newSelectedGroup)) {
                for (AppEntry app : adapter.selectedGroup.getApps()) {
                    app.checked = false;
                }
            }

            if (newSelectedGroup == null || !newSelectedGroup.equals(adapter.selectedGroup)) {
                adapter.selectedCount = 0;
            }
            adapter.selectedGroup = newSelectedGroup;

            MainActivity activity = adapter.getActivity();
            // Select mode swaps the bottom bars and, while searching, greys out and disables the
            // search bar; leaving it restores the bar and gives the search field focus again.
            if (newSelectedGroup != null) {
                activity.bottomBarMainMenuLayout.setVisibility(View.GONE);
                activity.bottomBarGroupMenuLayout.setVisibility(View.VISIBLE);

                if (activity.isSearching) {
                    DialogUtils.setEnabledLayout(activity.searchViewLayout, false);
                    activity.searchViewLayout.setAlpha(0.6f);
                }
            } else {
                activity.bottomBarMainMenuLayout.setVisibility(View.VISIBLE);
                activity.bottomBarGroupMenuLayout.setVisibility(View.GONE);

                if (activity.isSearching) {
                    DialogUtils.setEnabledLayout(activity.searchViewLayout, true);
                    activity.searchViewLayout.setAlpha(1f);
                    activity.searchView.requestFocus();
                }
            }

            // A full refresh redraws every row, because bound rows show checkboxes only for the
            // selected group.
            adapter.notifyDataSetChanged();
        }

        public static void updateSelectedCount(AppListAdapter adapter) {
            MainActivity activity = adapter.getActivity();
            // The count is formatted into the ps_selected string resource.
            activity.selectedItemsCountText.setText(activity.context.getString(R.string.ps_selected, adapter.selectedCount));
        }

        /**
         * The tapped entry flips all three flags together. The change is written by uid and pushed
         * to the VPN, and selectVpn also stamps its last-selected time. Returns true when another
         * entry with the same uid but a different package changed.
         */
        public static boolean toggleNetBlock(AppListAdapter adapter, AppEntry selectedApp, boolean selectVpn) {
            selectedApp.useVpn = !selectedApp.useVpn;
            selectedApp.blockedWifi = selectedApp.useVpn;
            selectedApp.blockedMobile = selectedApp.useVpn;
            boolean changed = false;

            // The write goes by uid, so every package sharing that uid changes in the database as
            // in the loop below.
            adapter.getActivity().appDatabase.setBlockedForUid(false, selectedApp.uid, selectedApp.useVpn);
            adapter.getActivity().notificationHelper.onUidRemoved(selectedApp.uid);
            if (selectVpn) {
                adapter.getActivity().appDatabase.setSelectedLastTime(selectedApp.packageName, System.currentTimeMillis());
            }

            // apply the change to every entry of the same uid, also inside collapsed groups
            for (ListItem item : adapter.items) {
                if (item.isGroup() && !item.expanded) {
                    for (AppEntry app : item.getApps()) {
                        if (adapter.propagateAllBlock(selectedApp, app, selectedApp.useVpn)) { changed = true; }
                    }
                }
                else if (item.isApp() && adapter.propagateAllBlock(selectedApp, item.app, selectedApp.useVpn)) { changed = true; }
            }

            return changed;
        }

        /**
         * Flips only Wi-Fi, and useVpn stays true while either network is blocked. Example: with
         * mobile unblocked, blocking Wi-Fi sets useVpn true and unblocking it sets useVpn false;
         * with mobile blocked, useVpn stays true.
         */
        public static boolean toggleWifiBlock(AppListAdapter adapter, AppEntry selectedApp, boolean selectVpn) {
            selectedApp.blockedWifi = !selectedApp.blockedWifi;
            selectedApp.useVpn = selectedApp.blockedWifi || selectedApp.blockedMobile;
            boolean changed = false;

            adapter.getActivity().appDatabase.setVpnAndWifiBlocked(false, selectedApp.uid, selectedApp.blockedWifi, selectedApp.useVpn);
            adapter.getActivity().notificationHelper.onUidRemoved(selectedApp.uid);
            if (selectVpn) {
                adapter.getActivity().appDatabase.setSelectedLastTime(selectedApp.packageName, System.currentTimeMillis());
            }

            // apply the change to every entry of the same uid, also inside collapsed groups
            for (ListItem item : adapter.items) {
                if (item.isGroup() && !item.expanded) {
                    for (AppEntry app : item.getApps()) {
                        if (adapter.propagateWifiBlock(selectedApp, app, selectedApp.blockedWifi)) { changed = true; }
                    }
                }
                else if (item.isApp() && adapter.propagateWifiBlock(selectedApp, item.app, selectedApp.blockedWifi)) { changed = true; }
            }

            return changed;
        }

        /**
         * Mirrors toggleWifiBlock for mobile data: only mobile flips, and useVpn follows the two
         * network flags.
         */
        public static boolean toggleMobileBlock(AppListAdapter adapter, AppEntry selectedApp, boolean selectVpn) {
            selectedApp.blockedMobile = !selectedApp.blockedMobile;
            selectedApp.useVpn = selectedApp.blockedWifi || selectedApp.blockedMobile;
            boolean changed = false;

            adapter.getActivity().appDatabase.setVpnAndMobileBlocked(false, selectedApp.uid, selectedApp.blockedMobile, selectedApp.useVpn);
            adapter.getActivity().notificationHelper.onUidRemoved(selectedApp.uid);
            if (selectVpn) {
                adapter.getActivity().appDatabase.setSelectedLastTime(selectedApp.packageName, System.currentTimeMillis());
            }

            // apply the change to every entry of the same uid, also inside collapsed groups
            for (ListItem item : adapter.items) {
                if (item.isGroup() && !item.expanded) {
                    for (AppEntry app : item.getApps()) {
                        if (adapter.propagateMobileBlock(selectedApp, app, selectedApp.blockedMobile)) { changed = true; }
                    }
                }
                else if (item.isApp() && adapter.propagateMobileBlock(selectedApp, item.app, selectedApp.blockedMobile)) { changed = true; }
            }

            return changed;
        }

        /**
         * True when the checked count equals the group's app count, so it depends on selectedCount
         * being kept in step with the checks.
         */
        public static boolean isAllSelected(AppListAdapter adapter, AppGroup selectedGroup) { return adapter.selectedCount == selectedGroup.getApps().size(); }

        /**
         * Copies the check state to each app in the group with the same uid, counting each flip.
         * If checkedApp is itself in the group and already holds its new state, it is not counted
         * here; only other entries with its uid are.
         */
        public static boolean updateGroupSelection(AppListAdapter adapter, AppEntry checkedApp, AppGroup selectedGroup) {
            boolean changed = false;
            for (AppEntry app : selectedGroup.getApps()) {
                if (app.uid == checkedApp.uid && app.checked != checkedApp.checked) {
                    app.checked = checkedApp.checked;
                    adapter.selectedCount = checkedApp.checked ? adapter.selectedCount + 1 : adapter.selectedCount - 1;
                    changed = true;
                }
            }
            return changed;
        }

        /**
         * Only when groups are shown and a group is given: snapshots four summary flags, recounts
         * with updateCounts, and returns true if any flag changed.
         */
        public static boolean refreshGroupFlags(AppListAdapter adapter, AppGroup selectedGroup) {
            boolean isUpdated = false;
            if (adapter.showGroups && selectedGroup != null) {
                boolean selected = selectedGroup.hasSelected(false);
                boolean allSelected = selectedGroup.allSelected(false);
                boolean allWifiSelected = selectedGroup.allWifiSelected(false);
                boolean allMobileSelected = selectedGroup.allMobileSelected(false);
                selectedGroup.updateCounts();
                if (selected != selectedGroup.hasSelected(false) || allSelected != selectedGroup.allSelected(false) ||
                        allWifiSelected != selectedGroup.allWifiSelected(false) || allMobileSelected != selectedGroup.allMobileSelected(false)) {
                    isUpdated = true;
                }
            }
            return isUpdated;
        }

        /**
         * Unlocks controls and the scroll bar once gradual inserts finish. The list scrolls only
         * when the target is at or below the last fully visible row, to position + 1, so the row
         * after the target comes into view too.
         */
        public static void scrollToPosition(AppListAdapter adapter, int position) {
            adapter.getActivity().setControlsEnabled(true, false, false);
            adapter.getActivity().appsListView.setVerticalScrollBarEnabled(true);

            LinearLayoutManager layoutManager = adapter.getActivity().layoutManager;
            int lastVisibleItemIndex = layoutManager.findLastCompletelyVisibleItemPosition();
            if (position >= lastVisibleItemIndex) {
                adapter.getActivity().appsListView.scrollToPosition(position + 1);
            }
        }

        /**
         * One step of a list update spread over posted tasks. Index 0 clears the selection and
         * rereads the settings; with a non-empty list it also empties the items, shows the list
         * and scrolls to the top unless silent. An empty list returns after the settings are read.
         * Later steps go to ExpandChildrenTask while rows remain and then to ShowListTask.
         */
        public static void updateListIncremental(AppListAdapter adapter, String query, int index, ArrayList<ListItem> newItems, boolean isSilent, boolean isShowProgressDialog) {
            if (adapter.cleared) {
                Log.e(TAG, "MainActivity:updateList: index=" + index + ": cleared");
                return;
            }

            if (index == 0) {
                adapter.getActivity().clearGroupSelection();

                adapter.showGroups = adapter.getActivity().preferences.isShowAppGroups();
                adapter.blockPerNetworkType = adapter.getActivity().preferences.isBlockPerNetworkType();

                if (newItems == null || newItems.size() < 1) {
                    return;
                }
                adapter.query = query;
                // -1 never equals a real position, so the check below can't hand off on the first
                // step.
                adapter.lastVisibleIndex = -1;
                if (adapter.items != null) {
                    adapter.items.clear();
                }
                adapter.notifyDataSetChanged();

                adapter.getActivity().appsListView.setVisibility(View.VISIBLE);
                adapter.getActivity().appsListView.setVerticalScrollBarEnabled(false);

                if (!isSilent) {
                    adapter.scrollToTop();
                }
            }
            int lastVisibleItemIndex = adapter.getActivity().layoutManager.findLastVisibleItemPosition();
            // When findLastVisibleItemPosition() returns the same non-negative value as on the
            // previous step, the rest is handed to ExpandAfterLayoutTask.
            if (adapter.lastVisibleIndex == lastVisibleItemIndex && lastVisibleItemIndex >= 0) {
                Log.i(TAG, "AppListAdapter: updateList: LastVisibleItemIndex=" + adapter.lastVisibleIndex);
                adapter.getActivity().appsListView.post(
                        new ExpandAfterLayoutTask(adapter, isSilent, isShowProgressDialog, newItems));
                return;
            }
            adapter.lastVisibleIndex = lastVisibleItemIndex;

            if (index < newItems.size()) {
                adapter.getActivity().appsListView.post(new ExpandChildrenTask(adapter, newItems, index, query, isSilent, isShowProgressDialog));
                return;
            }
            adapter.getActivity().appsListView.post(new ShowListTask(adapter, isSilent, isShowProgressDialog));
        }

        /**
         * Replaces the whole list in one step. The adapter keeps the caller's list object itself,
         * and an empty or null list only hides the view, leaving the old items.
         */
        public static void updateList(AppListAdapter adapter, String query, ArrayList<ListItem> newItems, boolean isSilent, boolean isShowProgressDialog) {
            if (adapter.cleared) {
                Log.e(TAG, "MainActivity:updateList: cleared");
                return;
            }

            adapter.getActivity().clearGroupSelection();

            adapter.showGroups = adapter.getActivity().preferences.isShowAppGroups();
            adapter.blockPerNetworkType = adapter.getActivity().preferences.isBlockPerNetworkType();

            if (newItems == null || newItems.size() < 1) {
                adapter.getActivity().appsListView.setVisibility(View.INVISIBLE);
                return;
            }

            adapter.query = query;
            adapter.getActivity().appsListView.setVisibility(View.VISIBLE);
            adapter.items = newItems;
            adapter.notifyDataSetChanged();
            if (!isSilent) {
                adapter.scrollToTop();
            }
        }

        @Override
        public long getItemId(int position) {
            // Out-of-range positions get -1.
            long itemId = -1;
            if (items != null && position < items.size()) {
                ListItem item = items.get(position);
                if (item.isGroup()) {
                    // Group ids join the group id and the absolute hash of its name as digits and
                    // parse the result as a long. For example, id 3 and name hash -41 give "3" +
                    // "41", which is 341. App rows use their app's id instead.
                    itemId = Long.parseLong("" + item.group.id + Math.abs(item.group.name.hashCode()));
                } else if (item.isApp()) {
                    itemId = item.app.id;
                }
            }
            return itemId;
        }

        @Override
        public int getItemViewType(int position) {
            // Row type comes from ListItem.type. onCreateViewHolder accepts 1 and 2 and throws for
            // others, including the 0 returned for positions out of range.
            if (items != null && position < items.size()) {
                return items.get(position).type;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            if (viewType == 1) {
                itemView = LayoutInflater.from(context).inflate(R.layout.group_list_item, parent, false);
                return new GroupItemViewHolder(itemView);
            }
            if (viewType != 2) {
                throw new ClassCastException("Unknown viewType " + viewType);
            }
            itemView = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
            return new AppItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (items == null || position >= items.size()) {
                return;
            }
            ListItem item = items.get(position);
            // Both holder types extend BaseItemViewHolder, so shared views are reached through it.
            BaseItemViewHolder itemHolder = (BaseItemViewHolder) holder;
            // Select mode covers the rows of the selected group only.
            boolean checked = selectedGroup != null && selectedGroup.equals(item.group);
            if (item.isGroup()) {
                GroupItemViewHolder groupHolder = (GroupItemViewHolder) holder;
                // A collapsed group that holds blocked apps shows the tinted arrow.
                boolean tinted = item.group.hasSelected(true);
                itemHolder.itemNameText.setText(buildGroupTitle(item.group, false));
                itemHolder.internetIcon.setSelected(item.group.allSelected(true));
                itemHolder.wifiIcon.setSelected(item.group.allWifiSelected(true));
                itemHolder.mobileIcon.setSelected(item.group.allMobileSelected(true));
                // The arrow, the select-all box and the progress bar share one slot.
                itemHolder.itemIcon.setImageResource(item.expanded ? R.drawable.ic_collapsed : tinted ? R.drawable.ic_expanded_up : R.drawable.ic_expanded_down);
                itemHolder.itemIcon.setVisibility(checked ? View.INVISIBLE : View.VISIBLE);
                groupHolder.groupToggle.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
                // The select-all box is checked only in select mode and only when every app in the
                // group is checked.
                groupHolder.groupToggle.setChecked(checked && isAllSelected(this, item.group));
                groupHolder.progressBar.setVisibility(View.INVISIBLE);
                // Listeners are rebuilt on every bind so they capture this row's item and
                // position.
                itemHolder.itemLayout.setOnClickListener(new ExpandToggleListener(this, checked, groupHolder, item.group, item, position, tinted));
                itemHolder.itemLayout.setOnLongClickListener(new GroupLongClickListener(this, groupHolder, item.group));
                itemHolder.netCheckLayout.setOnClickListener(new AllowAllClickListener(this, item.group, groupHolder));
                itemHolder.wifiCheckLayout.setOnClickListener(new BlockAllClickListener(this, item.group, groupHolder));
                itemHolder.mobileCheckLayout.setOnClickListener(new MobileAllClickListener(this, item.group, groupHolder));
            } else if (item.isApp()) {
                AppItemViewHolder appHolder = (AppItemViewHolder) holder;
                // An icon is loaded on first bind and kept on the entry for later binds.
                if (item.app.icon == null) { item.app.icon = NetworkUtils.getAppIcon(context, item.app.packageName, true); }
                itemHolder.itemIcon.setImageDrawable(item.app.icon);
                itemHolder.itemNameText.setText(item.app.label);
                // Apps with useVpn set draw their name in the blocked text color from the theme.
                itemHolder.itemNameText.setTextColor(DialogUtils.resolveThemeAttr(context, item.app.useVpn
                        ? R.attr.list_view_item_1st_line_blocked_text_color : R.attr.list_view_item_1st_line_text_color));
                itemHolder.itemNoteText.setText(item.app.summary);
                itemHolder.itemNoteText.setVisibility(TextUtils.isEmpty(item.app.summary) ? View.GONE : View.VISIBLE);
                itemHolder.internetIcon.setSelected(item.app.useVpn);
                itemHolder.wifiIcon.setSelected(item.app.blockedWifi);
                itemHolder.mobileIcon.setSelected(item.app.blockedMobile);
                itemHolder.itemCheckLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
                itemHolder.itemCheckBox.setChecked(item.app.checked);
                itemHolder.itemLayout.setOnClickListener(new AppToggleClickListener(this, checked, item.app, appHolder, item));
                itemHolder.itemLayout.setOnLongClickListener(new AppLongClickListener(this, item.app, appHolder, item));
                itemHolder.itemIconLayout.setOnClickListener(new ApplyAppClickListener(this, appHolder, item.app));
                itemHolder.netCheckLayout.setOnClickListener(new InternetToggleListener(this, item.app, item, appHolder));
                itemHolder.wifiCheckLayout.setOnClickListener(new WifiToggleListener(this, item.app, item, appHolder));
                itemHolder.mobileCheckLayout.setOnClickListener(new ItemClickListener(this, item.app, item, appHolder));
            }
            // Icons follow the selected state set above; a selected icon uses the off image.
            itemHolder.internetIcon.setImageResource(itemHolder.internetIcon.isSelected() ? R.drawable.ic_internet_off : R.drawable.ic_internet_on);
            itemHolder.wifiIcon.setImageResource(itemHolder.wifiIcon.isSelected() ? R.drawable.ic_wifi_off : R.drawable.ic_wifi_on);
            itemHolder.mobileIcon.setImageResource(itemHolder.mobileIcon.isSelected() ? R.drawable.ic_mobile_off : R.drawable.ic_mobile_on);
            // Blocking per network type shows the Wi-Fi and mobile columns instead of the internet one.
            itemHolder.netCheckLayout.setVisibility(blockPerNetworkType ? View.GONE : View.VISIBLE);
            itemHolder.wifiCheckLayout.setVisibility(blockPerNetworkType ? View.VISIBLE : View.GONE);
            itemHolder.mobileCheckLayout.setVisibility(blockPerNetworkType ? View.VISIBLE : View.GONE);
        }

        /**
         * Inserts addition one row per posted task, starting at list position insertAt, so layout
         * runs between inserts. position is where the list scrolls once all rows are in.
         */
        public final void addItemsGradually(final int position, final int insertAt, final int index, final ArrayList<AppEntry> addition, final AppGroup group) {
            // The first step locks the controls and hides the scroll bar; scrollToPosition unlocks
            // them after the last row.
            if (index == 0) {
                getActivity().setControlsEnabled(false, false, false);
                getActivity().appsListView.setVerticalScrollBarEnabled(false);
            }

            // Example for the check below: with the last visible position 8, rows go straight in
            // up to insertAt 10, and insertAt 11 goes to GroupInsertTask.
            if (index < addition.size()) {
                // A row is inserted at once while insertAt - 2 is not past
                // findLastVisibleItemPosition(); otherwise GroupInsertTask takes the step.
                if (insertAt - 2 <= getActivity().layoutManager.findLastVisibleItemPosition()) {
                    // the next row is visible: insert it right away
                    getActivity().appsListView.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null item list, as left by onDestroy, stops the chain.
                            if (items != null) {
                                items.add(insertAt, new ListItem(addition.get(index), group));
                                notifyDataSetChanged();
                                addItemsGradually(position, insertAt + 1, index + 1, addition, group);
                            }
                        }
                    });
                } else {
                    getActivity().appsListView.post(new GroupInsertTask(this, insertAt, index, addition, group, position));
                }
                return;
            }

            // After the last row the scroll is posted too, so it runs after the inserts posted
            // before it.
            getActivity().appsListView.post(new Runnable() {
                @Override
                public void run() {
                    scrollToPosition(AppListAdapter.this, position);
                }
            });
        }

        public final void scrollToTop() {
            getActivity().appsListView.scrollToPosition(0);
        }

        /**
         * Copies the chosen entry's state to another entry with the same uid. It returns true only
         * when the package differs, so the chosen entry itself never counts as an extra change.
         */
        public final boolean propagateMobileBlock(AppEntry selectedApp, AppEntry app, boolean isMobileSelected) {
            if (app.uid == selectedApp.uid) {
                app.useVpn = selectedApp.useVpn;
                app.blockedMobile = isMobileSelected;
                if (!app.packageName.equals(selectedApp.packageName)) { return true; }
            }
            return false;
        }

        public final boolean propagateWifiBlock(AppEntry selectedApp, AppEntry app, boolean isWifiSelected) {
            if (app.uid == selectedApp.uid) {
                app.useVpn = selectedApp.useVpn;
                app.blockedWifi = isWifiSelected;
                if (!app.packageName.equals(selectedApp.packageName)) { return true; }
            }
            return false;
        }

        public final boolean propagateAllBlock(AppEntry selectedApp, AppEntry app, boolean isBlocked) {
            if (app.uid == selectedApp.uid) {
                app.useVpn = isBlocked;
                app.blockedWifi = isBlocked;
                app.blockedMobile = isBlocked;
                if (!app.packageName.equals(selectedApp.packageName)) { return true; }
            }
            return false;
        }

        /**
         * Returns the count before the increment.
         */
        public static int incrementSelected(AppListAdapter adapter) { return adapter.selectedCount++; }

        @Override
        public int getItemCount() {
            return (items != null) ? items.size() : 0;
        }

        /**
         * Name followed by the app count in parentheses, for example "Games (4)"; setupHeader
         * wraps the name in bold HTML.
         */
        public final CharSequence buildGroupTitle(AppGroup group, boolean setupHeader) {
            if (setupHeader) {
                return Html.fromHtml("<b>" + group.getName() + "</b> (" + group.getApps().size() + ")");
            }

            return group.getName() + " (" + group.getApps().size() + ")";
        }

        private MainActivity getActivity() {
            return MainActivity.this;
        }

        public class AppItemViewHolder extends BaseItemViewHolder {
            public AppItemViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Adds the progress bar and select-all box that only the group layout has.
         */
        public class GroupItemViewHolder extends BaseItemViewHolder {
            public final View progressBar;
            public final CheckBox groupToggle;

            public GroupItemViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.item_progress_bar);
                groupToggle = itemView.findViewById(R.id.all_check_box);
            }
        }

        /**
         * Binds the views both row layouts share; findViewById leaves a field null when its view
         * is missing from the layout.
         */
        public class BaseItemViewHolder extends RecyclerView.ViewHolder {
            public final LinearLayout itemLayout;
            public final View itemTopDivider;
            public final CheckBox itemCheckBox;
            public final View itemCheckLayout;
            public final ImageView itemIcon;
            public final View itemIconLayout;
            public final TextView itemNameText;
            public final TextView itemNoteText;
            public final ImageView internetIcon;
            public final LinearLayout netCheckLayout;
            public final ImageView wifiIcon;
            public final LinearLayout wifiCheckLayout;
            public final ImageView mobileIcon;
            public final LinearLayout mobileCheckLayout;

            public BaseItemViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.item_layout);
                itemTopDivider = itemView.findViewById(R.id.item_top_divider);
                itemCheckBox = itemView.findViewById(R.id.item_check_box);
                itemCheckLayout = itemView.findViewById(R.id.item_check_layout);
                itemIcon = itemView.findViewById(R.id.item_icon_iv);
                itemIconLayout = itemView.findViewById(R.id.item_icon_layout);
                itemNameText = itemView.findViewById(R.id.item_name_tv);
                itemNoteText = itemView.findViewById(R.id.item_note_tv);
                internetIcon = itemView.findViewById(R.id.item_net_check_iv);
                netCheckLayout = itemView.findViewById(R.id.item_net_check_layout);
                wifiIcon = itemView.findViewById(R.id.item_wifi_check_iv);
                wifiCheckLayout = itemView.findViewById(R.id.item_wifi_check_layout);
                mobileIcon = itemView.findViewById(R.id.item_mobile_check_iv);
                mobileCheckLayout = itemView.findViewById(R.id.item_mobile_check_layout);

                // blocked indicator color
                int[][] states = new int[][] {
                        new int[] {  android.R.attr.state_selected },
                        new int[] { -android.R.attr.state_selected }
                };
                int[] colors = new int[] {
                        DialogUtils.resolveThemeAttr(context, R.attr.list_view_item_blocked_tint_color),
                        DialogUtils.resolveThemeAttr(context, R.attr.list_view_item_unblocked_tint_color)
                };
                // Selected icons take the blocked tint and unselected ones the unblocked tint;
                // onBindViewHolder sets the selected state from the row's flags.
                ColorStateList iconTint = new ColorStateList(states, colors);
                internetIcon.setImageTintList(iconTint);
                wifiIcon.setImageTintList(iconTint);
                mobileIcon.setImageTintList(iconTint);
            }
        }
    }
}
