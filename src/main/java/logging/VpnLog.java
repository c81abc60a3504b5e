/*
 * Static wrappers over android.util.Log that log at error or info level under one fixed tag.
 */
package logging;

import android.util.Log;

/**
 * Logs VPN setup messages under the VPN service's tag.
 */
public final class VpnLog {
    public static void error(String msg) {
        Log.e("app_melnovel", msg);
    }

    public static void info(String msg) {
        Log.i("app_melnovel", msg);
    }
}
