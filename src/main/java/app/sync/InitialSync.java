/*
 * Process-wide one-shot flag: the first call to complete sets it and logs once, and every later
 * call does nothing.
 */
package app.sync;

import android.util.Log;

/**
 * Notes when a room has delivered its first full data set. Called for every value after that,
 * so only the first call counts.
 */
public class InitialSync {

    private static boolean completed;

    public static void complete() {
        if (!completed) {
            completed = true;
            Log.d("InitialSync", "First full data set received");
        }
    }
}
