/*
 * Logs prefix, method and the exception's text, joined, at error level.
 */
package ui.listener;

import android.util.Log;

public final class ErrorLogger {
    public static void logError(String prefix, String method, Exception e, String logTag) {
        Log.e(logTag, prefix + method + e);
    }
}
