/*
 * Checks that FontLoader.requestFont gets a typeface through a font provider, gives back the very
 * same typeface for a repeated request, and returns result code -1 when no installed provider has
 * the requested authority. The test installs one provider package with one signature in
 * Robolectric's package manager and registers the provider class under that package's authority.
 * It then makes three requests, which must stay in this order because the second runs after the
 * first one's font file is deleted.
 */
package fonts;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;

import androidx.core.provider.FontRequest;

import fontprovider.StandInFontProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {

    @Test
    public void requestFontFetchesFromProviderThenCaches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stand-in provider app: a small font from the test class path (Robolectric's native
        // runtime jar), its package and its signature.
        File font = new File(context.getFilesDir(), "fonts/Clock.ttf");
        // Files.copy with no options does not create folders and fails if the target already
        // exists, so the parent is made first and the file must not be there yet.
        font.getParentFile().mkdirs();
        // If the resource is not on the class path, in is null and Files.copy fails with a
        // NullPointerException.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
            Files.copy(in, font.toPath());
        }
        // The same bytes are both the installed package's signature and the request's only
        // certificate, so a FontRequest's certificates can match the provider's signatures.
        byte[] cert = {3, 1, 4, 1, 5};
        ProviderInfo provider = new ProviderInfo();
        // The FontRequests below pass this one string as both provider authority and provider
        // package, so the two values must stay equal.
        provider.authority = provider.packageName = "host.fontprovider";
        provider.name = StandInFontProvider.class.getName();
        PackageInfo app = new PackageInfo();
        app.packageName = provider.packageName;
        app.signatures = new Signature[] {new Signature(cert)};
        app.providers = new ProviderInfo[] {provider};
        shadowOf(context.getPackageManager()).installPackage(app);
        Robolectric.buildContentProvider(StandInFontProvider.class).create(provider);
        List<List<byte[]>> certs = Collections.singletonList(Collections.singletonList(cert));

        FontLoader.FontResult first = FontLoader.requestFont("clock", context,
                new FontRequest("host.fontprovider", "host.fontprovider", "Clock", certs), Typeface.NORMAL);
        assertEquals(0, first.resultCode);
        assertNotNull(first.typeface);
        // With the file gone, only the cache can answer the second request.
        font.delete();
        FontLoader.FontResult second = FontLoader.requestFont("clock", context,
                new FontRequest("host.fontprovider", "host.fontprovider", "Clock", certs), Typeface.NORMAL);
        // assertSame needs the identical object, so an equal typeface built again from another
        // file would fail.
        assertSame(first.typeface, second.typeface);

        FontLoader.FontResult missing = FontLoader.requestFont("absent", context,
                new FontRequest("host.absent", "host.absent", "Clock", certs), Typeface.NORMAL);
        assertEquals(-1, missing.resultCode);
    }
}
