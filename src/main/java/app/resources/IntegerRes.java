/*
 * Inner and outer ratios are R.integer entries, read as whole per-mille numbers.
 */
package app.resources;

import com.obronex.smartapp.R;

/**
 * Circle diameters of the schedule circle, in per mille of the screen width.
 */
public final class IntegerRes {

    public static final int innerCircleRatio = R.integer.mainscreen_circle_inner_ratio;

    public static final int outerCircleRatio = R.integer.mainscreen_circle_outer_ratio;
}
