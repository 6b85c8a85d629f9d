/*
 * Re-exports the custom_keyboard view ids under the same names, so keyboard code finds its twelve
 * keys, the ten digits plus enter and delete, through this class.
 */
package app.resources;

import com.obronex.smartapp.R;

/**
 * Key view ids of the custom_keyboard layout.
 */
public final class KeyIds {

    public static final int key_0 = R.id.key_0;
    public static final int key_1 = R.id.key_1;
    public static final int key_2 = R.id.key_2;
    public static final int key_3 = R.id.key_3;
    public static final int key_4 = R.id.key_4;
    public static final int key_5 = R.id.key_5;
    public static final int key_6 = R.id.key_6;
    public static final int key_7 = R.id.key_7;
    public static final int key_8 = R.id.key_8;
    public static final int key_9 = R.id.key_9;
    public static final int key_enter = R.id.key_enter;
    public static final int key_delete = R.id.key_delete;
}
