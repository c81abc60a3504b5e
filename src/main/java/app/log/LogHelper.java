package app.log;

import android.os.Bundle;
import android.util.Log;

public final class LogHelper {

    /**
     * Appends prefix and then msg to sb, which is modified in place. The whole buffer is logged
     * at error level.
     */
    public static void appendAndLog(StringBuilder sb, String prefix, String msg, String tag) {
        sb.append(prefix).append(msg);
        Log.e(tag, sb.toString());
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logMessage(String tag, String msg) {
        Log.i(tag, msg);
    }

    /** The billing answer's RESPONSE_CODE; a missing bundle or code counts as an error (6). */
    public static int getResponseCode(Bundle bundle, String tag) {
        if (bundle == null || !bundle.containsKey("RESPONSE_CODE")) {
            logWarning(tag, "No response code in the billing answer.");
            return 6;
        }
        return bundle.getInt("RESPONSE_CODE", 6);
    }

    /** The billing answer's DEBUG_MESSAGE, or "" when it has none. */
    public static String getDebugMessage(Bundle bundle, String tag) {
        String message = bundle == null ? null : bundle.getString("DEBUG_MESSAGE");
        return message == null ? "" : message;
    }
}
