/*
 * Runs a settings screen in which each row changes a stored preference, and several rows only turn
 * their feature on once it has been bought. onCreate builds the PreferenceStore and helpers, wires
 * one click handler per row, registers settingsObserver on the preference URI and starts the
 * billing connection. If the launching intent names a feature SKU, a purchase then starts at once.
 * Preference changes come back through settingsObserver, which syncs switches and labels and
 * restarts the VPN, widget, tile or alarms as needed. Purchases run startPurchase, then
 * launchPurchase, then DonationBilling, and share the skuDetails and queryProductDetailsDone state
 * that the billing callbacks fill in.
 */
package dev.soldavo.android.melnovel.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.settings.handler.ProfileApplyTask;
import app.settings.handler.ResultCallback;
import ui.listener.StartActivityClickListener;
import ui.listener.CancelClickListener;
import ui.listener.CancelListener;
import app.alarm.AlarmScheduler;
import app.alarm.SchedulerHolder;
import app.dialog.AddRangeListener;
import app.dialog.SaveRangeListener;
import app.dialog.ScheduleBuilder;
import app.groups.model.AppEntry;
import app.groups.model.ListItem;
import app.groups.model.LogRecord;
import app.groups.ui.AppGroupManager;
import app.permission.PermissionHelper;
import app.permission.UsageAccessClickListener;
import app.permission.DismissClickListener;
import app.melnovel.support.DialogUtils;
import app.melnovel.support.DismissDialogTask;
import app.melnovel.support.NetworkUtils;
import app.melnovel.support.NotificationHelper;
import app.melnovel.support.PreferenceStore;
import app.melnovel.support.ProgressHelper;
import app.melnovel.support.ProviderUris;
import melnovel.db.AppDao;
import profiles.ProfileDialog;
import ui.listener.ErrorLogger;
import ui.listener.StringBuilderErrorLogger;
import base.BaseActivity;

import com.android.billingclient.api.SkuDetails;

import dev.soldavo.android.melnovel.appwidget.XWidgetProvider;
import dev.soldavo.android.melnovel.billing.DonationBilling;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.quicksetting.XTileService;
import dev.soldavo.android.melnovel.vpn.XVpnService;

import app.schedule.DayGroup;
import app.schedule.ScheduleEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The activity is also the DonationBilling.ProductDetailsListener, so the billing helper reports
 * product details back through onProductDetails and onProductDetailsError. The lint suppression
 * allows plain Switch widgets in place of the compat or material ones.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
public class SettingsActivity extends BaseActivity implements DonationBilling.ProductDetailsListener {
    public Switch alwaysOnModeSwitch;
    public AlertDialog batteryOptimizationDialog;
    public AlarmScheduler scheduler;
    public Switch appMonitorSwitch;
    public Switch autoBlockNewAppsSwitch;
    public TextView autoBlockNewAppsTv;
    public TextView blockSchedulerTv;
    public Switch blockSchedulerSwitch;
    /**
     * Set to this activity in onCreate. Listeners, toasts and helper constructors all use it.
     */
    public Context context;
    public TextView createGroupTv;
    public Switch createGroupSwitch;
    public DonationBilling donationHelper;
    /**
     * Filled from the "feature_name" intent extra. It is passed on with featureSku when onCreate
     * starts a purchase directly.
     */
    public String featureName;
    /**
     * Filled from the "feature_sku" intent extra. When it is non-empty, onCreate ends by calling
     * startPurchase with it.
     */
    public String featureSku;
    public Switch ignoreBatteryOptimizationSwitch;
    public TextView lightModeTv;
    public Switch lightModeSwitch;
    public Switch profilesWidgetSwitch;
    public TextView profilesWidgetTv;
    public TextView profilesTv;
    public Switch profilesSwitch;
    public TextView quickSettingsTv;
    public Switch quickSettingsSwitch;
    /**
     * Written by the billing callbacks, initBillingHelper and stopBillingHelper, and polled by the
     * background thread in startPurchase, so it has to be volatile. A true value means the wait is
     * over, whether the list arrived, failed, or billing was stopped.
     */
    public volatile boolean queryProductDetailsDone = false;
    public ProgressHelper progressHelper;
    /**
     * Kept so that a second click while the VPN permission dialog is showing does not stack
     * another one. onDestroy dismisses it.
     */
    public AlertDialog vpnRequestDialog;
    /**
     * Kept so that showAlwaysOnDialog can skip creating a new dialog while this one is still
     * showing. onDestroy dismisses it.
     */
    public AlertDialog vpnSetupDialog;

    public TextView viewBlockedDataUsageTv;
    public Switch viewBlockedDataUsageSwitch;

    public TextView blockPerNetworkTypeTv;
    public Switch blockPerNetworkTypeSwitch;
    /**
     * Hidden in onCreate and in the observer's block-per-network-type case, next to
     * blockPerNetworkTypeTv.
     */
    public View blockPerNetworkTypePreviewLayout;

    public ProfileDialog profileDialog;

    /**
     * Built with two null arguments. It shows the create-group dialog and removes empty groups
     * when the create-group purchase is lost.
     */
    public AppGroupManager groupManager;

    public PreferenceStore preferences;

    /**
     * Checks usage-stats access and overlay permission, and shows the overlay permission dialog
     * with request code 102.
     */
    public PermissionHelper usageStatsHelper;

    /**
     * Reused for the usage access, overlay and app selection dialogs. Only the dialog assigned
     * last is dismissed in onDestroy.
     */
    public AlertDialog permissionDialog;

    public AppDao appDao;
    /**
     * Null until product details arrive, after an error, and after stopBillingHelper.
     * launchPurchase treats null as "details unavailable".
     */
    public volatile List<SkuDetails> skuDetails;


    /**
     * A Handler made without arguments binds to the looper of the constructing thread, which for
     * an activity's field initializer is the main thread. onChange therefore runs on the UI thread
     * and may touch views. Path segment 2 of the changed URI is the key. For the plain toggles,
     * segment 3 carries the new value as text.
     */
    public ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            List<String> segList = uri.getPathSegments();
            // A URI with fewer than three path segments makes get(2) throw
            // IndexOutOfBoundsException. A null key throws NullPointerException from
            // requireNonNull.
            String key = segList.get(2);
            boolean isPurchased;
            switch (Objects.requireNonNull(key)) {
                case "is_auto_block_new_apps":
                    // Boolean.parseBoolean yields true only for "true", ignoring case. Any other
                    // text gives false. The switch is set only when it differs. Rows react to
                    // layout clicks and not to check changes, so setChecked here does not feed
                    // back into the preference.
                    boolean isAutoBlockNewApps = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (isAutoBlockNewApps != autoBlockNewAppsSwitch.isChecked()) {
                        autoBlockNewAppsSwitch.setChecked(isAutoBlockNewApps);
                        return;
                    }
                    return;

                case "is_view_blocked_data_usage":
                    boolean isViewBlockedDataUsage = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (isViewBlockedDataUsage != viewBlockedDataUsageSwitch.isChecked()) {
                        viewBlockedDataUsageSwitch.setChecked(isViewBlockedDataUsage);
                        return;
                    }
                    return;

                case "is_block_per_network_type":
                    boolean isBlockPerNetworkType = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (isBlockPerNetworkType != blockPerNetworkTypeSwitch.isChecked()) {
                        blockPerNetworkTypeSwitch.setChecked(isBlockPerNetworkType);
                        return;
                    }
                    return;

                case "is_block_scheduler":
                    boolean isBlockScheduler = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (isBlockScheduler != blockSchedulerSwitch.isChecked()) {
                        blockSchedulerSwitch.setChecked(isBlockScheduler);
                        return;
                    }
                    return;
                case "is_profiles_widget":
                    boolean isProfilesWidget = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (isProfilesWidget != profilesWidgetSwitch.isChecked()) {
                        profilesWidgetSwitch.setChecked(isProfilesWidget);
                        return;
                    }
                    return;
                case "is_quick_settings":
                    boolean isQuickSettings = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (isQuickSettings != quickSettingsSwitch.isChecked()) {
                        quickSettingsSwitch.setChecked(isQuickSettings);
                        return;
                    }
                    return;
                case "is_light_mode":
                    // Logs the stored flag before the URI value is applied, which helps compare
                    // the two when debugging.
                    Log.e("jdoe_melnovel", "SettingsActivity: onChange: LightMode: " + preferences.isLightMode());
                    boolean isLightMode = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (isLightMode != lightModeSwitch.isChecked()) {
                        lightModeSwitch.setChecked(isLightMode);
                    }
                    // recreate runs even when the switch already matched, so onCreate runs again
                    // and setTheme picks the theme that now matches the stored light mode flag.
                    recreate();
                    return;
                case "is_purchased_auto_block_new_apps":
                    // The purchase cases read the flag from preferences instead of from the URI. A
                    // purchase switches the feature on, and a lost purchase switches it off and
                    // shows the label again.
                    isPurchased = preferences.isPurchasedAutoBlockNewApps();
                    Log.e("jdoe_melnovel", "SettingsActivity: onChange: isPurchasedAutoBlockNewApps: " + isPurchased);
                    if (isPurchased) {
                        autoBlockNewAppsTv.setVisibility(View.GONE);
                        preferences.setAutoBlockNewApps(true);
                        return;
                    } else {
                        autoBlockNewAppsTv.setVisibility(View.VISIBLE);
                        preferences.setAutoBlockNewApps(false);
                        return;
                    }

                case "is_purchased_view_blocked_data_usage":
                    isPurchased = preferences.isPurchasedViewBlockedDataUsage();
                    Log.e("jdoe_melnovel", "SettingsActivity: onChange: isPurchasedViewBlockedDataUsage: " + isPurchased);
                    if (isPurchased) {
                        viewBlockedDataUsageTv.setVisibility(View.GONE);
                        // The VPN is reconnected only when the setter returns true, in either
                        // branch.
                        if(preferences.setViewBlockedDataUsage(true)) {
                            reconnectVpn();
                        }
                    } else {
                        viewBlockedDataUsageTv.setVisibility(View.VISIBLE);
                        if(preferences.setViewBlockedDataUsage(false)) {
                            reconnectVpn();
                        }
                    }
                    return;

                case "is_purchased_block_per_network_type":
                    // Unlike the other purchase cases, this one does not read a purchased flag.
                    // Any notification for this key hides the label and preview and turns the
                    // feature on.
                    Objects.requireNonNull(preferences);
                    Log.e("jdoe_melnovel", "SettingsActivity: onChange: isPurchasedBlockPerNetworkType: true");
                    blockPerNetworkTypeTv.setVisibility(View.GONE);
                    blockPerNetworkTypePreviewLayout.setVisibility(View.GONE);
                    if(preferences.setBlockPerNetworkType(true)) {
                        reconnectVpn();
                    }
                    return;

                case "is_purchased_profiles_widget":
                    isPurchased = preferences.isPurchasedProfilesWidget();
                    Log.e("jdoe_melnovel", "SettingsActivity: onChange: isPurchasedProfilesWidget: " + isPurchased);
                    if (isPurchased) {
                        profilesWidgetTv.setVisibility(View.GONE);
                        preferences.setProfilesWidget(true);
                    } else {
                        profilesWidgetTv.setVisibility(View.VISIBLE);
                        preferences.setProfilesWidget(false);
                    }
                    // The widget is asked to refresh after either branch, so it reflects the new
                    // flag.
                    XWidgetProvider.requestUpdate(context);
                    return;
                case "is_purchased_quick_settings":
                    isPurchased = preferences.isPurchasedQuickSettings();
                    Log.e("jdoe_melnovel", "SettingsActivity: onChange: isPurchasedQuickSettings: " + isPurchased);
                    // Below Nougat this key changes nothing, matching onCreate, which hides the
                    // quick settings row there.
                    if (NetworkUtils.isSdkAtLeastNougat()) {
                        if (isPurchased) {
                            quickSettingsTv.setVisibility(View.GONE);
                            preferences.setQuickSettings(true);
                        } else {
                            quickSettingsTv.setVisibility(View.VISIBLE);
                            preferences.setQuickSettings(false);
                        }
                        XTileService.requestTileUpdate(context);
                    }
                    return;
                case "is_purchased_light_mode":
                    Objects.requireNonNull(preferences);
                    Log.e("jdoe_melnovel", "SettingsActivity: onChange: isPurchasedLightMode: true");
                    lightModeTv.setVisibility(View.GONE);
                    preferences.setLightMode(true);
                    return;
                case "is_purchased_block_scheduler":
                    isPurchased = preferences.isPurchasedBlockScheduler();
                    Log.e("jdoe_melnovel", "SettingsActivity: onChange: isPurchasedBlockScheduler: " + isPurchased);
                    if (isPurchased) {
                        blockSchedulerTv.setVisibility(View.GONE);
                        // On purchase the feature is turned on only if it was off and
                        // applyBlockScheduler managed to set alarms. On failure the stored flag
                        // stays false and applyBlockScheduler has already shown its toast.
                        if (!preferences.isBlockScheduler()) {
                            if (applyBlockScheduler(SettingsActivity.this, true)) {
                                preferences.setBlockScheduler(true);
                            }
                        }
                    } else {
                        blockSchedulerTv.setVisibility(View.VISIBLE);
                        // When the purchase is lost, alarms are cancelled first and then the flag
                        // is cleared, whatever it was before.
                        applyBlockScheduler(SettingsActivity.this, false);
                        preferences.setBlockScheduler(false);
                    }
                    return;

                case "is_purchased_create_group":
                    isPurchased = preferences.isPurchasedCreateGroup();
                    Log.e("jdoe_melnovel", "SettingsActivity: onChange: isPurchasedCreateGroup: " + isPurchased);
                    // Unlike the other rows, the create-group label and switch are both hidden
                    // once the feature is bought.
                    if (isPurchased) {
                        createGroupTv.setVisibility(View.GONE);
                        createGroupSwitch.setVisibility(View.GONE);
                    } else {
                        createGroupTv.setVisibility(View.VISIBLE);
                        createGroupSwitch.setVisibility(View.VISIBLE);
                        // Losing the create-group purchase also removes empty app groups through
                        // groupManager.
                        groupManager.removeEmptyGroups();
                    }
                    return;
                case "is_purchased_profiles":
                    // This case hides the profiles label and switch on any notification and
                    // changes no preference.
                    Objects.requireNonNull(preferences);
                    Log.e("jdoe_melnovel", "SettingsActivity: onChange: isPurchasedProfiles: true");
                    profilesTv.setVisibility(View.GONE);
                    profilesSwitch.setVisibility(View.GONE);
                    return;


                default:
                    // Keys not listed above, such as plain preferences without a matching row, are
                    // ignored.
                    return;
            }
        }
    };


    // Schedules (enable) or cancels (disable) the blocking alarms; shows an error toast on failure
    public static boolean applyBlockScheduler(SettingsActivity activity, boolean enable) {
        // Enabling has three failure paths, each picking a message for the single toast at the
        // end. A stored "vpn_status" of -1 gives error 1, an enabled always-on VPN gives error 2,
        // and setting no alarm at all gives error 3. Disabling only cancels alarms and returns
        // true.
        if (enable) {
            int vpnStatus = activity.preferences.getInt("vpn_status");
            Context context;
            int messageId;
            if (vpnStatus == -1) {
                context = activity.context;
                messageId = R.string.set_alarm_error_1;
            } else if (NetworkUtils.isAlwaysOnVpnEnabled(activity.context)) {
                context = activity.context;
                messageId = R.string.set_alarm_error_2;
            } else {
                AlarmScheduler scheduler = activity.scheduler;
                // A null or empty result from groupByDay leaves isScheduled false and ends in
                // error 3.
                ArrayList<DayGroup> dayGroups = scheduler.ruleStore.groupByDay();
                boolean isScheduled = false;
                if (dayGroups != null && dayGroups.size() > 0) {
                    for (DayGroup dayGroup : dayGroups) {
                        for (ScheduleEntry entry : dayGroup.ranges) {
                            // Each range gets two setAlarm calls, one with true and one with
                            // false. One successful call anywhere is enough. Example: two day
                            // groups with one range each means four calls, and if all four return
                            // false the method toasts error 3 and returns false.
                            if (scheduler.setAlarm(entry, true)) {
                                isScheduled = true;
                            }
                            if (scheduler.setAlarm(entry, false)) {
                                isScheduled = true;
                            }
                        }
                    }
                }
                if (isScheduled) {
                    return true;
                }
                context = activity.context;
                messageId = R.string.set_alarm_error_3;
            }
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
            return false;
        }
        activity.scheduler.cancelAlarms();
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the request, the result and whether the result intent was null.
        Log.e("jdoe_melnovel", "SettingsActivity: onActivityResult:" + requestCode + ", " + resultCode + ", " + (data == null));
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is handled here: RESULT_OK opens the always-on dialog.
        if (requestCode == 100) {
            // Any result other than RESULT_OK or RESULT_CANCELED is ignored.
            if (resultCode == RESULT_OK)
                showAlwaysOnDialog();
            else if (resultCode == RESULT_CANCELED) {
                // On a cancel, the toast appears only on Nougat or later and only where always-on
                // is reported unsupported.
                if (NetworkUtils.isNougatOrLater()) {
                    boolean canConfirm = NetworkUtils.isAlwaysOnSupported();
                    if (!canConfirm) {
                        Toast.makeText(context, R.string.can_not_prepare_vpn_ask_to_check_always_on, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == 101) {
            if(usageStatsHelper.canGetUsageStats()) {
                if (!usageStatsHelper.canDrawOverlays()) {
                    permissionDialog = usageStatsHelper.showOverlayPermissionDialog(SettingsActivity.this, 102);
                }
                preferences.setAppMonitorEnabled(true);
                appMonitorSwitch.setChecked(true);
                reconnectVpn();
            }
        }
    }



    @Override
    public void onBackPressed() {
        Log.d("jdoe_melnovel", "SettingsActivity: onBackPressed");
        // Back handling goes to the dispatcher inherited from BaseActivity. The toolbar back
        // button and the home menu item both come through here.
        backPressedDispatcher.onBackPressed();
    }


    public final void showAlwaysOnDialog() {
        // The dialog is given an error flag that is true when no always-on VPN is enabled yet.
        boolean isErrorShow = !NetworkUtils.isAlwaysOnVpnEnabled(context);
        // A new dialog is built only when none exists or the previous one is closed, so repeated
        // clicks do not stack dialogs.
        if (vpnSetupDialog == null || !vpnSetupDialog.isShowing()) {
            vpnSetupDialog = DialogUtils.createAlwaysOnDialog(SettingsActivity.this, isErrorShow);
            vpnSetupDialog.show();
        }
    }



    /**
     * Looks up the first SkuDetails whose getSku() equals feature and launches that purchase. A null
     * list means product details never arrived, so the billing helper is torn down and rebuilt to
     * fetch them again.
     */
    public final void launchPurchase(String feature, String featureName) {
        // The volatile field is read once into a local, so the null check and the loop use the
        // same list even if a billing callback replaces it meanwhile.
        List<SkuDetails> skuDetailsList = skuDetails;
        boolean isLaunched;
        // With no list, the progress dialog is dismissed at once, billing is rebuilt, and the
        // method returns before the delayed dismissal below.
        if (skuDetailsList == null) {
            Log.d("jdoe_melnovel", "SettingsActivity: launchPurchase: detail list is null");
            Toast.makeText(context, context.getResources().getString(R.string.donate_unavailable_now), Toast.LENGTH_SHORT).show();
            progressHelper.dismissDialog();
            stopBillingHelper();
            initBillingHelper();
            return;
        } else {
            Iterator<SkuDetails> reversedSkuList = skuDetailsList.iterator();
            boolean isReversed = false;
            while (true) {
                // The loop ends at the first matching SKU or at the end of the list. A match
                // counts as launched only when donationHelper is non-null at that moment.
                if (!reversedSkuList.hasNext()) {
                    isLaunched = isReversed;
                    break;
                }
                SkuDetails sku = reversedSkuList.next();
                if (feature.equals(sku.getSku())) {
                    if (donationHelper != null) {
                        isReversed = true;
                        String msg = context.getString(R.string.purchasing_for_ps_feature_only, featureName);
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        donationHelper.launchPurchase(this, sku);
                    }
                    isLaunched = isReversed;
                    break;
                }
            }

        }
        // Example: for the list [a, b] and feature b with a live helper, the purchase launches and
        // the progress dialog is dismissed after 1000 ms. For feature c the loop runs to the end,
        // the "unavailable" toast shows, and the dismissal is posted with no delay.
        if (!isLaunched) {
            Toast.makeText(context, context.getResources().getString(R.string.donate_unavailable_now), Toast.LENGTH_SHORT).show();
        }
        ProgressHelper progressHelper = this.progressHelper;
        long duration = isLaunched ? 1000L : 0L;
        progressHelper.handler.postDelayed(new DismissDialogTask(progressHelper), duration);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("jdoe_melnovel", "SettingsActivity: onCreate");
        // The store must exist before setTheme, because the theme comes from the stored light mode
        // flag. setTheme must also come before setContentView, or the layout would inflate with
        // the old theme.
        preferences = new PreferenceStore(this);

        setTheme(preferences.isLightMode() ? R.style.AppThemeLight : R.style.AppThemeDark);
        setContentView(R.layout.activity_settings);

        // Assigned before any helper below, since they are all built from context.
        context = this;
        progressHelper = new ProgressHelper(this);


        profileDialog = new ProfileDialog(context);

        scheduler = new AlarmScheduler(context);
        groupManager = new AppGroupManager(
                context,
                null,
                null
        );

        appDao = new AppDao(context);
        usageStatsHelper = new PermissionHelper(context);

        // The extras may be absent, which leaves both fields null. An empty or null featureSku
        // skips the purchase at the end of onCreate.
        if (getIntent() != null) {
            featureSku = getIntent().getStringExtra("feature_sku");
            featureName = getIntent().getStringExtra("feature_name");
        }
        findViewById(R.id.action_bar_back_btn_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        // setup always on mode item
        alwaysOnModeSwitch = findViewById(R.id.always_on_mode_switch);
        LinearLayout alwaysOnModeLayout = findViewById(R.id.always_on_mode_layout);
        alwaysOnModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // prepareVpn returns an Object, and only an Intent result is used. Any other
                // result, including an Integer or null, goes straight to the always-on dialog.
                Object prepare = XVpnService.prepareVpn(SettingsActivity.this);
                Intent prepareIntent = null;
                if (!(prepare instanceof Integer) && (prepare instanceof Intent)) {
                    prepareIntent = (Intent) prepare;
                }
                if (prepareIntent == null) {
                    showAlwaysOnDialog();
                } else if (vpnRequestDialog == null || !vpnRequestDialog.isShowing()) {
                    // A non-cancelable dialog explains the request. OK starts the prepare intent
                    // through StartActivityClickListener, and Cancel goes to CancelClickListener.
                    vpnRequestDialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.vpn_connection_request)).setCancelable(false).setMessage(context.getString(R.string.request_vpn_permission_dialog_message)).setOnCancelListener(new CancelListener(SettingsActivity.this)).setPositiveButton(context.getResources().getString(R.string.ok), new StartActivityClickListener(SettingsActivity.this, prepareIntent)).setNegativeButton(context.getResources().getString(R.string.cancel), new CancelClickListener(SettingsActivity.this)).create();
                    vpnRequestDialog.show();
                }
            }
        });
        // Only the switch is hidden here. The row's layout still shows on Nougat or later, and
        // tapping it still runs the handler above.
        if (!NetworkUtils.isAlwaysOnSupported())
            alwaysOnModeSwitch.setVisibility(View.GONE);
        boolean isNougat = NetworkUtils.isNougatOrLater();

        if (isNougat) {
            alwaysOnModeLayout.setVisibility(View.VISIBLE);
        } else {
            alwaysOnModeLayout.setVisibility(View.GONE);
        }

        // == setup ignore battery optimization item
        ignoreBatteryOptimizationSwitch = findViewById(R.id.ignore_battery_optimization_switch);
        LinearLayout ignoreBatteryLayout = findViewById(R.id.ignore_battery_optimization_layout);
        ignoreBatteryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is created only on Marshmallow or later and only when none is
                // showing.
                if (NetworkUtils.isMarshmallowOrLater() && (batteryOptimizationDialog == null || !batteryOptimizationDialog.isShowing())) {
                    batteryOptimizationDialog = DialogUtils.createIgnoreBatteryDialog(context);
                }
            }
        });

        boolean isMarshmallow = NetworkUtils.isMarshmallowOrLater();
        if (isMarshmallow) {
            ignoreBatteryLayout.setVisibility(View.VISIBLE);
        } else {
            ignoreBatteryLayout.setVisibility(View.GONE);
        }

        // The recommended section holds the always-on row, shown on Nougat or later, and the
        // battery row, shown on Marshmallow or later. With neither, the whole section is hidden.
        // With exactly one, only the divider is hidden.
        if ((!isNougat) && (!isMarshmallow)) {
            findViewById(R.id.recommended_menu_layout).setVisibility(View.GONE);
        } else if (!isNougat || !isMarshmallow) {
            findViewById(R.id.recommended_menu_divider).setVisibility(View.GONE);
        }


        // == set up autoBlockNewApps item
        autoBlockNewAppsSwitch = findViewById(R.id.auto_block_new_apps_switch);
        autoBlockNewAppsTv = findViewById(R.id.auto_block_new_apps_3rd_tv);
        // The purchasable rows share one pattern: the switch shows the stored flag, the label
        // stays visible until the feature is bought, and the label is drawn at 80% opacity.
        autoBlockNewAppsSwitch.setChecked(preferences.isAutoBlockNewApps());
        autoBlockNewAppsTv.setVisibility(preferences.isPurchasedAutoBlockNewApps() ? View.GONE : View.VISIBLE);
        autoBlockNewAppsTv.setAlpha(0.8F);
        findViewById(R.id.auto_block_new_apps_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning the feature on without a purchase starts the purchase for featureSkus
                // index 0 and changes nothing else. Turning it off is allowed without checking the
                // purchase.
                boolean isAutoBlockNewAppsEnable = preferences.isAutoBlockNewApps();
                if (!isAutoBlockNewAppsEnable) {
                    if (!preferences.isPurchasedAutoBlockNewApps()) {
                        startPurchase(DonationBilling.featureSkus.get(0), context.getString(R.string.auto_block_new_apps));
                        return;
                    }
                    preferences.setAutoBlockNewApps(true);
                    autoBlockNewAppsSwitch.setChecked(true);
                    return;
                }
                preferences.setAutoBlockNewApps(false);
                autoBlockNewAppsSwitch.setChecked(false);
            }
        });

        // == setup viewBlockedDataUsage item
        viewBlockedDataUsageSwitch = findViewById(R.id.view_blocked_data_usage_switch);
        viewBlockedDataUsageTv = findViewById(R.id.view_blocked_data_usage_3rd_tv);
        viewBlockedDataUsageSwitch.setChecked(preferences.isViewBlockedDataUsage());
        viewBlockedDataUsageTv.setVisibility(preferences.isPurchasedViewBlockedDataUsage() ? View.GONE : View.VISIBLE);
        viewBlockedDataUsageTv.setAlpha(0.8F);
        findViewById(R.id.view_blocked_data_usage_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same gate as above with SKU index 1. Both the enable and the disable path end in
                // a VPN reconnect, while the purchase path returns before it.
                boolean isViewBlockedDataUsageEnable = preferences.isViewBlockedDataUsage();
                if (!isViewBlockedDataUsageEnable) {
                    if (!preferences.isPurchasedViewBlockedDataUsage()) {
                        startPurchase(DonationBilling.featureSkus.get(1), context.getString(R.string.view_blocked_data_usage));
                        return;
                    }
                    preferences.setViewBlockedDataUsage(true);
                    viewBlockedDataUsageSwitch.setChecked(true);
                } else {
                    preferences.setViewBlockedDataUsage(false);
                    viewBlockedDataUsageSwitch.setChecked(false);
                }
                reconnectVpn();
            }
        });

        // setup blockPerNetworkType item
        blockPerNetworkTypeSwitch = findViewById(R.id.block_per_network_type_switch);
        blockPerNetworkTypeTv = findViewById(R.id.block_per_network_type_3rd_tv);
        blockPerNetworkTypePreviewLayout = findViewById(R.id.block_per_network_type_preview_layout);
        blockPerNetworkTypeSwitch.setChecked(preferences.isBlockPerNetworkType());
        Objects.requireNonNull(preferences);
        // This row's label and preview are hidden whatever the purchase state, and its click
        // handler toggles without any purchase check.
        blockPerNetworkTypeTv.setVisibility(View.GONE);
        blockPerNetworkTypePreviewLayout.setVisibility(View.GONE);
        blockPerNetworkTypeTv.setAlpha(0.8F);
        findViewById(R.id.block_per_network_type_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isBlockPerNetworkTypeEnable = preferences.isBlockPerNetworkType();
                if (!isBlockPerNetworkTypeEnable) {
                    Objects.requireNonNull(preferences);
                    preferences.setBlockPerNetworkType(true);
                    blockPerNetworkTypeSwitch.setChecked(true);
                } else {
                    preferences.setBlockPerNetworkType(false);
                    blockPerNetworkTypeSwitch.setChecked(false);
                }
                // Every toggle of this row reconnects the VPN.
                reconnectVpn();
            }
        });

        // setup blockScheduler item
        blockSchedulerSwitch = findViewById(R.id.block_scheduler_switch);
        blockSchedulerTv = findViewById(R.id.block_scheduler_3rd_tv);
        blockSchedulerSwitch.setChecked(preferences.isBlockScheduler());
        blockSchedulerTv.setAlpha(0.8F);
        if(preferences.isPurchasedBlockScheduler()) {
            blockSchedulerTv.setVisibility(View.GONE);
        } else {
            blockSchedulerTv.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.block_scheduler_switch_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isBlockSchedulerEnable = preferences.isBlockScheduler();
                // Enabling needs the purchase (SKU index 7) and alarms that were actually set. If
                // applyBlockScheduler fails, the preference and switch stay off and its toast
                // explains why.
                if (!isBlockSchedulerEnable) {
                    if(!preferences.isPurchasedBlockScheduler()) {
                        startPurchase(DonationBilling.featureSkus.get(7), context.getString(R.string.block_scheduler));
                        return;
                    }
                    if (applyBlockScheduler(SettingsActivity.this, true)) {
                        preferences.setBlockScheduler(true);
                        blockSchedulerSwitch.setChecked(true);
                    }
                } else {
                    // Disabling cancels alarms before clearing the flag.
                    applyBlockScheduler(SettingsActivity.this, false);
                    preferences.setBlockScheduler(false);
                    blockSchedulerSwitch.setChecked(false);
                }
            }
        });

        // setup blocking time ranges dialog
        findViewById(R.id.block_scheduler_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsActivity host = SettingsActivity.this;
                ScheduleBuilder manager = scheduler.ruleStore;
                SchedulerHolder listener = new SchedulerHolder(scheduler);
                // The dialog and its adapter live on the ScheduleBuilder, so a second tap while it
                // is showing does nothing and onDestroy can clear both.
                if (manager.dialog == null || !manager.dialog.isShowing()) {
                    ArrayList<ScheduleEntry> rangeList = manager.store.loadTimeRanges();
                    // An empty stored list gets one default ScheduleEntry, so the dialog opens
                    // with a row to edit.
                    if (rangeList.size() < 1) {
                        rangeList.add(new ScheduleEntry());
                    }
                    manager.adapter = new ScheduleBuilder.RangeAdapter(host, R.layout.block_scheduler_range_item, rangeList, null);
                    // The buttons are given null listeners in the builder, because AlertDialog
                    // buttons exist only after show. Their real listeners are then set on the
                    // Button views directly, so a tap no longer dismisses the dialog on its own.
                    manager.dialog = new AlertDialog.Builder(host).setTitle(host.getString(R.string.blocking_time_ranges)).setAdapter(manager.adapter, null).setPositiveButton(R.string.save, null).setNeutralButton(R.string.add_range, null).create();
                    manager.dialog.show();
                    DialogUtils.setDialogOnBottom(manager.dialog);
                    ListView listView = manager.dialog.getListView();
                    listView.setSelector(android.R.color.transparent);
                    // setVerticalScrollbarThumbDrawable exists only from API 29 (Q), so older
                    // versions keep the default thumb.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        listView.setVerticalScrollbarThumbDrawable(host.getDrawable(R.color.list_view_scrollbar_thumb_color));
                    }
                    Button addButton = manager.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    addButton.setBackgroundResource(android.R.color.transparent);
                    addButton.setOnClickListener(new AddRangeListener(manager, listView));
                    manager.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveRangeListener(manager, host, listener));
                }
            }
        });

        // setup profiles item
        profilesSwitch = findViewById(R.id.profiles_switch);
        profilesTv = findViewById(R.id.profiles_3rd_tv);
        // The profiles switch is set unchecked and hidden here and in the observer, so this row
        // shows no switch state.
        profilesSwitch.setChecked(false);
        profilesTv.setAlpha(0.8F);
        Objects.requireNonNull(preferences);
        profilesTv.setVisibility(View.GONE);
        profilesSwitch.setVisibility(View.GONE);
        findViewById(R.id.profiles_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Objects.requireNonNull(preferences);
                profileDialog.show(context, false, null, preferences, new ProfileDialog.ProfileSelectListener() {

                    @Override
                    public void onProfileSelected(LogRecord profile) {
                        // A null selection is ignored. A chosen profile is applied by
                        // ProfileApplyTask on a new thread while the "please wait" progress dialog
                        // is shown.
                        if (profile != null) {
                            progressHelper.showDialog(R.string.please_wait, false);

                            new Thread(
                                    new ProfileApplyTask(
                                            SettingsActivity.this,
                                            profile
                                    )
                            ).start();
                        }
                    }
                });
            }
        });


        // setup lightMode item
        lightModeSwitch = findViewById(R.id.light_mode_switch);
        lightModeTv = findViewById(R.id.light_mode_3rd_tv);
        lightModeSwitch.setChecked(preferences.isLightMode());
        lightModeTv.setAlpha(0.8F);
        Objects.requireNonNull(preferences);
        // The light mode label is hidden unconditionally, and the click handler toggles without a
        // purchase check.
        lightModeTv.setVisibility(View.GONE);
        findViewById(R.id.light_mode_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isLightMode = preferences.isLightMode();
                // Only the preference and switch change here. The theme switches when the
                // observer's light mode case calls recreate.
                if (!isLightMode) {
                    Objects.requireNonNull(preferences);
                    preferences.setLightMode(true);
                    lightModeSwitch.setChecked(true);
                } else {
                    preferences.setLightMode(false);
                    lightModeSwitch.setChecked(false);
                }
            }
        });

        // setup quickSettings item
        quickSettingsSwitch = findViewById(R.id.quick_settings_switch);
        quickSettingsTv = findViewById(R.id.quick_settings_3rd_tv);
        LinearLayout quickSettingsLayout = findViewById(R.id.quick_settings_layout);
        quickSettingsTv.setAlpha(0.8F);
        // The quick settings row and its divider exist only on Nougat or later. Older versions get
        // neither the row nor the click listener below.
        if(NetworkUtils.isSdkAtLeastNougat()) {
            quickSettingsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.quick_settings_divider).setVisibility(View.VISIBLE);
            quickSettingsSwitch.setChecked(preferences.isQuickSettings());
            if(preferences.isPurchasedQuickSettings()) {
                quickSettingsTv.setVisibility(View.GONE);
            } else {
                quickSettingsTv.setVisibility(View.VISIBLE);
            }
        } else {
            quickSettingsLayout.setVisibility(View.GONE);
            findViewById(R.id.quick_settings_divider).setVisibility(View.GONE);
        }

        if(NetworkUtils.isSdkAtLeastNougat()) {
            quickSettingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isQuickSettingsEnable = preferences.isQuickSettings();
                    // Same gate with SKU index 5. After either toggle the tile is asked to
                    // refresh. The purchase path returns before that refresh.
                    if (!isQuickSettingsEnable) {
                        if (!preferences.isPurchasedQuickSettings()) {
                            startPurchase(DonationBilling.featureSkus.get(5), context.getString(R.string.quick_toggle_tile));
                            return;
                        }
                        preferences.setQuickSettings(true);
                        quickSettingsSwitch.setChecked(true);
                    } else {
                        preferences.setQuickSettings(false);
                        quickSettingsSwitch.setChecked(false);
                    }
                    XTileService.requestTileUpdate(context);
                }
            });
        }

        // setup profilesWidget item
        profilesWidgetSwitch = findViewById(R.id.profiles_widget_switch);
        profilesWidgetTv = findViewById(R.id.profiles_widget_3rd_tv);
        profilesWidgetSwitch.setChecked(preferences.isProfilesWidget());
        profilesWidgetTv.setAlpha(0.8F);
        if(preferences.isPurchasedProfilesWidget()) {
            profilesWidgetTv.setVisibility(View.GONE);
        } else {
            profilesWidgetTv.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.profiles_widget_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isProfilesWidgetEnable = preferences.isProfilesWidget();
                // Same gate with SKU index 6. After either toggle the home screen widget is asked
                // to refresh.
                if (!isProfilesWidgetEnable) {
                    if (!preferences.isPurchasedProfilesWidget()) {
                        startPurchase(DonationBilling.featureSkus.get(6), context.getString(R.string.profiles_widget));
                        return;
                    }
                    preferences.setProfilesWidget(true);
                    profilesWidgetSwitch.setChecked(true);
                } else {
                    preferences.setProfilesWidget(false);
                    profilesWidgetSwitch.setChecked(false);
                }
                XWidgetProvider.requestUpdate(context);
            }
        });

        // setup create group item
        createGroupSwitch = findViewById(R.id.create_group_switch);
        createGroupTv = findViewById(R.id.create_group_3rd_tv);
        // The create-group switch is only an indicator: it is never checked, and it is hidden once
        // the feature is bought.
        createGroupSwitch.setChecked(false);
        createGroupTv.setAlpha(0.8F);
        if(preferences.isPurchasedCreateGroup()) {
            createGroupTv.setVisibility(View.GONE);
            createGroupSwitch.setVisibility(View.GONE);
        } else {
            createGroupTv.setVisibility(View.VISIBLE);
            createGroupSwitch.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.create_group_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the purchase (SKU index 9) a purchase starts. With it, the create-group
                // dialog opens and reports back through ResultCallback.
                boolean isCreateGroupPurchased = preferences.isPurchasedCreateGroup();
                if(!isCreateGroupPurchased) {
                    startPurchase(DonationBilling.featureSkus.get(9), context.getString(R.string.create_app_group));
                    return;
                } else {
                    groupManager.showCreateGroupDialog(
                            true,
                            preferences,
                            new ResultCallback(SettingsActivity.this)
                    );
                }
            }
        });

        // == setup suspend when no network item
        Switch suspendWhenNoNetworkSwitch = findViewById(R.id.suspend_when_no_network_switch);
        suspendWhenNoNetworkSwitch.setChecked(preferences.isSuspendWhenNoNetwork());
        findViewById(R.id.suspend_when_no_network_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new value is stored as the text "true" or "false" under
                // "suspend_when_no_network".
                boolean checked = !preferences.isSuspendWhenNoNetwork();
                suspendWhenNoNetworkSwitch.setChecked(checked);
                preferences.putPreference("suspend_when_no_network", Boolean.toString(checked));
                // Only when enabling while the stored VPN status is 1 and no network is active,
                // the service is told at once to suspend. From Android O, startForegroundService
                // is used, since background service starts are restricted there. Failures are
                // logged only.
                if (checked && preferences.getVpnStatus() == 1 && !NetworkUtils.hasActiveNetwork(context)) {
                    Log.i("jdoe_melnovel", "SettingsActivity: suspendWhenNoNetworkSwitch: no network > request suspend");
                    try {
                        Intent intent = new Intent(context, XVpnService.class);
                        intent.setAction("action_suspend_vpn");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent);
                        } else {
                            context.startService(intent);
                        }
                    } catch (Exception e) {
                        Log.e("jdoe_melnovel", "XVpnService: sendSuspendVpn: " + e);
                    }
                }
            }
        });

        // setup app monitor item
        appMonitorSwitch = findViewById(R.id.app_monitor_switch);
        // A stored "enabled" state is kept only while usage access is still granted. If access was
        // revoked, the flag is cleared here and the VPN reconnects.
        if(preferences.isAppMonitorEnabled()) {
            if(usageStatsHelper.canGetUsageStats()) {
                appMonitorSwitch.setChecked(true);
            } else {
                appMonitorSwitch.setChecked(false);
                preferences.setAppMonitorEnabled(false);
                reconnectVpn();
            }
        } else {
            appMonitorSwitch.setChecked(false);
        }
        View tvGuideToSelect = findViewById(R.id.app_monitor_guide_tv);
        String value = preferences.getPreference("app_monitor_show_select_apps_guideline");
        // The guideline shows when the preference is missing or empty, or parses as true. It is
        // hidden once "false" has been stored.
        boolean showGuideLine = TextUtils.isEmpty(value) || Boolean.parseBoolean(value);
        if(!showGuideLine) {
            tvGuideToSelect.setVisibility(View.GONE);
        }
        findViewById(R.id.app_monitor_switch_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any tap on the switch row stores false under
                // "app_monitor_show_settings_guide_dialog", before any permission check.
                preferences.putPreference(
                        "app_monitor_show_settings_guide_dialog",
                        Boolean.toString(false)
                );
                boolean isAppMonitor = !preferences.isAppMonitorEnabled();
                if(isAppMonitor) {
                    // Enabling without usage access only shows the request dialog, whose Settings
                    // button uses request code 101, and returns without changing state.
                    // onActivityResult finishes the job.
                    if(!usageStatsHelper.canGetUsageStats()) {
                        SettingsActivity activity = SettingsActivity.this;
                        PermissionHelper helper = usageStatsHelper;
                        String message = activity.getString(R.string.dialog_request_op_get_usage_stats_message)
                                + "\n\n"
                                + activity.getString(R.string.app_monitor_ram_battery_warning);
                        permissionDialog = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialog_request_op_usage_stats_title)).setMessage(message).setCancelable(true).setNegativeButton(activity.getString(R.string.cancel), new DismissClickListener(helper)).setPositiveButton(activity.getString(R.string.settings), new UsageAccessClickListener(helper, activity, 101)).show();
                        return;
                    } else if(!usageStatsHelper.canDrawOverlays()) {
                        permissionDialog = usageStatsHelper.showOverlayPermissionDialog(SettingsActivity.this, 102);
                    }
                }
                appMonitorSwitch.setChecked(isAppMonitor);
                preferences.setAppMonitorEnabled(isAppMonitor);
                reconnectVpn();
            }
        });
        findViewById(R.id.app_monitor_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // load launchable apps of the main user that can show a warning
                String[] selectionArgs = new String[]{String.valueOf(0)};
                ArrayList<ListItem> appItems = new ArrayList<>();
                try (Cursor cursor = appDao.context.getContentResolver().query(ProviderUris.appsUri, null,
                        "user_id=? and is_launchable=1 and package!='dev.example.android.applocker' and package!='com.android.settings'",
                        selectionArgs, "name COLLATE NOCASE ASC")) {
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // A row that fails to convert, for example when getColumnIndex returns
                            // -1 for a missing column, is skipped silently. The rest of the list
                            // still loads.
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
                                appItems.add(new ListItem(app, null));
                            } catch (Exception ignored) {
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    // If the query itself fails, the error is logged and the dialog opens with an
                    // empty list.
                    StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), AppDao.logPrefix, "getAppsCanShowWarning: ", e, "jdoe_melnovel");
                }
                // listItems and listItemChecked are parallel to appItems by index. The
                // multi-choice listener updates listItemChecked, and the Done button reads it.
                int count = appItems.size();
                String[] listItems = new String[count];
                boolean[] listItemChecked = new boolean[appItems.size()];
                for (int i = 0; i < count; i++) {
                    AppEntry app = appItems.get(i).app;
                    listItems[i] = app.getLabel();
                    listItemChecked[i] = app.isShowingWarning;
                }
                permissionDialog = new AlertDialog.Builder(context).setTitle(R.string.app_monitor_select_dialog_title).setMultiChoiceItems(listItems, listItemChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                        listItemChecked[which] = isChecked;
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Dismissal runs after Done and after Cancel alike. The first dismissal
                        // hides the guideline for good and stores that choice. It then asks for
                        // overlay permission if it is still missing.
                        if(tvGuideToSelect.getVisibility() == View.VISIBLE) {
                            tvGuideToSelect.setVisibility(View.GONE);
                            preferences.putPreference(
                                    "app_monitor_show_select_apps_guideline",
                                    Boolean.toString(false)
                            );
                        }
                        if(!usageStatsHelper.canDrawOverlays()) {
                            permissionDialog = usageStatsHelper.showOverlayPermissionDialog(SettingsActivity.this, 102);
                        }
                    }
                }).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only rows whose checked state differs from the loaded value are written,
                        // by package name. The count covers every checked row. Example: loaded
                        // [true, false, false], and the user checks the second row: one update is
                        // written, count is 2, and the toast shows 2.
                        boolean changed = false;
                        int count = 0;
                        for (int i = 0; i < listItemChecked.length; i++) {
                            AppEntry app = appItems.get(i).app;
                            boolean isDiff = app.isShowingWarning != listItemChecked[i];
                            if (isDiff) {
                                ContentValues values = new ContentValues();
                                values.put("is_showing_warning", Integer.valueOf(listItemChecked[i] ? 1 : 0));
                                String[] whereArgs = {app.packageName};
                                // A failed update is ignored, but the row still counts as changed,
                                // so a reconnect can follow.
                                try {
                                    appDao.context.getContentResolver().update(ProviderUris.appsUri, values, "package=?", whereArgs);
                                } catch (Exception ignored) {
                                }
                                changed = true;
                            }
                            if (listItemChecked[i]) {
                                count++;
                            }
                        }
                        Toast.makeText(context, context.getString(R.string.selected_ps_apps, new Object[]{Integer.valueOf(count)}), Toast.LENGTH_SHORT).show();
                        // The VPN reconnects only when something changed and the app monitor is
                        // enabled.
                        if (changed) {
                            if (preferences.isAppMonitorEnabled()) {
                                reconnectVpn();
                            }
                        }

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
            }
        });

        // setup about item
        findViewById(R.id.about_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkUtils.openAppStore(context);
            }
        });

        // The observer is registered only after every view field is assigned, because onChange
        // touches them. notifyForDescendants is true, so changes to child URIs of the preference
        // URI are delivered too.
        context.getContentResolver().registerContentObserver(ProviderUris.preferenceUri, true, settingsObserver);

        // Billing starts before the optional purchase below, so startPurchase waits on a
        // connection that is already running.
        initBillingHelper();

        if (!TextUtils.isEmpty(featureSku)) {
            startPurchase(featureSku, featureName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("jdoe_melnovel", "SettingsActivity: onDestroy");
        // The observer is unregistered and nulled, so a repeat of this block cannot unregister it
        // twice.
        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }
        if (vpnRequestDialog != null && vpnRequestDialog.isShowing()) {
            vpnRequestDialog.dismiss();
        }
        if (vpnSetupDialog != null && vpnSetupDialog.isShowing()) {
            vpnSetupDialog.dismiss();
        }
        if (batteryOptimizationDialog != null && batteryOptimizationDialog.isShowing()) {
            batteryOptimizationDialog.dismiss();
        }
        if (progressHelper != null) {
            progressHelper.dismissDialog();
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (profileDialog != null) {
            profileDialog.dismiss();
        }
        // The time ranges dialog and adapter live on the scheduler's ScheduleBuilder and outlast
        // no single click, so they are closed and released here.
        if (scheduler != null) {
            ScheduleBuilder manager = scheduler.ruleStore;
            if (manager.dialog != null && manager.dialog.isShowing()) {
                manager.dialog.dismiss();
            }
            if (manager.adapter != null) {
                manager.adapter.clear();
                manager.adapter = null;
            }
        }
        // stopBillingHelper sets queryProductDetailsDone, which releases any thread still waiting
        // in startPurchase.
        stopBillingHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("jdoe_melnovel", "SettingsActivity: onResume");
        // The always-on and battery switches reflect system state that can change while the screen
        // is paused, so they are read again on every resume.
        if (NetworkUtils.isAlwaysOnSupported()) {
            if (NetworkUtils.isAlwaysOnVpnEnabled(this)) {
                alwaysOnModeSwitch.setChecked(true);
            } else {
                alwaysOnModeSwitch.setChecked(false);
            }
        }

        if (NetworkUtils.isMarshmallowOrLater()) {
            if (NetworkUtils.isIgnoringBatteryOptimizations(this)) {
                ignoreBatteryOptimizationSwitch.setChecked(true);
            } else {
                ignoreBatteryOptimizationSwitch.setChecked(false);
            }
        }

        try {
            if (donationHelper != null) {
                com.android.billingclient.api.BillingClient billingClient = donationHelper.billingClient;
                // Purchases are rechecked only when billingClient.isReady() is true. Exceptions are only
                // logged.
                if (billingClient != null && billingClient.isReady()) {
                    donationHelper.refreshCacheAndRecheckPurchases();
                    donationHelper.queryAllPurchases(true);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError("SettingsActivity: ", " onResume: recheckPurchases: ", e, "jdoe_melnovel");
        }
    }

    /**
     * A restart is requested only when the stored VPN status is 1 or 4. Any other status returns
     * true without action. On a failed restart, a toast shows, the status is set to 2, the ongoing
     * notification is replaced, and the method returns false. Exceptions are logged and also
     * return false.
     */
    public final boolean reconnectVpn() {
        try {
            int vpnStatus = preferences.getVpnStatus();
            if (vpnStatus == 1 || vpnStatus == 4) {
                Log.d("jdoe_melnovel", "SettingsActivity: purchase updated > reconnect vpn");
                if (!XVpnService.requestStartVpn(context, false, false, true, false)) {
                    Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn), Toast.LENGTH_SHORT).show();
                    preferences.setVpnStatus(2);
                    NotificationHelper notificationHelper = new NotificationHelper(context);
                    notificationHelper.cancelOngoingNotification();
                    notificationHelper.showOngoingNotificationVerbose(getApplicationContext(), null, preferences, null, -1L);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            ErrorLogger.logError("SettingsActivity: ", "purchase updated > reconnect vpn failed: ", e, "jdoe_melnovel");
            return false;
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item takes the same path as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void startPurchase(final String feature, final String featureName) {
        // The progress dialog is shown first. launchPurchase, or the delayed task it posts,
        // dismisses it.
        progressHelper.showDialog(R.string.please_wait, true);
        if (queryProductDetailsDone) {
            Log.d("jdoe_melnovel", "SettingsActivity: startPurchase: launchPurchase");
            launchPurchase(feature, featureName);
        } else {
            // wait up to 60 seconds for the product details before launching the purchase
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The wait budget starts at 60,000 ms and is reduced by 200 ms on each pass.
                    // An interrupted sleep still counts as a pass.
                    long period = TimeUnit.SECONDS.toMillis(60L);
                    Log.d("jdoe_melnovel", "SettingsActivity: startPurchase: waiting...");
                    // The loop polls every 200 ms and gives up after 60 s, which is at most 300
                    // polls. launchPurchase runs on the UI thread either way, unless the screen is
                    // gone, and handles a null list itself.
                    while (!queryProductDetailsDone) {
                        try {
                            Thread.sleep(200L);
                            period -= 200L;
                        } catch (Exception ignored) {
                        }
                        if (period <= 0) {
                            break;
                        }
                    }
                    Log.d("jdoe_melnovel", "SettingsActivity: startPurchase: wait done:" + queryProductDetailsDone);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // onDestroy released the wait: a launch now would open a billing
                            // connection that nothing ends.
                            if (!isDestroyed()) launchPurchase(feature, featureName);
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onProductDetails(List<SkuDetails> p) {
        Log.d("jdoe_melnovel", "SettingsActivity: " + "onProductsLoaded:" + (p == null ? "null" : p.size()));
        // The list is written before the flag. Both fields are volatile, so a thread that sees the
        // flag as true also sees this list.
        skuDetails = p;
        queryProductDetailsDone = true;

        try {
            if (donationHelper != null) {
                // Once details are in, cached purchases are refreshed and all purchases are
                // queried again. This can update purchased flags that settingsObserver then
                // applies.
                donationHelper.refreshCacheAndRecheckPurchases();
                donationHelper.queryAllPurchases(true);
            }
        } catch (Exception e) {
            ErrorLogger.logError("SettingsActivity: ", " onProductsLoaded: recheckPurchases: ", e, "jdoe_melnovel");
        }
    }

    @Override
    public void onProductDetailsError() {
        Log.d("jdoe_melnovel", "SettingsActivity: onFinishActivityNeeded");
        // A null list with the flag set sends launchPurchase into its null branch, which rebuilds
        // the billing helper.
        skuDetails = null;
        queryProductDetailsDone = true;
    }


    public final void initBillingHelper() {
        try {
            // The state is reset before the new connection, so a waiting startPurchase blocks
            // until the new callbacks arrive. The connection is opened for every SKU in
            // featureSkus.
            skuDetails = null;
            queryProductDetailsDone = false;
            donationHelper = new DonationBilling(context, "SettingsActivity: ", this);
            donationHelper.startConnection(DonationBilling.featureSkus, null, null, null);
        } catch (Exception e) {
            // If setup throws, the flag is set so that waiters do not sit out the full 60 seconds.
            // skuDetails stays null, so launchPurchase reports the purchase as unavailable.
            queryProductDetailsDone = true;
            ErrorLogger.logError("SettingsActivity: ", "initBillingHelper: ", e, "jdoe_melnovel");
        }
    }

    public final void stopBillingHelper() {
        try {
            skuDetails = null;
            // Setting the flag releases any waiting thread. The helper is nulled after
            // endConnection, so a repeat call does nothing, and launchPurchase cannot launch
            // through an ended helper.
            queryProductDetailsDone = true;
            if (donationHelper != null) {
                donationHelper.endConnection();
                donationHelper = null;
            }
        } catch (Exception e) {
            ErrorLogger.logError("SettingsActivity: ", "stopBillingHelper: ", e, "jdoe_melnovel");
        }
    }
}
