/*
 * Gives the circle code its own names for R.color entries; they differ from the resource names,
 * for example elapsedArc is previous_active_lt_red.
 */
package app.resources;

import com.obronex.smartapp.R;

/**
 * Colour resources of the schedule circle and the overlay backdrop.
 */
public final class ColorIds {

    public static final int labelText = R.color.text_black;

    public static final int activeArc = R.color.active_red;

    public static final int inactiveArc = R.color.passive_grey;

    public static final int elapsedArc = R.color.previous_active_lt_red;

    public static final int elapsedSegment = R.color.previous_passive_lt_grey;

    public static final int overlay = R.color.background_color;
}
