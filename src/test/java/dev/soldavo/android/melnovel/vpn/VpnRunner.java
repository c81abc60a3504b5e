/*
 * Lets the VPN tests run XVpnService inside Robolectric. Apps are added to both the package
 * manager and the app database, started-service intents are replayed into one ServiceController,
 * and the service's handler thread and the main looper are drained after each intent. toFront adds
 * usage statistics so the app monitor sees an app in the foreground, and lastRouted reads what the
 * newest tunnel routed. The constructor resets the recorded tunnels, so a runner must exist before
 * the tunnels a test checks.
 */
package dev.soldavo.android.melnovel.vpn;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.List;

import app.groups.model.AppEntry;
import dev.soldavo.android.melnovel.MainScreen;
import melnovel.db.AppDao;
import tunnel.ShadowVpnBuilder;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: installs apps with their rules, and runs XVpnService as Android does: every intent
 * sent to it goes to one running instance, followed by the work the service queues on its handler
 * thread.
 */
public class VpnRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This stays null until the first start intent arrives. After that, every later intent goes to
     * the same instance.
     */
    public ServiceController<XVpnService> vpn;
    /**
     * Holds the timestamp of the last toFront, so that each call is strictly later than the one
     * before.
     */
    private long lastUsed;

    public VpnRunner() {
        ShadowVpnBuilder.reset();
    }

    public static List<String> lastRouted() {
        // This throws when no tunnel has been built since the runner was made.
        return ShadowVpnBuilder.tunnels.get(ShadowVpnBuilder.tunnels.size() - 1).routed;
    }

    public XVpnService service() {
        return vpn.get();
    }

    public void runStartedServices() {
        Intent intent;
        // getNextStartedService is asked again after each delivery, so intents queued while
        // earlier ones run are delivered too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // a bind is listed here too, but only a start has an action
            if (XVpnService.class.getName().equals(intent.getComponent().getClassName()) && intent.getAction() != null) {
                if (vpn == null) {
                    vpn = Robolectric.buildService(XVpnService.class, intent).create();
                }
                vpn.withIntent(intent).startCommand(0, 1);
                runQueuedWork();
            }
        }
    }

    /** The handler thread's work (a setup waits up to 2 s for the old tunnel to close), then the main thread's. */
    public void runQueuedWork() {
        // idleFor moves the handler looper's clock forward 2 s and runs the work that falls due
        // within that time.
        shadowOf(vpn.get().handlerThread.getLooper()).idleFor(Duration.ofSeconds(2));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Brings an app to the front as usage stats show it: in use from now on (the interval stays open
     * for a minute, so a slow run still finds it in the monitor's window), used later than the last.
     */
    public void toFront(String packageName) {
        // For example, two calls in the same millisecond t get the timestamps t and t + 1.
        long now = lastUsed = Math.max(System.currentTimeMillis(), lastUsed + 1);
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(now).setLastTimeStamp(now + 60_000)
                        .setLastTimeUsed(now).setTotalTimeInForeground(1000).build());
        runQueuedWork();
    }

    /** An installed, launchable app blocked on Wi-Fi and/or mobile data, monitored when warned is set. */
    public static void addApp(String packageName, int uid, boolean wifi, boolean mobile, boolean warned) {
        MainScreen.install(packageName, packageName, uid);
        AppEntry app = new AppEntry(uid, uid, packageName, packageName);
        app.useVpn = wifi || mobile;
        app.blockedWifi = wifi;
        app.blockedMobile = mobile;
        app.isLaunchable = true;
        app.isShowingWarning = warned;
        new AppDao(RuntimeEnvironment.getApplication()).addApp(false, app);
    }
}
