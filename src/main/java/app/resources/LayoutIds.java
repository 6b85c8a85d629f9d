/*
 * Re-exports the custom_keyboard layout resource id for inflating the keyboard.
 */
package app.resources;

import com.obronex.smartapp.R;

public final class LayoutIds {

    public static final int custom_keyboard = R.layout.custom_keyboard;
}
