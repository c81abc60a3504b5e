package dev.soldavo.android.melnovel.quicksetting;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.service.quicksettings.Tile;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;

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
import dev.soldavo.android.melnovel.setting.SettingsActivity;
import dev.soldavo.android.melnovel.vpn.VpnRunner;
import tunnel.ShadowVpnBuilder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class XTileServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore preferences = new PreferenceStore(app);

    @Test
    public void boughtTileShowsTheStatusAndItsClickTurnsBlockingOnAndOff() throws Exception {
        // the tile is paid for: Settings finds its purchase in the Play store on opening and turns it on
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        BillingClientImpl.setTestData(null, Collections.singletonList(new Purchase(
                "{\"productId\":\"" + DonationBilling.featureSkus.get(5) + "\",\"purchaseToken\":\"t6\",\"purchaseState\":1,\"acknowledged\":true}")));
        Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();

        VpnRunner.addApp("org.example.browser", 10101, true, true, false);
        ShadowVpnService.setPrepareResult(null);
        VpnRunner runner = new VpnRunner();
        XTileService tile = Robolectric.buildService(XTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        runner.runStartedServices();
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
