/*
 * Writes an info log line with the created activity's simple class name and keeps no state.
 */
package tracking;

import android.app.Activity;
import android.util.Log;

/**
 * Records that a screen was opened.
 */
public class ActivityTracker {

    public static void track(Activity activity) {
        Log.i("ActivityTracker", "created " + activity.getClass().getSimpleName());
    }
}
