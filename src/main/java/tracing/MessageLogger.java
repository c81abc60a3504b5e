/*
 * Logs at error level under the caller's tag, building the text in the caller's StringBuilder
 * instead of a new string.
 */
package tracing;

import android.util.Log;

public final class MessageLogger {

    /**
     * Appends prefix and msg to sb, which is modified in place. The whole buffer is logged at
     * error level.
     */
    public static void log(StringBuilder sb, String prefix, String msg, String tag) {
        sb.append(prefix).append(msg);
        Log.e(tag, sb.toString());
    }
}
