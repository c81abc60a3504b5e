/*
 * Tests the foreground-app monitor end to end under Robolectric. The VPN service is started with
 * monitoring on, apps are brought to the front, and the test checks what screen the monitor starts
 * or what notification it posts.
 */
package app.monitor;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

import app.melnovel.support.NotificationHelper;
import app.melnovel.support.PreferenceStore;
import dev.soldavo.android.melnovel.MainScreen;
import dev.soldavo.android.melnovel.appmonitor.UnblockActivity;
import dev.soldavo.android.melnovel.vpn.VpnRunner;
import dev.soldavo.android.melnovel.vpn.XVpnService;
import tunnel.ShadowVpnBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class AppMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final VpnRunner runner = new VpnRunner();

    @Test
    public void monitoredBlockedAppInFrontOpensTheUnblockScreenOrWithoutOverlayPostsANotification() {
        // Browser is added through VpnRunner.addApp with all three flags set, while Mail is only
        // installed, with its label equal to its package name.
        VpnRunner.addApp("org.example.browser", 10101, true, true, true);
        MainScreen.install("org.example.mail", "org.example.mail", 10102);
        new PreferenceStore(app).setAppMonitorEnabled(true);
        // A null prepare result means VPN consent has already been given, so the start needs no
        // dialog.
        ShadowVpnService.setPrepareResult(null);
        XVpnService.requestStartVpn(app, true, false, false, false);
        // The requested start is run through the runner before any app comes to the front.
        runner.runStartedServices();

        ShadowSettings.setCanDrawOverlays(true);
        runner.toFront("org.example.browser");
        // getNextStartedActivity also consumes the intent, which is what gives the later null
        // check its meaning.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(UnblockActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("org.example.browser", screen.getStringExtra("package_name"));

        // an app not monitored opens nothing; without the overlay permission a notification comes instead
        runner.toFront("org.example.mail");
        ShadowSettings.setCanDrawOverlays(false);
        runner.toFront("org.example.browser");
        // Null here means that neither the switch to Mail nor the second switch to Browser started
        // a screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(NotificationHelper.NOTIFY_BLOCKED));
    }
}
