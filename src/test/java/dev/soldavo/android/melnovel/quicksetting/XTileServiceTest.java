/*
 * Checks the quick-settings tile from end to end: once its feature is bought, the tile's state
 * follows the saved blocking status, and each click starts or stops the VPN service. A click only
 * queues a service intent. VpnRunner delivers that intent to XVpnService and runs its queued work,
 * and onStartListening is called again after each click so the tile reads the new status.
 */
package dev.soldavo.android.melnovel.quicksetting;

import android.app.Application;
import android.service.quicksettings.Tile;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Collections;

import app.melnovel.support.PreferenceStore;
import dev.soldavo.android.melnovel.billing.DonationBilling;
import dev.soldavo.android.melnovel.billing.PlayBilling;
import dev.soldavo.android.melnovel.setting.SettingsActivity;
import dev.soldavo.android.melnovel.vpn.VpnRunner;
import tunnel.ShadowVpnBuilder;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class XTileServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore preferences = new PreferenceStore(app);

    /**
     * The billing test data is static, so it is cleared after each test; otherwise the purchase
     * set here would carry into later tests.
     */
    @After
    public void emptyStore() {
        BillingClientImpl.setTestData(null, null);
    }

    @Test
    public void boughtTileShowsTheStatusAndItsClickTurnsBlockingOnAndOff() throws Exception {
        // the tile is paid for: Settings finds its purchase in the Play store on opening and turns it on
        PlayBilling.install();
        BillingClientImpl.setTestData(null, Collections.singletonList(new Purchase(
                "{\"productId\":\"" + DonationBilling.featureSkus.get(5) + "\",\"purchaseToken\":\"t6\",\"purchaseState\":1,\"acknowledged\":true}")));
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // Idling lets Settings finish its billing callbacks and store the purchase before the tile
        // is built.
        ShadowLooper.idleMainLooper();

        VpnRunner.addApp("org.example.browser", 10101, true, true, false);
        // A null prepare result means consent is already given, so a start goes straight to
        // building the tunnel.
        ShadowVpnService.setPrepareResult(null);
        VpnRunner runner = new VpnRunner();
        XTileService tile = Robolectric.buildService(XTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        runner.runStartedServices();
        // The first click leaves status 1 and the second leaves 2. These are the same values the
        // master switch leaves in XVpnServiceTest.
        assertEquals(1, preferences.getVpnStatus());
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        runner.runStartedServices();
        assertEquals(2, preferences.getVpnStatus());
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
