package app.anim.interpolator;

import android.view.animation.BounceInterpolator;

/**
 * Ends with a bounce.
 */
public class BounceTimeInterpolator extends BounceInterpolator {
}
