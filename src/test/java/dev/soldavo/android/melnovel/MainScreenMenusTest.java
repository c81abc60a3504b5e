/*
 * Tests the main screen's menus, search, groups, popups and tip cards the way a user would. Each
 * helper taps a view only once it is shown and enabled, then settles the looper. Row checks poll
 * through waitFor because the list reloads on a background thread. Billing gets test purchases
 * through BillingClientImpl, which is reset after each test. Fresh-install starts are simulated by
 * rerunning XApplication.onCreate with a reset version.
 */
package dev.soldavo.android.melnovel;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.groups.model.AppGroup;
import app.groups.ui.GroupStore;
import app.melnovel.support.PreferenceStore;
import dev.soldavo.android.melnovel.billing.BillingActivity;
import dev.soldavo.android.melnovel.billing.DonationBilling;
import dev.soldavo.android.melnovel.billing.PlayBilling;
import dev.soldavo.android.melnovel.common.XApplication;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.setting.SettingsActivity;
import melnovel.db.AppDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from a fresh Robolectric application, so only the static billing data needs
 * resetting by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenusTest {

    @Test
    public void optionsMenuFiltersSortsAndBlocksAll() {
        MainScreen.install("org.example.mail", "Mail", 10101);
        MainScreen.install("org.example.browser", "Browser", 10102);
        // Only Browser gets a launcher entry, which the launchable-only filter relies on.
        MainScreen.launchable("org.example.browser");
        MainActivity main = MainScreen.launch();
        AppDao apps = new AppDao(main);

        // The first pick switches groups off, giving a flat list ordered by label.
        pick(main, R.id.menu_show_app_groups);
        assertRows(main, "Browser", "Mail", "Root");
        // Sorted by uid, Mail (10101) comes before Browser (10102).
        pick(main, R.id.menu_sort_by_uid);
        assertRows(main, "Root", "Mail", "Browser");
        pick(main, R.id.menu_show_only_system_apps);
        assertRows(main, "Root");
        // The filter also changes the list header's title.
        assertEquals(main.getString(R.string.system_apps), ((TextView) main.findViewById(R.id.apps_list_header_tv)).getText());
        pick(main, R.id.menu_show_only_launchable_apps);
        assertRows(main, "Browser");
        pick(main, R.id.menu_show_all_apps);
        assertRows(main, "Root", "Mail", "Browser");

        // Select-all blocks every app, including the "0root" entry that appears as Root.
        pick(main, R.id.menu_select_all);
        assertTrue(apps.getAppByPackageName("org.example.mail", 0).useVpn);
        assertTrue(apps.getAppByPackageName("0root", 0).useVpn);
        // This Wi-Fi tap is what puts Mail first under show-on-top and makes it the only app under
        // the recent filter.
        tapRow(main, "Mail", R.id.item_wifi_check_layout);
        pick(main, R.id.menu_show_on_top);
        assertRows(main, "Mail", "Root", "Browser");
        // A second pick turns show-on-top off again; the expected order then puts Mail last.
        pick(main, R.id.menu_show_on_top);
        assertRows(main, "Root", "Browser", "Mail");
        pick(main, R.id.menu_show_recent_apps);
        assertRows(main, "Mail");
        pick(main, R.id.menu_show_all_apps);
        assertRows(main, "Root", "Browser", "Mail");
        pick(main, R.id.menu_deselect_all);
        assertFalse(apps.getAppByPackageName("org.example.browser", 0).useVpn);
        assertFalse(apps.getAppByPackageName("0root", 0).useVpn);

        // groups come back collapsed
        pick(main, R.id.menu_show_app_groups);
        // Others (3) counts Mail, Browser and Root.
        assertRows(main, "Customizable (0)", "System UID (0)", "Phone UID (0)", "Others (3)");
    }

    @Test
    public void searchFindsByNameUidOrPackageAndEmptyQueryShowsRecentApps() {
        MainScreen.install("org.example.mail", "Mail", 10101);
        MainScreen.install("org.example.browser", "Browser", 10102);
        MainActivity main = MainScreen.launch();
        // Blocking Mail's Wi-Fi first is what makes Mail the recent app shown for an empty query.
        tapRow(main, "Mail", R.id.item_wifi_check_layout);

        // Opening search with no query shows the recent-apps label and the recent app under its
        // group.
        tap(main, main.findViewById(R.id.menu_search_layout));
        assertEquals(View.VISIBLE, main.findViewById(R.id.recent_apps_text_layout).getVisibility());
        assertRows(main, "Others (1)", "Mail");
        type(main, "brow");
        assertRows(main, "Others (1)", "Browser");
        // Any typed query hides the recent-apps label.
        assertEquals(View.GONE, main.findViewById(R.id.recent_apps_text_layout).getVisibility());
        // The same search box also matches uids and parts of package names.
        type(main, "10101");
        assertRows(main, "Others (1)", "Mail");
        type(main, "example.b");
        assertRows(main, "Others (1)", "Browser");

        // back closes the search
        main.onBackPressed();
        // Leaving search restores the full list with Others expanded.
        assertRows(main, "Customizable (0)", "System UID (0)", "Phone UID (0)", "Others (3)", "Mail", "Browser", "Root");
        assertEquals(View.VISIBLE, main.findViewById(R.id.app_bar_layout).getVisibility());
    }

    @Test
    public void groupsExpandSelectMoveRenameDeleteAndCreate() throws Exception {
        // the create-group feature, bought: the main screen's own purchase recheck finds it
        PlayBilling.install();
        // The Purchase is built from its JSON; its product id is the same featureSkus.get(9) SKU
        // that ResultCallback asks for.
        BillingClientImpl.setTestData(null, Collections.singletonList(new Purchase(
                "{\"productId\":\"" + DonationBilling.featureSkus.get(9) + "\",\"purchaseToken\":\"t1\",\"purchaseState\":1}")));
        MainScreen.install("org.example.mail", "Mail", 10101);
        MainScreen.install("org.example.browser", "Browser", 10102);
        MainActivity main = MainScreen.launch();
        // The screen's own recheck stores the flag, and the test polls until it appears.
        assertTrue(waitFor(main, () -> main.preferences.isPurchasedCreateGroup()));

        // Others starts expanded, so the first tap collapses it and the second tap expands it
        // again.
        tapRow(main, "Others (4)", R.id.item_layout);
        assertRows(main, "Customizable (0)", "System UID (0)", "Phone UID (0)", "Others (4)");
        tapRow(main, "Others (4)", R.id.item_layout);
        // The lowercase "com.android.vending" sits between Browser and Mail, so the label order
        // ignores letter case.
        assertRows(main, "Customizable (0)", "System UID (0)", "Phone UID (0)", "Others (4)", "Browser", "com.android.vending", "Mail", "Root");

        // select Browser and Mail, then move them to a new group from the group bar
        longPress(main, "Browser");
        // choose takes menu item ids; 0 here starts selection with Browser ticked.
        choose(main, 0);
        // In selection mode, a row tap ticks the app instead of opening its popup.
        tapRow(main, "Mail", R.id.item_layout);
        assertEquals(main.getString(R.string.ps_selected, 2), ((TextView) main.findViewById(R.id.selected_items_count_tv)).getText());
        tap(main, main.findViewById(R.id.group_menu_more_layout));
        // Item 1 of the group bar's menu moves the selection to a new group, named in the dialog
        // that follows.
        choose(main, 1);
        enterName(main, "Work");
        assertEquals(main.getString(R.string.moved_ps_apps_to_ps_group, 2, "Work"), ShadowToast.getTextOfLatestToast());
        // The new group appears after Customizable, expanded with its two apps, and Others drops
        // from 4 to 2.
        assertRows(main, "Customizable (0)", "Work (2)", "Browser", "Mail", "System UID (0)", "Phone UID (0)", "Others (2)", "com.android.vending", "Root");
        assertEquals("Work", groupOf(main, "org.example.mail"));

        // one app back out of it, the other to another group
        longPress(main, "Mail");
        // Item 3 of the app menu returns Mail to its default group.
        choose(main, 3);
        assertEquals("Others", groupOf(main, "org.example.mail"));
        assertRow(main, "Work (1)");
        longPress(main, "Browser");
        // Item 2 opens a list of groups; the wanted item is found by its label, not by a fixed
        // position.
        choose(main, 2);
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(groups).clickOnItem(Arrays.asList(shadowOf(groups).getItems()).indexOf("Customizable"));
        tap(main, groups.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Customizable", groupOf(main, "org.example.browser"));
        assertRow(main, "Customizable (1)");

        // the emptied group: rename, then delete; then a new one from the options menu
        longPress(main, "Work (0)");
        // On a group row, item 0 renames the group and item 1 deletes it after confirmation.
        choose(main, 0);
        enterName(main, "Job");
        assertRow(main, "Job (0)");
        longPress(main, "Job (0)");
        choose(main, 1);
        tap(main, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Deletion shows only after a reload, so the test waits for the row to disappear.
        assertTrue(waitFor(main, () -> MainScreen.row(main, "Job (0)") == null));
        pick(main, R.id.menu_create_new_group);
        // A name that already exists is refused with a toast, and the next enterName still finds a
        // dialog that takes a name.
        enterName(main, "Customizable");
        assertEquals(main.getString(R.string.group_name_already_exists), ShadowToast.getTextOfLatestToast());
        enterName(main, "Games");
        assertRow(main, "Games (0)");
    }

    @Test
    public void groupMistakesGetTheirMessagesAndUnpaidCreateLeadsToThePurchase() {
        MainScreen.install("org.example.mail", "Mail", 10101);
        MainScreen.install("org.example.browser", "Browser", 10102);
        MainScreen.install("com.android.phone", "Dialer", 1001);
        MainActivity main = MainScreen.launch();

        // an app of a built-in uid group stays where it is
        tapRow(main, "Phone UID (1)", R.id.item_layout);
        // A long press on an app in a built-in uid group is refused with a toast instead of
        // opening a menu.
        longPress(main, "Dialer");
        assertEquals(main.getString(R.string.can_not_customize_this_group), ShadowToast.getTextOfLatestToast());

        // the group bar with its only selected app unticked again
        longPress(main, "Browser");
        choose(main, 0);
        // Tapping the only ticked app unticks it, which leaves the selection empty.
        tapRow(main, "Browser", R.id.item_layout);
        tap(main, main.findViewById(R.id.group_menu_more_layout));
        assertEquals(main.getString(R.string.no_items_selected), ShadowToast.getTextOfLatestToast());
        tap(main, main.findViewById(R.id.group_menu_close_btn));

        // not bought: creating a group offers the feature, which leads to its purchase in Settings
        pick(main, R.id.menu_create_new_group);
        // The unpurchased offer lists the feature as item 0; choosing it opens SettingsActivity
        // with that feature's SKU.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent purchase = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(DonationBilling.featureSkus.get(9), purchase.getStringExtra("feature_sku"));
        // This query still returns one group, so nothing was created before payment.
        assertEquals(1, new GroupStore(main).getGroups(true, -2).size());
    }

    @Test
    public void appPopupMenuLaunchesOpensAppInfoAndHeaderMenuShowsGuide() {
        MainScreen.install("org.example.mail", "Mail", 10101);
        MainScreen.install("org.example.browser", "Browser", 10102);
        MainScreen.launchable("org.example.browser");
        MainActivity main = MainScreen.launch();

        tapRow(main, "Browser", R.id.item_layout);
        // A plain row tap opens the app's popup list, and Launch starts the activity that
        // launchable added.
        popupItem(main, R.string.launch);
        assertEquals("org.example.browser.Main", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapRow(main, "Mail", R.id.item_layout);
        popupItem(main, R.string.launch);
        // Mail has no launcher entry, so the same item only shows a toast.
        assertEquals(main.getString(R.string.this_app_has_no_launchable_activity), ShadowToast.getTextOfLatestToast());
        tapRow(main, "Mail", R.id.item_layout);
        popupItem(main, R.string.app_info);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // App info opens the system details screen for the package URI.
        assertEquals("package:org.example.mail", info.getDataString());

        // the header icon's menu: Guide brings the closed guide card back
        tap(main, main.findViewById(R.id.guide_tip_card_close_btn));
        assertEquals(View.GONE, main.findViewById(R.id.guide_tip_card_layout).getVisibility());
        // The header icon opens a popup list of string resource items, like the row popup.
        tap(main, main.findViewById(R.id.net_blocker_icon_layout));
        popupItem(main, R.string.guide);
        assertEquals(View.VISIBLE, main.findViewById(R.id.guide_tip_card_layout).getVisibility());
    }

    @Test
    public void tipCardsOpenTheirScreensAndStayClosed() {
        MainActivity main = MainScreen.launch();
        PreferenceStore preferences = main.preferences;
        View guide = main.findViewById(R.id.guide_tip_card_layout);
        View donate = main.findViewById(R.id.donate_tip_card_layout);
        View battery = main.findViewById(R.id.battery_optimization_tip_card_layout);
        // On a first start the guide and donate cards show, while the other-apps card does not.
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(View.VISIBLE, donate.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ads_tip_card_layout).getVisibility());

        tap(main, guide);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, donate);
        assertEquals(BillingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the VPN service, on starting, asks for the always-on and battery tips and reports status 1
        preferences.setShowAlwaysOnTip(true);
        preferences.setShowIgnoreBatteryOptimizationTip(true);
        // Writing these preferences is how the screen learns of the changes; five settle rounds
        // give it time to react.
        preferences.setVpnStatus(1);
        MainScreen.settle(main, 5);
        // always-on is only handled below Android S; the battery advice comes first as a dialog
        assertEquals(View.GONE, main.findViewById(R.id.always_on_tip_card_layout).getVisibility());
        // The battery card stays hidden while its advice is shown as a dialog instead.
        assertEquals(View.GONE, battery.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.ignore_battery_optimization), shadowOf(dialog).getTitle());
        // Declining the dialog leaves the advice for the card on the next start.
        tap(main, dialog.getButton(AlertDialog.BUTTON_NEGATIVE));

        tap(main, main.findViewById(R.id.guide_tip_card_close_btn));
        tap(main, main.findViewById(R.id.donate_tip_card_close_btn));
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(View.GONE, donate.getVisibility());

        // next start: the closed cards stay away, the battery card shows, other apps take the guide's place
        main = MainScreen.launch();
        assertEquals(View.GONE, main.findViewById(R.id.guide_tip_card_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.donate_tip_card_layout).getVisibility());
        // The card view is looked up again because the new launch built a new activity.
        battery = main.findViewById(R.id.battery_optimization_tip_card_layout);
        tap(main, battery);
        tap(main, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // The card hides once the settings screen has been opened.
        assertEquals(View.GONE, battery.getVisibility());
        tap(main, main.findViewById(R.id.ads_tip_card_layout));
        // The other-apps card opens a store link with the market scheme and then hides.
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
        assertEquals(View.GONE, main.findViewById(R.id.ads_tip_card_layout).getVisibility());
    }

    @Test
    public void donateCardReturnsOnTheStartAfterItsHiddenPeriodEnds() {
        MainActivity main = MainScreen.launch();
        tap(main, main.findViewById(R.id.donate_tip_card_close_btn));
        // the tenth counted open is still hidden; the next start ends the period but stays hidden
        main.preferences.setOpenAppCount(10);
        // Three launches in a row, each checked in order against one expected visibility.
        for (int visibility : new int[] {View.GONE, View.GONE, View.VISIBLE}) {
            main = MainScreen.launch();
            assertEquals(visibility, main.findViewById(R.id.donate_tip_card_layout).getVisibility());
        }
    }

    @Test
    public void otherAppsCardListsOnlyTheMakersAppsThatAreMissing() {
        installOtherApp("applocker", 10500);
        installOtherApp("filelocker", 10501);
        installOtherApp("texteditor", 10502);
        MainActivity main = freshInstallPastTheGuide();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ads_tip_card_layout).getVisibility());
        assertEquals(main.getString(R.string.ads_description_title) + "\n\u2022 " + main.getString(R.string.ads_description_secure_note),
                ((TextView) main.findViewById(R.id.ads_tip_card_text)).getText().toString());

        installOtherApp("securenote", 10503);
        // With all four apps installed, none is missing and the card stays away.
        assertEquals(View.GONE, freshInstallPastTheGuide().findViewById(R.id.ads_tip_card_layout).getVisibility());
    }

    /** Installs one of the maker's apps; the phone has an icon for every installed app, and the app checks installs by it. */
    private static void installOtherApp(String name, int uid) {
        MainScreen.install("dev.example.android." + name, name, uid);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("dev.example.android." + name, new ColorDrawable());
    }

    /** The app's start as on a fresh install, then the main screen's second start, after the guide card is closed. */
    private static MainActivity freshInstallPastTheGuide() {
        XApplication app = (XApplication) RuntimeEnvironment.getApplication();
        new PreferenceStore(app).putPreference("version_code", "-1");
        // onCreate is run again on the already-created application after its stored version has
        // been reset.
        app.onCreate();
        MainActivity main = MainScreen.launch();
        // The first start shows the guide card; closing it is what lets the second start show the
        // other-apps card in its place.
        tap(main, main.findViewById(R.id.guide_tip_card_close_btn));
        return MainScreen.launch();
    }

    @After
    public void resetStore() {
        // The billing test data is static, so it is cleared here; otherwise the purchase would
        // reach later tests.
        BillingClientImpl.setTestData(null, null);
    }

    /** The name of the group an app is stored in. */
    private static String groupOf(MainActivity main, String packageName) {
        // The app's stored group id is matched against every group, so null means the id belongs
        // to none of them.
        long id = new AppDao(main).getAppByPackageName(packageName, 0).appGroupId;
        for (AppGroup group : new GroupStore(main).getGroups(true, Integer.MAX_VALUE)) {
            if (group.id == id) {
                return group.getName();
            }
        }
        return null;
    }

    /** Picks an item of the list popup on screen (its items are string resource ids). */
    private static void popupItem(MainActivity main, int titleRes) {
        // The list popup is found through the application shadow, which records the latest popup
        // window shown.
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are boxed string resource ids, so equals against the int title works through
            // autoboxing.
            if (list.getItemAtPosition(i).equals(titleRes)) {
                // performItemClick returns true only when an item-click listener handled the
                // click.
                assertTrue(list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i)));
                MainScreen.settle(main, 2);
                return;
            }
        }
        // Failing with the item's text makes a missing entry easy to read.
        throw new AssertionError("no item " + main.getString(titleRes));
    }

    /** Polls, a bounded number of rounds, while the list loads on its background thread. */
    private static boolean waitFor(MainActivity main, BooleanSupplier condition) {
        // Up to 100 rounds of about 50 ms real sleep and 100 ms looper time each: roughly 5 s real
        // time and 10 s looper time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            MainScreen.settle(main, 1);
        }
        // Returns the final check instead of failing, so callers decide whether to assert.
        return condition.getAsBoolean();
    }

    private static void assertRows(MainActivity main, String... expected) {
        // The wait result is ignored; the assertEquals that follows gives a readable list
        // difference on timeout.
        waitFor(main, () -> names(main).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), names(main));
    }

    /** The row, once the list shows it and takes taps (its overlay is gone after a load). */
    private static View assertRow(MainActivity main, String name) {
        View overlay = main.findViewById(R.id.apps_list_view_overlay);
        // The failure message prints the names currently shown.
        assertTrue("no row " + name + " in " + names(main),
                waitFor(main, () -> MainScreen.row(main, name) != null && overlay.getVisibility() == View.GONE));
        return MainScreen.row(main, name);
    }

    private static void tapRow(MainActivity main, String rowName, int viewId) {
        tap(main, assertRow(main, rowName).findViewById(viewId));
    }

    private static void tap(MainActivity main, View view) {
        // A view that never becomes shown and enabled fails the test, instead of taking a click a
        // user could not make.
        assertTrue(waitFor(main, () -> view.isShown() && view.isEnabled()));
        view.performClick();
        MainScreen.settle(main, 5);
    }

    private static void type(MainActivity main, String query) {
        // Passing false sets the text without submitting, so the results come from the query-text
        // change.
        main.searchView.setQuery(query, false);
        MainScreen.settle(main, 10);
    }

    private static void longPress(MainActivity main, String rowName) {
        View row = assertRow(main, rowName).findViewById(R.id.item_layout);
        // performLongClick returns true only when a listener consumed the press, so an unhandled
        // press fails the test.
        assertTrue(waitFor(main, () -> row.isShown() && row.isEnabled()) && row.performLongClick());
        MainScreen.settle(main, 2);
    }

    /** Picks an item of the popup menu on screen. */
    private static void choose(MainActivity main, int itemId) {
        // Runs the menu item by id with no flags, as a tap on it would.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0));
        MainScreen.settle(main, 10);
    }

    /** Types a name into the group name dialog and presses Done. */
    private static void enterName(MainActivity main, String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is expected to hold the name field as its second child.
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) layout.getChildAt(1)).setText(name);
        tap(main, dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Opens the options menu from its bar button and picks an item, as a user does. */
    private static void pick(MainActivity main, int itemId) {
        tap(main, main.findViewById(R.id.menu_option_layout));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Checking visibility first limits the test to items a user could see in that menu state.
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        assertTrue(popup.getMenu().performIdentifierAction(itemId, 0));
        MainScreen.settle(main, 10);
    }

    private static List<String> names(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.apps_list_view);
        List<String> names = new ArrayList<>();
        // Rows are read in child order, which is top-to-bottom order on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name_tv)).getText().toString());
        }
        return names;
    }
}
