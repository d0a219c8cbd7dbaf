/*
 * Thin static wrappers that pass a tag and message straight to Android's verbose and warning log
 * calls.
 */
package log;

import android.util.Log;

/**
 * Billing log lines, written through android.util.Log.
 */
public final class BillingLog {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
