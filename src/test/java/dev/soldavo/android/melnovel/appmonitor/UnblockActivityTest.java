/*
 * Drives the unblock screen end to end under Robolectric: two apps are registered, the app monitor
 * is turned on, the VPN service is started and its binder is served to bindService, and then the
 * screen's unblock button is clicked. The first assertions check that the screen finishes and the
 * browser drops out of the routed list. The last ones check that bringing another app to the front
 * routes the browser again. The order matters: the service must run before its binder is
 * registered, and the looper and the runner's work must be drained after the click before anything
 * is checked.
 */
package dev.soldavo.android.melnovel.appmonitor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import app.melnovel.support.PreferenceStore;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.vpn.VpnRunner;
import dev.soldavo.android.melnovel.vpn.XVpnService;
import melnovel.db.AppDao;
import tunnel.ShadowVpnBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class UnblockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One runner starts the service, hands out its binder and drives the foreground change, so
     * every step acts on the same service.
     */
    private final VpnRunner runner = new VpnRunner();

    @Test
    public void unblockForNowLiftsTheBlockThroughTheServiceUntilAnotherAppComesToTheFront() {
        VpnRunner.addApp("org.example.browser", 10101, true, true, true);
        VpnRunner.addApp("org.example.mail", 10102, true, true, true);
        new PreferenceStore(app).setAppMonitorEnabled(true);
        // A null prepare result makes VpnService.prepare report the VPN as already allowed, so the
        // start request needs no consent screen.
        ShadowVpnService.setPrepareResult(null);
        XVpnService.requestStartVpn(app, true, false, false, false);
        runner.runStartedServices();
        // Android hands the screen the running service's binder
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XVpnService.class),
                runner.service().onBind(new Intent(app, XVpnService.class)));

        // The package_name extra names the app the screen unblocks, here the browser.
        Intent open = new Intent(app, UnblockActivity.class).putExtra("package_name", "org.example.browser");
        UnblockActivity screen = Robolectric.buildActivity(UnblockActivity.class, open).setup().get();
        // Runs what setup posted to the main looper before the button is clicked.
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btn_unblock).performClick();
        ShadowLooper.idleMainLooper();
        // The click is delivered by idling the looper first; only then is the runner's queued work
        // run, so it sees the unblock request.
        runner.runQueuedWork();
        // Advances the main looper's clock by 500 ms so posts delayed within that span run before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(screen.isFinishing());
        assertEquals(1, new PreferenceStore(app).getVpnStatus());
        // Only mail is routed while the browser is unblocked.
        assertEquals(Collections.singletonList("org.example.mail"), VpnRunner.lastRouted());

        // leaving the app blocks it again
        runner.toFront("org.example.mail");
        // Started-service work runs again so the foreground change is acted on before checking.
        runner.runStartedServices();
        assertTrue(new AppDao(app).isUseVpnByPackage("org.example.browser", 0, 0));
        // Both apps are routed again, the browser listed first.
        assertEquals(Arrays.asList("org.example.browser", "org.example.mail"), VpnRunner.lastRouted());
    }
}
