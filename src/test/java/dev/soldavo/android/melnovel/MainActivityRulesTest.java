/*
 * Tests MainActivity through its real list rows and master switch. MainScreen installs fake
 * packages and launches the screen, and clicks go through performClick. After each step the test
 * checks the stored AppDao rows and the VPN service intents. Status changes are written straight
 * into PreferenceStore, and the screen is expected to follow them.
 */
package dev.soldavo.android.melnovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import app.groups.model.AppEntry;
import app.groups.model.ListItem;
import app.melnovel.support.PreferenceStore;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.vpn.XVpnService;
import melnovel.db.AppDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: the app list at start, per-app and per-group rules, the master switch, installs and removals; run on its real rows and switch. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRulesTest {
    /**
     * All three share the test application, so the DAO reads the same rows that the screen writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDao apps = new AppDao(app);
    private final PreferenceStore preferences = new PreferenceStore(app);

    @Test
    public void installedAppsLoadUnderTheDefaultGroups() {
        MainScreen.install("org.example.browser", "Browser", 10101);
        // Uid 1001 is Android's phone uid, which is what puts this package into the phone group.
        MainScreen.install("com.android.phone", "Phone", 1001);
        MainActivity main = MainScreen.launch();

        // Phone's system uid puts it in the collapsed "Phone UID" group; the others go to the expanded "Others"
        assertNotNull(MainScreen.row(main, "System UID (0)"));
        // The number in brackets is the group's member count, and it is part of the row's text.
        assertNotNull(MainScreen.row(main, "Phone UID (1)"));
        assertNotNull(MainScreen.row(main, "Others (2)"));
        assertNotNull(MainScreen.row(main, "Browser"));
        // Phone has no row because its group starts collapsed, while Browser's group starts
        // expanded.
        assertNull(MainScreen.row(main, "Phone"));
        // New apps start with Wi-Fi unblocked.
        assertFalse(MainScreen.row(main, "Browser").findViewById(R.id.item_wifi_check_iv).isSelected());
    }

    @Test
    public void masterSwitchAsksForConsentAndFollowsTheVpnStatus() {
        MainActivity main = MainScreen.launch();
        // A non-null prepare result makes the screen ask for consent by starting that intent for a
        // result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));

        // the user refuses the VPN request: the code's own message, and the switch goes back off
        ShadowActivity.IntentForResult consent = switchAndAgree(main);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.can_not_prepare_vpn_ask_to_check_always_on), ShadowToast.getTextOfLatestToast());
        MainScreen.settle(main, 3);
        assertFalse(main.masterSwitch.isChecked());

        // the user allows it: the VPN service is asked to start
        consent = switchAndAgree(main);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        MainScreen.settle(main, 5);
        // Allowing consent leads to a start request to the VPN service, not to a status change;
        // the status arrives later.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(XVpnService.class.getName(), start.getComponent().getClassName());
        assertEquals("action_start_vpn", start.getAction());

        // the service reports "on" through vpn_status; the next tap asks it to stop
        preferences.setVpnStatus(1);
        MainScreen.settle(main, 3);
        // The switch follows the stored status, not the tap.
        assertTrue(main.masterSwitch.isChecked());
        // With status 1, the tap goes straight to a stop request with no consent dialog.
        main.vpnSwitchLayout.performClick();
        MainScreen.settle(main, 5);
        assertFalse(main.masterSwitch.isChecked());
        assertEquals("action_stop_vpn", shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Taps the switch, confirms the screen's own dialog and returns the system consent request
     * that follows.
     */
    private static ShadowActivity.IntentForResult switchAndAgree(MainActivity main) {
        main.vpnSwitchLayout.performClick();
        // The switch turns on before any consent has been given.
        assertTrue(main.masterSwitch.isChecked());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run, so the consent activity gets started.
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void appRowBlocksWifiMobileAndInternet() {
        MainScreen.install("org.example.browser", "Browser", 10101);
        MainActivity main = MainScreen.launch();

        MainScreen.click(main, "Browser", R.id.item_wifi_check_layout);
        // The flags are read as useVpn/blockedWifi/blockedMobile; blocking Wi-Fi alone also sets
        // useVpn.
        assertBlocked("org.example.browser", true, true, false);
        assertTrue(MainScreen.row(main, "Browser").findViewById(R.id.item_wifi_check_iv).isSelected());
        MainScreen.click(main, "Browser", R.id.item_mobile_check_layout);
        assertBlocked("org.example.browser", true, true, true);

        // without per-network blocking the row shows one internet toggle; a running VPN takes the change at once
        preferences.setBlockPerNetworkType(false);
        preferences.setVpnStatus(1);
        ShadowVpnService.setPrepareResult(null);
        // Twenty rounds let the list rebind, so the row shows the single internet toggle instead
        // of separate Wi-Fi and mobile toggles.
        MainScreen.settle(main, 20);
        // The app is already blocked on both networks, so the internet toggle clears all three
        // flags.
        MainScreen.click(main, "Browser", R.id.item_net_check_layout);
        assertBlocked("org.example.browser", false, false, false);
        // Even with status 1, the change is sent to the service as another start request.
        assertEquals("action_start_vpn", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void groupRowBlocksAndAllowsAllItsApps() {
        MainScreen.install("org.example.browser", "Browser", 10101);
        MainScreen.install("org.example.mail", "Mail", 10102);
        MainActivity main = MainScreen.launch();

        // A group row's toggle writes every member app; the count of 3 includes one entry besides
        // the two installed apps.
        MainScreen.click(main, "Others (3)", R.id.item_wifi_check_layout);
        assertBlocked("org.example.browser", true, true, false);
        assertBlocked("org.example.mail", true, true, false);
        // The group's mobile toggle reaches Mail as well, just as the Wi-Fi toggle did.
        MainScreen.click(main, "Others (3)", R.id.item_mobile_check_layout);
        assertBlocked("org.example.mail", true, true, true);

        // with every app blocked, the group's internet toggle allows them all
        preferences.setBlockPerNetworkType(false);
        MainScreen.settle(main, 20);
        MainScreen.click(main, "Others (3)", R.id.item_net_check_layout);
        assertBlocked("org.example.browser", false, false, false);
        assertBlocked("org.example.mail", false, false, false);
    }

    /**
     * xxhdpi makes rows taller in pixels, so the fixed 4000-pixel window holds fewer of them and
     * scrolling has to reuse row views.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void rowsKeepTheirAppsAfterScrollingToTheEnd() {
        // Thirty apps with uids 10710 to 10739.
        for (int i = 10; i < 40; i++) {
            MainScreen.install("org.example.garden" + i, "Garden " + i, 10700 + i);
        }
        MainActivity main = MainScreen.launch();
        RecyclerView list = main.findViewById(R.id.apps_list_view);
        int last = main.appListAdapter.getItemCount() - 1;
        // more rows than the window shows, so scrolling reuses row views
        assertTrue(list.getChildCount() <= last);

        // Scrolling to the last adapter position makes the rows near the end bind into recycled
        // views.
        list.scrollToPosition(last);
        MainScreen.settle(main, 3);
        View lastRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ListItem item = main.appListAdapter.items.get(list.getChildAdapterPosition(row));
            // Group rows are skipped; every visible app row must show the label of the item at its
            // adapter position.
            if (item.isApp()) {
                assertEquals(item.app.getLabel(), ((TextView) row.findViewById(R.id.item_name_tv)).getText().toString());
                lastRow = row;
            }
        }
        AppEntry shown = main.appListAdapter.items.get(list.getChildAdapterPosition(lastRow)).app;
        // A click on a recycled row must change the app that row now shows, not the app it showed
        // before.
        lastRow.findViewById(R.id.item_wifi_check_layout).performClick();
        MainScreen.settle(main, 10);
        assertBlocked(shown.packageName, true, true, false);
    }

    @Test
    public void appInstalledOrRemovedWhileOpenUpdatesTheList() {
        MainScreen.install("org.example.browser", "Browser", 10101);
        MainActivity main = MainScreen.launch();

        MainScreen.install("org.example.mail", "Mail", 10102);
        // The test sends the package broadcast itself after installing through the shadow package
        // manager.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.mail")));
        MainScreen.settle(main, 20);
        assertNotNull(MainScreen.row(main, "Mail"));

        shadowOf(app.getPackageManager()).deletePackage("org.example.browser");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.browser")));
        MainScreen.settle(main, 20);
        assertNull(MainScreen.row(main, "Browser"));
        // Removal deletes the stored row, not only the list row.
        assertNull(apps.getAppByPackageName("org.example.browser", 0));
    }

    private void assertBlocked(String packageName, boolean blocked, boolean wifi, boolean mobile) {
        AppEntry stored = apps.getAppByPackageName(packageName, 0);
        // Joining the three flags into one string makes a failure show all of them at once,
        // labelled with the package name.
        assertEquals(packageName, blocked + "/" + wifi + "/" + mobile,
                stored.useVpn + "/" + stored.blockedWifi + "/" + stored.blockedMobile);
    }
}
