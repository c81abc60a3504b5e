/*
 * Checks the profiles home-screen widget under Robolectric. One test unlocks the paid feature
 * through the billing test data, stores two apps and a saved profile, adds the widget and runs its
 * update job by hand, then checks the panels, the title click, the list rows and the effect of
 * tapping a row. The other test adds the widget with nothing bought and checks that the purchase
 * panel is shown and opens Settings. Both go through addWidgetAndRunUpdateJob, since the update
 * happens in a scheduled job and not in onUpdate itself.
 */
package dev.soldavo.android.melnovel.appwidget;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.internal.widget.IRemoteViewsFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.groups.model.AppEntry;
import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.billing.DonationBilling;
import dev.soldavo.android.melnovel.billing.PlayBilling;
import dev.soldavo.android.melnovel.lite.R;
import dev.soldavo.android.melnovel.setting.SettingsActivity;
import melnovel.db.AppDao;
import profiles.ProfileStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XWidgetProviderTest {

    /**
     * Clears the billing test data after each test so the purchase set in one test can't reach the
     * unpaid test, whatever order JUnit runs them in.
     */
    @After
    public void emptyStore() {
        BillingClientImpl.setTestData(null, null);
    }

    @Test
    public void widgetListsProfilesAndAppliesOneByItsClickIntent() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // the profiles widget is paid: the stand-in Play store holds its purchase, which Settings finds and turns on
        PlayBilling.install();
        String sku = DonationBilling.featureSkus.get(6);
        BillingClientImpl.setTestData(Collections.singletonList(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\"}")),
                Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t6\",\"purchaseState\":1,\"acknowledged\":true}")));
        // setup runs the activity through resume, and idling the main looper delivers the billing
        // answers posted to it, so the feature is on before the widget is created.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();

        // Mail is blocked now; the saved profile blocks Maps alone
        AppDao appDao = new AppDao(context);
        AppEntry mail = new AppEntry(1L, 10101, "org.example.mail", "Mail");
        // Mail starts out blocked, which lets the profile's effect be seen when it replaces this
        // state.
        mail.useVpn = true;
        appDao.addApp(false, mail);
        appDao.addApp(false, new AppEntry(2L, 10102, "org.example.maps", "Maps"));
        new ProfileStore(context).addProfile("Travel", "1 app", "10102:1:1:0", 1000L);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        View widget = addWidgetAndRunUpdateJob(context, widgets);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_app_icon_off).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_app_icon_on).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_list_layout).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_purchase_layout).getVisibility());
        widget.findViewById(R.id.widget_title_layout).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so a later check sees
        // only activities started after this one.
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        // the rows, as the home screen gets them from XWidgetViewsService (Robolectric's list adapter
        // neither loads the factory's data nor marks rows as list items, so the test does that part)
        ListView list = widget.findViewById(R.id.widget_list_view);
        // The same service intent the home screen would bind is used, so the factory sees the
        // extras the widget set.
        Intent listIntent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        // asInterface on a binder from the same process returns the Stub itself, so the calls
        // below run directly with no IPC.
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
                Robolectric.setupService(XWidgetViewsService.class).onBind(listIntent));
        // Called before reading the count and rows, in the same order a host uses.
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // apply inflates each RemoteViews row with the list as parent, giving real views that
            // can be searched.
            rows.add(factory.getViewAt(i).apply(context, list));
        }
        // The resource id 0 is never inflated because getView is overridden to return the prebuilt
        // row.
        list.setAdapter(new ArrayAdapter<View>(context, 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position);
            }
        });
        // A ListView only creates its child views during layout, so getChildAt(0) would be null
        // without this exact 600 by 600 pass.
        widget.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 600, 600);
        TextView title = list.getChildAt(0).findViewById(R.id.widget_list_item_text);
        assertEquals("Travel", title.getText().toString());
        // Before the profile is applied the row text has the plain item color; after it is applied
        // the same row gets the blocked color.
        assertEquals(context.getColor(R.color.widget_list_item_text_color_dark), title.getCurrentTextColor());

        // a tap on the row sends the list's click intent: the profile is applied and marked as the last one
        list.performItemClick(list.getChildAt(0), 0, factory.getItemId(0));
        // Idling delivers the click intent the tap sent, which applies the profile and shows the
        // toast.
        ShadowLooper.idleMainLooper();
        // The blocked-app string now equals the string the profile was saved with, so Mail's
        // earlier block is gone.
        assertEquals("10102:1:1:0", appDao.getUidsUseVpn());
        assertEquals(context.getString(R.string.applied_the_profile_successfully), ShadowToast.getTextOfLatestToast());
        // The list still holds the rows built earlier, so the data is reloaded and row 0 is
        // rebuilt from the factory to see the change.
        factory.onDataSetChanged();
        title = factory.getViewAt(0).apply(context, list).findViewById(R.id.widget_list_item_text);
        assertEquals(context.getColor(R.color.list_view_item_1st_line_blocked_text_color_dark), title.getCurrentTextColor());
    }

    @Test
    public void unpaidWidgetShowsThePurchasePanelThatOpensSettings() {
        Application context = RuntimeEnvironment.getApplication();
        // No billing test data is set here, so nothing is bought and the paid list stays hidden.
        View widget = addWidgetAndRunUpdateJob(context, shadowOf(AppWidgetManager.getInstance(context)));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_list_layout).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_purchase_layout).getVisibility());
        widget.findViewById(R.id.widget_purchase_layout).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The feature_sku extra carries the same sku the first test buys to unlock the widget.
        assertEquals(DonationBilling.featureSkus.get(6), started.getStringExtra("feature_sku"));
    }

    /** The home screen adds the widget; its onUpdate schedules the update job, which Robolectric doesn't run: the test runs it. */
    private static View addWidgetAndRunUpdateJob(Context context, ShadowAppWidgetManager widgets) {
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // as a home screen applies views: in an AppWidgetHostView
        int widgetId = widgets.createWidget(XWidgetProvider.class, R.layout.widget_view);
        // Fetches the job that onUpdate scheduled by its id; if none was scheduled this is null
        // and the next line throws.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(2);
        // The job's own id and extras are passed in, as the system would when starting it.
        Robolectric.setupService(XWidgetUpdateService.class).onStartJob(new JobParameters(null, null, job.getId(),
                job.getExtras(), null, null, 0, true, false, false, null, null, null));
        return widgets.getViewFor(widgetId);
    }
}
