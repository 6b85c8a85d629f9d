/*
 * Shared, app-wide time interpolator instances and a linear interpolation helper, all static so
 * that animations reuse the same objects.
 */
package app.anim;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import app.anim.interpolator.BounceTimeInterpolator;
import app.anim.interpolator.FastTimeInterpolator;
import app.anim.interpolator.SlowTimeInterpolator;

public class Interpolators {

    static {
        // instance is created but not kept
        new LinearInterpolator();
    }

    public static final TimeInterpolator slowInterpolator = new SlowTimeInterpolator();
    public static final TimeInterpolator fastInterpolator = new FastTimeInterpolator();

    public static final TimeInterpolator bounceInterpolator = new BounceTimeInterpolator();

    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Moves the given fraction of the way from first to second, e.g. lerp(10, 20, 0.25) = 10 +
     * 0.25 × 10 = 12.5; fractions outside 0 to 1 extrapolate.
     */
    public static float lerp(float first, float second, float fraction) {
        return first + fraction * (second - first);
    }
}
