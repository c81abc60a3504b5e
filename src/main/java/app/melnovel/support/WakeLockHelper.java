/*
 * Keeps one partial wake lock in a static field, shared by every caller in the process.
 * getWakeLock creates it lazily. acquireWakeLock creates it if needed and acquires it only when
 * not already held. releaseWakeLock releases it but never creates one. Failures in acquire and
 * release are logged, not thrown.
 */
package app.melnovel.support;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import app.log.LogTags;

import java.util.concurrent.TimeUnit;

import ui.listener.StringBuilderErrorLogger;

// -------------------------------------------------------------------------------------------------------------
public class WakeLockHelper {
    // ----------
    public static final String logTag = LogTags.buildTag(WakeLockHelper.class, new StringBuilder(), ": ");

    /**
     * Volatile so the created lock is visible across threads. It is written only inside the
     * synchronized getWakeLock.
     */
    public static volatile PowerManager.WakeLock wakeLock = null;
    // ----------
    public static final long timeoutMillis = TimeUnit.SECONDS.toMillis(10);

    // =============================================================================================================
    public static synchronized void acquireWakeLock(Context context, long timeoutMillis) {
        try {
            final PowerManager.WakeLock wakeLock = WakeLockHelper.getWakeLock(context.getApplicationContext(), true);
            if (wakeLock == null) return;
            if (!wakeLock.isHeld()) {
                // A non-negative timeout lets the system release the lock after that many ms, for
                // example 10,000 for this class's constant. A negative one holds it until
                // releaseWakeLock. Skipping acquire while held keeps the count at one.
                if (timeoutMillis >= 0) wakeLock.acquire(timeoutMillis);
                else wakeLock.acquire();
                Log.d("exampledev_melnovel", logTag + "acquireWakeLock: acquired" + (timeoutMillis >= 0 ? ", timeout=" + timeoutMillis + "ms" : ""));
            } else {
                Log.d("exampledev_melnovel", logTag + "acquireWakeLock: already acquired" + (timeoutMillis >= 0 ? ", timeout=" + timeoutMillis + "ms" : ""));
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "acquireWakeLock failed: ", e, "exampledev_melnovel");
        }
    }

    public static synchronized PowerManager.WakeLock getWakeLock(Context context, boolean isCreateIfNull) {
        if (wakeLock == null && isCreateIfNull) {
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ----------
            String tag = context.getPackageName() + ".WakeLock_" + android.os.Process.myPid();
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            // ----------
            wakeLock.setReferenceCounted(true);
            Log.d("exampledev_melnovel", logTag + "getWakeLock: tag=" + tag);
        }

        return wakeLock;
    }

    // -------------------------------------------------------------------------------------------------------------

    public static void releaseWakeLock(Context context) {
        try {
            // Passing false means release never creates a lock. A lock that was never created
            // returns at once.
            final PowerManager.WakeLock wakeLock = WakeLockHelper.getWakeLock(context.getApplicationContext(), false);
            if (wakeLock == null) return;
            // ----------
            if (wakeLock.isHeld()) {
                wakeLock.release();
                Log.d("exampledev_melnovel", logTag + "releaseWakeLock: released");
            } else {
                Log.d("exampledev_melnovel", logTag + "releaseWakeLock: already released");
            }
        } catch (Exception e) {
            StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "releaseWakeLock failed: ", e, "exampledev_melnovel");
        }
    }
}
