package tunnel;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.google.common.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's VPN tunnel device (the system's VPN and package services that
 * VpnService.Builder talks to, which Robolectric lacks). addAddress and addRoute parse the address
 * as the system does (numeric only) and hand it to the real builder. verifyApp asks the package
 * manager, as the system does, so a package that isn't installed is refused. establish() gives no
 * tunnel without the user's VPN consent (VpnService.prepare), as the system does; otherwise it
 * opens a pipe as the tunnel device, hands the app its read end and records the tunnel: the apps
 * routed into it (allowed), the apps left out of it (disallowed), and the device's far end, where
 * the routed apps' packets would come in. Robolectric doesn't reset this record between tests:
 * reset() does.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** One established tunnel. */
    public static final class Tunnel {
        public final List<String> routed;
        public final List<String> leftOut;
        public final ParcelFileDescriptor farEnd;

        Tunnel(List<String> routed, List<String> leftOut, ParcelFileDescriptor farEnd) {
            this.routed = routed;
            this.leftOut = leftOut;
            this.farEnd = farEnd;
        }
    }

    /** The tunnels established so far, oldest first. */
    public static final List<Tunnel> tunnels = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    // The real one parses with a libcore call the JVM lacks; this one takes numeric addresses only, too.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(InetAddresses.forString(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(InetAddresses.forString(address), prefixLength);
    }

    @Implementation
    protected void verifyApp(String packageName) throws Exception {
        VpnService service = ReflectionHelpers.getField(builder, "this$0");
        service.getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnService service = ReflectionHelpers.getField(builder, "this$0");
        if (VpnService.prepare(service) != null) {
            return null;
        }
        Object config = ReflectionHelpers.getField(builder, "mConfig");
        List<String> allowed = ReflectionHelpers.getField(config, "allowedApplications");
        List<String> disallowed = ReflectionHelpers.getField(config, "disallowedApplications");
        // A pipe carries bytes one way, so the app can only read from the descriptor it gets,
        // unlike a real tunnel device, whose one descriptor is both read and written.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        synchronized (tunnels) {
            // Only the app lists are kept; the addresses, routes and other settings given to the
            // builder set up no device, whereas the system applies them to the tunnel interface.
            tunnels.add(new Tunnel(allowed == null ? new ArrayList<>() : new ArrayList<>(allowed),
                    disallowed == null ? new ArrayList<>() : new ArrayList<>(disallowed), pipe[1]));
        }
        return pipe[0];
    }

    /** Closes and forgets the tunnels (a new test's device has none). */
    public static void reset() {
        synchronized (tunnels) {
            for (Tunnel tunnel : tunnels) {
                try {
                    tunnel.farEnd.close();
                } catch (IOException ignored) {
                }
            }
            tunnels.clear();
        }
    }
}
