/*
 * Writes an info log line with the resumed activity's simple class name and keeps no state.
 */
package monitoring;

import android.app.Activity;
import android.util.Log;

/**
 * Records that a screen came to the front.
 */
public class ResumeTracker {

    public static void track(Activity activity) {
        Log.i("ResumeTracker", "resumed " + activity.getClass().getSimpleName());
    }
}
