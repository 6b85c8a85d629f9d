/*
 * Integer attribute id arrays paired with index constants that name each position, so values read
 * in array order can be picked out by name. The constants equal array positions: pairAttrs uses 0
 * and 1 and styleAttrs uses 0 through 6, so reordering an array means updating its constants.
 */
package app.res;

public final class StyleableIds {

    public static final int[] pairAttrs = {
            2130903336,
            2130903470
    };

    // indices into pairAttrs
    public static final int PAIR_ATTR_FIRST = 0;

    public static final int PAIR_ATTR_SECOND = 1;

    public static final int[] styleAttrs = {
            16842931,
            2130903341,
            2130903342,
            2130903343,
            2130903346,
            2130903347,
            2130903348
    };

    // indices into styleAttrs
    public static final int STYLE_ATTR_FIRST = 0;

    public static final int STYLE_ATTR_SECOND = 1;

    public static final int STYLE_ATTR_THIRD = 2;

    public static final int STYLE_ATTR_FOURTH = 3;

    public static final int STYLE_ATTR_FIFTH = 4;

    public static final int STYLE_ATTR_SIXTH = 5;

    public static final int STYLE_ATTR_SEVENTH = 6;
}
