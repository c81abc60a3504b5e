/*
 * Appends prefix, message and exception to the caller's builder, changing it, then logs the whole
 * text at error level.
 */
package ui.listener;

import android.util.Log;

public final class StringBuilderErrorLogger {
    public static void appendAndLogError(StringBuilder sb, String prefix, String message, Exception e, String logTag) {
        sb.append(prefix);
        sb.append(message);
        sb.append(e);
        Log.e(logTag, sb.toString());
    }
}
