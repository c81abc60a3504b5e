/*
 * Drives SettingsActivity as a user would, through row clicks, dialog buttons, time pickers and
 * the main screen's popup menu. It checks the results in the preference store, the app database,
 * the alarm manager and the started intents. Paid features are tried both unpaid, where a toast
 * says donating is not available now, and bought, with a purchase in the billing client's test
 * data and the billing service registered. Much of the work runs on background threads, so the
 * helpers idle the main looper after every click, and waitFor polls until a condition holds.
 */
package dev.soldavo.android.melnovel.setting;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.groups.model.LogRecord;
import app.melnovel.support.PreferenceStore;
import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.MainScreen;
import dev.soldavo.android.melnovel.billing.PlayBilling;
import dev.soldavo.android.melnovel.lite.R;
import melnovel.db.AppDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore preferences = new PreferenceStore(app);
    private final AppDao appDao = new AppDao(app);
    /**
     * openSettingsFromMainMenu sets this field. The profile test uses it to reach the main menu
     * again after Settings finishes.
     */
    private MainActivity main;

    @After
    public void unpaid() {
        // buyBlockScheduler puts purchases into static test data; clearing it keeps the next test
        // from seeing the scheduler as bought.
        BillingClientImpl.setTestData(null, null);
    }

    @Test
    public void togglesAndAppMonitorAreStoredAndPaidToggleLeadsToPurchase() throws Exception {
        SettingsActivity settings = openSettingsFromMainMenu();

        // per network type is on by default, suspend off
        settings.findViewById(R.id.block_per_network_type_layout).performClick();
        settings.findViewById(R.id.suspend_when_no_network_layout).performClick();
        assertFalse(preferences.isBlockPerNetworkType());
        assertTrue(preferences.isSuspendWhenNoNetwork());

        // the app monitor on: usage access, off at first, is granted in the system settings it sends the user to
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is denied first, so turning the monitor on must pass through the
        // explanation dialog and the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        settings.findViewById(R.id.app_monitor_switch_layout).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent usageAccess = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usageAccess.getAction());
        assertFalse(preferences.isAppMonitorEnabled());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result is a cancel, yet the monitor turns on. The activity goes by the usage access
        // mode, which is now allowed, and not by the result code.
        shadowOf(settings).receiveResult(usageAccess, Activity.RESULT_CANCELED, null);
        assertTrue(preferences.isAppMonitorEnabled());
        assertTrue(settings.appMonitorSwitch.isChecked());

        // the app monitor's selection: Mail starts selected; unselect it, Done; the reopened list reads it back
        settings.findViewById(R.id.app_monitor_layout).performClick();
        assertTrue(((AlertDialog) latestDialog()).getListView().isItemChecked(0));
        clickFirstRow();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        settings.findViewById(R.id.app_monitor_layout).performClick();
        assertFalse(((AlertDialog) latestDialog()).getListView().isItemChecked(0));

        // a paid toggle while the billing stand-in answers unpaid: the purchase flow, not the feature
        settings.findViewById(R.id.auto_block_new_apps_layout).performClick();
        // The purchase check answers later, on the main looper, so idling is needed before the
        // toast can be seen.
        ShadowLooper.idleMainLooper();
        assertFalse(preferences.isAutoBlockNewApps());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.donate_unavailable_now)));
    }

    @Test
    public void profileIsSavedAndAppliedFromSettingsThenAppliedAndDeletedFromMainMenu() throws Exception {
        SettingsActivity settings = openSettingsFromMainMenu();
        // Mail's uid, 10102, gets a rule here. The resulting string is kept so it can be compared
        // after each apply.
        appDao.setVpnAndWifiBlocked(false, 10102, true, true);
        String rules = appDao.getUidsUseVpn();
        assertEquals("10102:1:1:0", rules);

        // save: the picker's "save current config", then the name prompt's Save (no name: the time is the name)
        settings.findViewById(R.id.profiles_layout).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        List<LogRecord> saved = settings.profileDialog.profileStore.getProfiles(false);
        assertEquals(1, saved.size());

        // apply it over other rules: the saved rules come back and MainActivity is told to reload
        appDao.setUseVpnForAll(false, true);
        settings.findViewById(R.id.profiles_layout).performClick();
        clickFirstRow();
        // Applying runs off the main thread. The result intent is set once it has finished, so the
        // test polls for that intent.
        waitFor(() -> shadowOf(settings).getResultIntent() != null);
        assertEquals(rules, appDao.getUidsUseVpn());
        assertEquals(saved.get(0).id, preferences.getProfileIdLastApplied());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertTrue(result.getBooleanExtra("data_changed", false));
        assertEquals(saved.get(0).id, ((LogRecord) result.getParcelableExtra("result_data")).id);
        // Finishing Settings hands the flow back to main, whose menu the rest of the test uses.
        settings.finish();

        // back on the main screen: apply it from the main menu's Profiles, then delete it from its row
        appDao.setUseVpnForAll(false, true);
        openMainMenuItem(R.id.menu_profiles);
        clickFirstRow();
        // Applying from the main menu gives no Settings result to watch, so the test waits on the
        // rules themselves.
        waitFor(() -> rules.equals(appDao.getUidsUseVpn()));
        openMainMenuItem(R.id.menu_profiles);
        ((AlertDialog) latestDialog()).getListView().getChildAt(0).findViewById(R.id.profile_delete_layout).performClick();
        // Deleting the profile that was last applied also resets the saved last-applied id to -1.
        assertTrue(main.profileManager.profileStore.getProfiles(false).isEmpty());
        assertEquals(-1L, preferences.getProfileIdLastApplied());
    }

    @Test
    public void paidBlockSchedulerArmsAlarmsThatStartAndStopBlocking() throws Exception {
        // This has to come before Settings opens, because Settings reads the purchases when it
        // starts.
        buyBlockScheduler();
        SettingsActivity settings = openSettingsFromMainMenu();
        // The purchase query finishes off the main thread, so the test waits until the flag is
        // stored.
        waitFor(preferences::isPurchasedBlockScheduler);
        // blocking has been turned on once and off again
        preferences.putPreference("vpn_status", "2");

        // Mondays 08:00 to 09:00 in the ranges dialog: a row added, the blank one deleted, saved
        AlertDialog ranges = openRanges(settings);
        // The neutral button adds a row, and then the first row is deleted. That leaves a single
        // row at position 0 for fillRow.
        press(ranges, DialogInterface.BUTTON_NEUTRAL);
        ranges.getListView().getChildAt(0).findViewById(R.id.range_item_delete_iv).performClick();
        // Idling lets the list lay out again, so getChildAt(0) returns the view of the remaining
        // row.
        ShadowLooper.idleMainLooper();
        fillRow(ranges, 8, 9);
        press(ranges, DialogInterface.BUTTON_POSITIVE);
        assertFalse(ranges.isShowing());
        assertEquals(1, settings.scheduler.ruleStore.store.loadTimeRanges().size());

        // arm: an alarm clock for the start and one for the end, on the next Monday
        settings.findViewById(R.id.block_scheduler_switch_layout).performClick();
        assertTrue(preferences.isBlockScheduler());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals("Mon 08:00", when(alarm(alarms, "action_start_vpn")));
        assertEquals("Mon 09:00", when(alarm(alarms, "action_stop_vpn")));

        // the start fires: blocking starts; the end fires while blocking runs: blocking stops
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarm(alarms, "action_start_vpn"));
        ShadowLooper.idleMainLooper();
        assertEquals("action_start_vpn", shadowOf(app).getNextStartedService().getAction());
        // No service actually ran the start intent, so status 1 is set by hand before the end
        // alarm fires.
        preferences.setVpnStatus(1);
        alarms.fireAlarm(alarm(alarms, "action_stop_vpn"));
        ShadowLooper.idleMainLooper();
        assertEquals("action_stop_vpn", shadowOf(app).getNextStartedService().getAction());
        // both are armed again for a Monday, so the scheduler stays on
        assertEquals("Mon 08:00", when(alarm(alarms, "action_start_vpn")));
        assertEquals("Mon 09:00", when(alarm(alarms, "action_stop_vpn")));
        assertTrue(preferences.isBlockScheduler());

        // disarm
        settings.findViewById(R.id.block_scheduler_switch_layout).performClick();
        assertFalse(preferences.isBlockScheduler());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void unpaidSchedulerIsLockedAndRangeEndingBeforeItsStartIsRefused() {
        // Settings is opened directly, with no purchase, so the scheduler switch leads to the
        // purchase flow.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.block_scheduler_switch_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.donate_unavailable_now)));
        assertFalse(preferences.isBlockScheduler());

        // The ranges dialog still opens while unpaid; only the switch is locked.
        AlertDialog ranges = openRanges(settings);
        fillRow(ranges, 9, 8);
        press(ranges, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.select_range_error_end_time_2), ShadowToast.getTextOfLatestToast());
        assertTrue(ranges.isShowing());
        assertTrue(settings.scheduler.ruleStore.store.loadTimeRanges().isEmpty());
    }

    /**
     * Returns the scheduled alarm whose PendingIntent holds the given action, read through the
     * shadow's saved intent. It returns null when none matches, and when then passes that null
     * through.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Formats the trigger time as a weekday and 24-hour time in US English, in the JVM's default
     * zone. An alarm at 08:00 on a Monday reads "Mon 08:00".
     */
    private static String when(ShadowAlarmManager.ScheduledAlarm alarm) {
        return alarm == null ? null : new SimpleDateFormat("EEE HH:mm", Locale.US).format(new Date(alarm.getTriggerAtMs()));
    }

    /**
     * Clicking the scheduler row builds the ranges dialog. After idling, the test takes the dialog
     * from the rule store's field rather than from the shadow's latest dialog.
     */
    private static AlertDialog openRanges(SettingsActivity settings) {
        settings.findViewById(R.id.block_scheduler_layout).performClick();
        ShadowLooper.idleMainLooper();
        return settings.scheduler.ruleStore.dialog;
    }

    /** The first row: its start and end through the time pickers, on Mondays. */
    private static void fillRow(AlertDialog ranges, int startHour, int endHour) {
        View row = ranges.getListView().getChildAt(0);
        // Both ends follow the same steps: click the time field, set the picker that opens, then
        // confirm it. The id chooses startHour or endHour, and the minutes are always 0.
        for (int id : new int[] {R.id.range_item_start_time_tv, R.id.range_item_end_time_tv}) {
            row.findViewById(id).performClick();
            TimePickerDialog picker = (TimePickerDialog) latestDialog();
            picker.updateTime(id == R.id.range_item_start_time_tv ? startHour : endHour, 0);
            press(picker, DialogInterface.BUTTON_POSITIVE);
        }
        row.findViewById(R.id.date_mon_tv).performClick();
    }

    /**
     * Opens the main screen's option popup, runs the chosen item as if it were tapped, and idles
     * so that whatever the item opens is shown.
     */
    private void openMainMenuItem(int id) {
        main.findViewById(R.id.menu_option_layout).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks row 0 of the latest list dialog through the ListView's item-click path, so its
     * listener runs just as it would for a tap.
     */
    private static void clickFirstRow() {
        ListView list = ((AlertDialog) latestDialog()).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    /** Polls, letting the main looper run, while the code works on its background threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 250 rounds of 20 ms, about 5 s. After each round it idles the main
        // looper so callbacks posted from background threads are delivered.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more after the loop, so a timeout fails the test instead
        // of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Clicks the button through its view and then idles, so any dialog it dismisses or opens has
     * settled. The dialog must be an AlertDialog, which TimePickerDialog is.
     */
    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first, so a dialog shown by a posted callback is already the latest one.
     */
    private static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The stand-in Play store holds the block scheduler as bought; its billing service is on the phone. */
    private void buyBlockScheduler() throws Exception {
        // Registering the service lets the billing client connect. The test data then offers the
        // product's details and a purchase with the same product id.
        PlayBilling.install();
        BillingClientImpl.setTestData(
                Collections.singletonList(new SkuDetails("{\"productId\":\"pid_feature_08\",\"type\":\"inapp\"}")),
                Collections.singletonList(new Purchase("{\"productId\":\"pid_feature_08\",\"purchaseToken\":\"t8\",\"purchaseState\":1,\"acknowledged\":true}")));
    }

    /** Mail is installed; the app starts from its launcher entry and Settings opens from the main menu. */
    private SettingsActivity openSettingsFromMainMenu() throws Exception {
        install("org.example.mail", "Mail", 10102);
        // This is an explicit launcher intent, the kind a home screen sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // MainActivity loads the installed apps into the database off the main thread. Waiting for
        // Mail's row means the later dialogs do not see an empty list.
        waitFor(() -> appDao.getAppByPackageName("org.example.mail", 0) != null);
        openMainMenuItem(R.id.menu_settings);
        // The menu starts Settings for a result. That intent is then built into a real activity,
        // so Settings gets the same extras.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Installs the package under the given label and uid and makes it launchable, so MainActivity
     * lists it when it loads apps.
     */
    private void install(String packageName, String label, int uid) {
        MainScreen.install(packageName, label, uid);
        MainScreen.launchable(packageName);
    }
}
