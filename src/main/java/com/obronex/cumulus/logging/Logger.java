/*
 * Logging is gated by one static deadline in milliseconds; log writes at info level under a single
 * tag only while the current time is before that deadline.
 */
package com.obronex.cumulus.logging;

import android.text.format.DateUtils;
import android.util.Log;

/**
 * Diagnostic log of the connection code. It is on until the debug menu turns it off, or on for a
 * number of minutes.
 */
public class Logger {

    private static final String TAG = "Cumulus";

    private static long loggingUntil = Long.MAX_VALUE;

    /**
     * A negative count turns logging off; otherwise it stays on for that many minutes.
     */
    public static void setLogging(int minutes) {
        // Example: setLogging(5) sets the deadline five minutes from now, setLogging(0) sets it to
        // now, which stops logging at once, and setLogging(-1) sets it to 0.
        loggingUntil = minutes < 0 ? 0 : System.currentTimeMillis() + minutes * DateUtils.MINUTE_IN_MILLIS;
    }

    public static void log(String message) {
        if (System.currentTimeMillis() < loggingUntil) {
            Log.i(TAG, message);
        }
    }
}
