/*
 * Hides the given activity's action bar, and does nothing when getActionBar returns null, so
 * activities without one are safe to pass.
 */
package helpers;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Common set-up of the first-use screens.
 */
public class ActivityHelper {

    /**
     * First-use screens show no action bar.
     */
    public static void setUp(Activity activity) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) bar.hide();
    }
}
