/*
 * Registers a service under the Play store's package in Robolectric's package manager and gives it
 * the billing bind intent filter, so the app's billing client finds a service to bind to. The
 * tests call install before they set billing test data.
 */
package dev.soldavo.android.melnovel.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the Play store's billing service on the phone, which the app binds to before any billing call. */
public final class PlayBilling {
    private PlayBilling() {
    }

    public static void install() {
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        Context context = RuntimeEnvironment.getApplication();
        // Because addServiceIfNotPresent adds nothing when the service is already there, install
        // can run once per test without duplicating it.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(context.getPackageManager()).addIntentFilterForService(play,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }
}
