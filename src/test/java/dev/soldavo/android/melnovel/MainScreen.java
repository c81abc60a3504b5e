/*
 * Test-side helpers for the main screen. Fake packages are installed into Robolectric's package
 * manager, and MainActivity is launched as the launcher would launch it. settle alternates real
 * sleeps with main-looper time, so background loads and posted UI work both finish. Rows are found
 * by their name text after a fixed layout, so row() only sees rows that the RecyclerView has
 * attached.
 */
package dev.soldavo.android.melnovel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import dev.soldavo.android.melnovel.lite.R;

import static org.robolectric.Shadows.shadowOf;

/** Start-up steps the main screen's tests share: install apps, launch from the launcher, find rows. */
public final class MainScreen {
    private MainScreen() {
    }

    public static void install(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package manager returns nonLocalizedLabel as the label, so no string resource is
        // needed.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = new String[] {android.Manifest.permission.INTERNET};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Gives an installed package a launcher entry. */
    public static void launchable(String packageName) {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class is the package name plus ".Main", which the launch tests expect back.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // The activity is registered first, so the filter has an activity to attach to.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Starts MainActivity as the launcher does and lets the list load. */
    public static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, MainActivity.class.getName());
        // setup() takes the activity through create, start and resume until it is visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Forty rounds give about two seconds of real sleep and four seconds of main-looper time.
        settle(activity, 40);
        return activity;
    }

    /** Lets background loads and the posted row tasks run (the main looper's clock advances), then lays out. */
    public static void settle(MainActivity activity, int rounds) {
        for (int i = 0; i < rounds; i++) {
            try {
                // The real sleep lets work on background threads progress; idling the looper alone
                // would not run that work.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Runs the main-looper tasks that fall due within the next 100 ms of its clock.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        // An exact 1080 by 4000 pixel layout makes the RecyclerView attach rows for its current
        // data, which row() and the tests then read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /** The laid-out row whose name text is the given text (group rows: "Others (2)"), or null. */
    public static View row(MainActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.apps_list_view);
        // Only attached children are searched, so rows scrolled away or inside collapsed groups
        // give null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.item_name_tv);
            // Rows without a name view are skipped instead of causing a failure.
            if (text != null && text.getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /** Clicks a view of a row, then lets what it posts run. */
    public static void click(MainActivity activity, String rowName, int viewId) {
        View row = row(activity, rowName);
        if (row == null) {
            throw new AssertionError("no row " + rowName);
        }
        row.findViewById(viewId).performClick();
        settle(activity, 10);
    }
}
