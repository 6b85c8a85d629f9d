/*
 * Static helpers that set the enter and exit animation pair for the activity change just
 * requested. Each call affects only the transition that immediately follows it.
 */
package app.setup.phaseone;

import android.app.Activity;

import com.obronex.smartapp.R;

/**
 * Slide transitions between the app's screens; call right after startActivity or finish.
 */
public class ActivityTransitions {

    /** The new screen slides in from the right. */
    public static void applyTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /** Going back: the previous screen slides in from the left. */
    public static void exitTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
