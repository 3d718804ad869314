/*
 * Logging helpers: logDebug writes at debug level under a fixed tag, and trace discards its
 * message.
 */
package app.chromecast.support;

import android.util.Log;

public class DebugLog {

    public static void logDebug(String msg) {
            Log.d("ChromeCastTVLog", msg);
    }

    public static void trace(String msg) {
        // No-op.
    }
}
