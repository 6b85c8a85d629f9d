/*
 * Names R.dimen entries of the main-screen circle for the drawing code; markerStrokeWidth is the
 * passive line width and markerLength the midnight line length.
 */
package app.resources;

import com.obronex.smartapp.R;

/**
 * Dimension resources of the schedule circle.
 */
public final class DimenRes {

    public static final int currentDotSize = R.dimen.mainscreen_circle_current_dot_size;

    public static final int markerStrokeWidth = R.dimen.mainscreen_circle_passive_line_width;

    public static final int markerLength = R.dimen.mainscreen_circle_midnightline_length;

    public static final int arcStrokeWidth = R.dimen.mainscreen_circle_active_line_width;

    public static final int labelTextSize = R.dimen.mainscreen_circle_label_text_size;
}
