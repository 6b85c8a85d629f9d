// Stand-in for androidx.core.graphics.drawable.DrawableCompat.
package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public class DrawableCompat {
    /** Framework drawables take tints themselves. */
    public static Drawable wrap(Drawable drawable) {
        // DrawableCompat wraps only below API 23; here never.
        return drawable;
    }

    public static void setTint(Drawable drawable, int color) {
        drawable.setTint(color);
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }
}
