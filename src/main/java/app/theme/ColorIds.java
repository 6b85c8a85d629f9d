/*
 * Both dialog colour roles map to the same colour resource.
 */
package app.theme;

import com.obronex.smartapp.R;

/**
 * Colours that ViewUtils gives alert dialogs.
 */
public final class ColorIds {

    public static final int DIVIDER_COLOR = R.color.active_red;

    public static final int TITLE_COLOR = R.color.active_red;
}
