package app.anim.interpolator;

import android.view.animation.DecelerateInterpolator;

/**
 * Starts fast and slows down.
 */
public class FastTimeInterpolator extends DecelerateInterpolator {
}
