/*
 * Writes a preference, an app row and a group through the app's store classes, reads each one
 * back, and so exercises the content provider the manifest registers. An observer on the
 * preference URI, registered with descendants, collects every change notice. With it the test
 * counts the writes and checks the URI that carries the key and the new value.
 */
package dev.soldavo.android.melnovel.common;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.groups.model.AppEntry;
import app.groups.model.AppGroup;
import app.groups.ui.GroupStore;
import app.melnovel.support.PreferenceStore;
import app.melnovel.support.ProviderUris;
import melnovel.db.AppDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XProviderTest {

    @Test
    public void preferenceAppAndGroupAreStoredAndReadBackWithChangeNotices() {
        // XProvider is the one the manifest registers, as in the app
        Context context = RuntimeEnvironment.getApplication();
        // The observer has no handler, so onChange runs on the notifying thread. That lets the
        // list be checked right after each write without idling a looper.
        final List<Uri> notices = new ArrayList<>();
        context.getContentResolver().registerContentObserver(ProviderUris.preferenceUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notices.add(uri);
            }
        });

        // a preference: the first write inserts the row, the second updates it
        PreferenceStore preferences = new PreferenceStore(context);
        preferences.setSelectedShowOption(1);
        preferences.setSelectedShowOption(3);
        assertEquals(3, preferences.getSelectedShowOption());
        assertEquals(2, notices.size());
        assertEquals(ProviderUris.preferenceUri + "/update/selected_show_option/3", notices.get(1).toString());

        // an app row, blocked on Wi-Fi only
        AppDao appDao = new AppDao(context);
        AppEntry app = new AppEntry(1012345L, 10123, "Example", "com.example.app");
        app.useVpn = true;
        app.blockedWifi = true;
        assertTrue(appDao.addApp(false, app));
        AppEntry stored = appDao.getAppByPackageName("com.example.app", 0);
        assertEquals(10123, stored.uid);
        assertEquals("Example", stored.getLabel());
        // The rule string is keyed by the uid set above, 10123.
        assertEquals("10123:1:1:0", appDao.getUidsUseVpn());

        // a user-created group
        GroupStore groupStore = new GroupStore(context);
        long id = groupStore.addGroup(false, new AppGroup("Work"), true);
        // Only the group added here comes back from this query. The default groups the application
        // creates at start are not among its results.
        ArrayList<AppGroup> groups = groupStore.getGroups(true, -3);
        assertEquals(1, groups.size());
        assertEquals(id, groups.get(0).id);
        assertEquals("Work", groups.get(0).getName());
    }
}
