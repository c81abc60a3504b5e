/*
 * Exercises the billing flows under Robolectric with PlayBilling installed before each test and
 * the billing test data cleared after it. The tests cover the donate screen when the store returns
 * no products, the donate screen with prices loaded and a purchase started, a paid Settings
 * feature that unlocks on purchase and locks again once the purchase is gone, and the job service
 * consuming a pending donation. Billing answers arrive on a worker thread and are posted to the
 * main thread, so most checks go through await, which sleeps and idles the main looper until a
 * condition holds.
 */
package dev.soldavo.android.melnovel.billing;

import android.app.job.JobParameters;
import android.os.PersistableBundle;
import android.view.View;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.setting.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.melnovel.support.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DonationBillingTest {

    @Before
    public void installPlayBillingService() {
        PlayBilling.install();
    }

    @After
    public void resetStore() {
        BillingClientImpl.setTestData(null, null);
    }

    @Test
    public void donationScreenFromMainScreenEndsOnUnavailableMessage() {
        // No test data is set, so the store returns no products and the donate screen gives up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_donate_layout).performClick();
        // The donate screen is built from the intent the main screen started, so it gets the same
        // extras.
        BillingActivity donate = Robolectric.buildActivity(BillingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.donate_billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(donate.isFinishing());
    }

    @Test
    public void donationScreenShowsDonateNowWithThePricesAndBuys() throws Exception {
        // One one-time product and one monthly subscription, each with the price the buttons
        // should show.
        BillingClientImpl.setTestData(Arrays.asList(
                new SkuDetails("{\"productId\":\"pid_donate_5_usd\",\"type\":\"inapp\",\"price\":\"$5.00\"}"),
                new SkuDetails("{\"productId\":\"pid_donate_10_usd_monthly\",\"type\":\"subs\",\"price\":\"$10.00\",\"subscriptionPeriod\":\"P1M\"}")),
                null);
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class).create();
        BillingActivity donate = controller.get();
        // while the store is asked for the prices, "Donate now" is not on the screen
        boolean hidden = false;
        // Walks from the layout up through its parents, since isShown would be false anyway before
        // visible() attaches the window; hidden is true if the layout or any parent is not
        // VISIBLE.
        for (View view = donate.donateNowLayout; view != null && !hidden; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            hidden = view.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);

        controller.start().resume().visible();
        await(() -> donate.donateNowLayout.isShown());
        assertEquals("$5.00", donate.donateButtons[0].getText().toString());
        // Monthly buttons show the price and, on a second line, the per-month text.
        assertEquals("$10.00\n" + donate.getString(R.string.per_month), donate.donateMonthlyButtons[2].getText().toString());
        donate.donateNowLayout.performClick();
        // Clicking starts the billing library's purchase activity, which shows the purchase flow
        // was launched.
        assertEquals(ProxyBillingActivity.class.getName(), shadowOf(donate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void featureBoughtInSettingsUnlocksAndRecheckWithoutItLocksAgain() throws Exception {
        SkuDetails feature = new SkuDetails("{\"productId\":\"pid_feature_01\",\"type\":\"inapp\",\"price\":\"$1.99\"}");
        // The store offers the feature but holds no purchase yet, so it starts locked.
        BillingClientImpl.setTestData(Collections.singletonList(feature), null);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        PreferenceStore preferences = new PreferenceStore(settings);
        // The click below is only made once the product query has finished.
        await(() -> settings.queryProductDetailsDone);

        // turning the unpaid feature on starts its purchase; the store's buy screen completes it
        settings.findViewById(R.id.auto_block_new_apps_layout).performClick();
        // Building the purchase activity from the intent Settings started runs the buy flow to
        // completion.
        Robolectric.buildActivity(ProxyBillingActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        await(() -> settings.autoBlockNewAppsSwitch.isChecked());
        assertTrue(preferences.isPurchasedAutoBlockNewApps());
        assertEquals(View.GONE, settings.autoBlockNewAppsTv.getVisibility());

        // refunded: the recheck on return to the screen no longer finds it
        BillingClientImpl.setTestData(Collections.singletonList(feature), null);
        controller.pause().resume();
        await(() -> !settings.autoBlockNewAppsSwitch.isChecked());
        assertFalse(preferences.isPurchasedAutoBlockNewApps());
        assertEquals(View.VISIBLE, settings.autoBlockNewAppsTv.getVisibility());
    }

    @Test
    public void jobServiceConsumesPendingDonationAfterItsDelay() throws Exception {
        BillingClientImpl.setTestData(null, Collections.singletonList(new Purchase(
                "{\"productId\":\"pid_donate_5_usd\",\"purchaseToken\":\"token-1\",\"purchaseState\":2}")));
        BillingJobService service = Robolectric.buildService(BillingJobService.class).create().get();
        ShadowLooper.idleMainLooper();
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("consume_total", 1);
        // A true result means the job keeps running after onStartJob returns and will call
        // jobFinished itself.
        assertTrue(service.onStartJob(new JobParameters(null, null, 1, extras, null, null, 0,
                false, false, false, null, null, null)));

        // Moves the main looper's clock 30 seconds ahead so the delayed consume runs.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        await(() -> shadowOf(service).getIsJobFinished());
        assertTrue(service.purchaseHandler.handled.get());
        // The job ends without asking to be rescheduled, so the consume is not retried.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    /** Billing calls answer on a worker thread and post to the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 250 rounds of 20 ms, about 5 seconds, idling the main looper each round
        // so posted billing callbacks run; the final assert fails the test if the condition never
        // holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
