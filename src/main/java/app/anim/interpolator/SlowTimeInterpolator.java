package app.anim.interpolator;

import android.view.animation.AccelerateInterpolator;

/**
 * Starts slowly and speeds up.
 */
public class SlowTimeInterpolator extends AccelerateInterpolator {
}
