package app.log;

import android.util.Log;

public final class LogHelper {

    /**
     * Appends msg and then context to sb, which is modified in place. The whole buffer is logged
     * at error level.
     */
    public static void appendAndLog(StringBuilder sb, String msg, String context, String tag) {
        sb.append(msg).append(context);
        Log.e(tag, sb.toString());
    }
}
