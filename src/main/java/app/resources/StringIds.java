/*
 * Re-exports the enter string resource id under the same name.
 */
package app.resources;

import com.obronex.smartapp.R;

public final class StringIds {

    public static final int enter = R.string.enter;
}
