/*
 * Checks what the application does when it starts: it creates notification channels and default
 * groups, and it restarts blocking that was on at shutdown. The test sends shutdown and boot
 * broadcasts to the app's receivers and idles the main looper so they are delivered. It then calls
 * onCreate again to replay the start that follows a reboot.
 */
package dev.soldavo.android.melnovel.common;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.groups.ui.GroupStore;
import app.melnovel.support.PreferenceStore;
import dev.soldavo.android.melnovel.vpn.XVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XApplicationTest {

    @Test
    public void startUpMakesChannelsAndDefaultGroupsAndResumesBlockingThatWasOnAtShutdown() {
        XApplication app = (XApplication) RuntimeEnvironment.getApplication();
        assertEquals(4, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
        GroupStore groups = new GroupStore(app);
        assertTrue(groups.containsDefaultId(1000) && groups.containsDefaultId(1001) && groups.containsDefaultId(-1));
        // A fresh start, with no saved status, starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // blocking is on when the phone shuts down; after the reboot the app's start resumes it
        PreferenceStore preferences = new PreferenceStore(app);
        preferences.setVpnStatus(1);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        // Shutdown turns the saved status from 1 into 3. That stored 3 is what the later start
        // acts on.
        assertEquals(3, preferences.getVpnStatus());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Robolectric already ran onCreate once before the test, so this second call plays the
        // start after the reboot.
        app.onCreate();
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals(XVpnService.class.getName(), resume.getComponent().getClassName());
        assertEquals("action_start_vpn", resume.getAction());
    }
}
