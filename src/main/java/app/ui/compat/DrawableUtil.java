/*
 * Thin wrappers that resolve a drawable or colour resource through the given context, so that
 * context's theme applies.
 */
package app.ui.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Theme-aware lookups of drawables and colours.
 */
public class DrawableUtil {

    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }

    public static int getColor(Context context, int resId) {
        return context.getColor(resId);
    }
}
