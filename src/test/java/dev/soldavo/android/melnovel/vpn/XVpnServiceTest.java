/*
 * Tests XVpnService through the paths that start and stop it: the master switch with VPN consent,
 * the notification's off action, and network callbacks that suspend blocking or reroute it by
 * network type. VpnRunner plays the system's part, and the shadow VPN builder records each tunnel
 * together with the packages routed into it. The status reads 1 after starting, 2 after stopping
 * and 3 after losing the network.
 */
package dev.soldavo.android.melnovel.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.Collections;

import app.melnovel.support.NotificationHelper;
import app.melnovel.support.PreferenceStore;
import dev.soldavo.android.melnovel.MainScreen;
import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.lite.R;
import melnovel.db.AppDao;
import tunnel.ShadowVpnBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class XVpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore preferences = new PreferenceStore(app);
    /**
     * JUnit builds a new runner for each test, so the recorded tunnels start empty every time.
     */
    private final VpnRunner runner = new VpnRunner();

    @Test
    public void masterSwitchRoutesTheBlockedAppsIntoTheTunnelAndTheNotificationTurnsItOff() throws Exception {
        MainScreen.install("org.example.browser", "org.example.browser", 10101);
        MainScreen.install("org.example.mail", "org.example.mail", 10102);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDao apps = new AppDao(app);
        // MainActivity fills the database off the main thread. This loop waits up to 5 s, 100
        // rounds of 50 ms, for both apps to appear.
        for (int i = 0; i < 100 && apps.getAppCount() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Only the browser, uid 10101, gets a blocking rule, so it alone should be routed into the
        // tunnel.
        apps.setBlockedForUid(false, 10101, true);
        // on/off actions in the notification, as installs from before version 44 keep them
        preferences.putPreference("allow_on_off_via_notification", "true");

        // the switch asks for VPN consent first; the user agrees
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        main.findViewById(R.id.vpn_switch_layout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        // The prepare result is cleared before the consent is answered, so the next prepare finds
        // consent already given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // The main clock moves forward 250 ms, so delayed work after the consent result runs
        // before the started intents are replayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        runner.runStartedServices();

        assertEquals(1, preferences.getVpnStatus());
        assertEquals(1, ShadowVpnBuilder.tunnels.size());
        assertEquals(Collections.singletonList("org.example.browser"), ShadowVpnBuilder.tunnels.get(0).routed);
        assertTrue(main.masterSwitch.isChecked());
        Notification on = shadowOf(runner.service()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.net_blocker_is_turned_on), on.extras.getString(Notification.EXTRA_TITLE));

        // the notification's "turn off" action stops it
        assertEquals(app.getString(R.string.turn_off), on.actions[0].title.toString());
        // Sending the action's PendingIntent queues a service intent, and runStartedServices
        // delivers it to the same instance.
        on.actions[0].actionIntent.send();
        runner.runStartedServices();
        assertEquals(2, preferences.getVpnStatus());
        assertTrue(shadowOf(runner.service()).isStoppedBySelf());
        assertFalse(main.masterSwitch.isChecked());
        // The off notification is looked up by its id in the NotificationManager and offers the
        // turn-on action.
        Notification off = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationHelper.NOTIFY_OFF);
        assertEquals(app.getString(R.string.turn_on), off.actions[0].title.toString());
    }

    @Test
    public void noNetworkSuspendsAndEachNetworkTypeRoutesItsOwnBlockedApps() {
        VpnRunner.addApp("org.example.browser", 10101, true, false, false);
        VpnRunner.addApp("org.example.mail", 10102, false, true, false);
        preferences.putPreference("suspend_when_no_network", "true");
        ShadowVpnService.setPrepareResult(null); // the user agreed to the VPN before
        XVpnService.requestStartVpn(app, true, false, false, false);
        runner.runStartedServices();
        assertEquals(1, preferences.getVpnStatus());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The service registered this callback when it started. The test calls it directly to play
        // network changes.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network lost = connectivity.getAllNetworks()[0];
        // Networks are cleared before onLost, so none remains when it runs. The status becomes 3
        // without any queued work being run.
        shadowOf(connectivity).clearAllNetworks();
        callback.onLost(lost);
        assertEquals(3, preferences.getVpnStatus());

        callback.onAvailable(connect(connectivity, 101, ConnectivityManager.TYPE_WIFI));
        // Regaining a network rebuilds the tunnel on the handler thread. The queued work must run
        // before the status and routes are checked.
        runner.runQueuedWork();
        assertEquals(1, preferences.getVpnStatus());
        assertEquals(Collections.singletonList("org.example.browser"), VpnRunner.lastRouted());

        // Clearing first keeps Wi-Fi out of the list, so mobile is the only network.
        shadowOf(connectivity).clearAllNetworks();
        callback.onAvailable(connect(connectivity, 102, ConnectivityManager.TYPE_MOBILE));
        runner.runQueuedWork();
        assertEquals(1, preferences.getVpnStatus());
        assertEquals(Collections.singletonList("org.example.mail"), VpnRunner.lastRouted());
    }

    @Test
    public void eachStatusNotificationPostedOutsideTheServiceReplacesTheLast() {
        NotificationHelper helper = new NotificationHelper(app);
        // Whichever status is posted, cancelling and then posting must leave exactly one
        // notification.
        for (int status : new int[] {4, 3, 1, 2}) {
            preferences.setVpnStatus(status);
            helper.cancelOngoingNotification();
            helper.showOngoingNotificationVerbose(app, null, preferences, null, -1L);
            assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        }
    }

    /**
     * Builds a connected network of the given type under the given id and adds it to the shadow,
     * so getAllNetworks and its info report that network.
     */
    private static Network connect(ConnectivityManager connectivity, int netId, int type) {
        Network network = ShadowNetwork.newInstance(netId);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        return network;
    }
}
