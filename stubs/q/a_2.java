// Stand-in for androidx.core.graphics.drawable.DrawableCompat (minified as q.a_2).
package q;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public class a_2 {
    /** wrap: framework drawables take tints themselves */
    public static Drawable q(Drawable drawable) {
        return drawable;
    }

    /** setTint */
    public static void n(Drawable drawable, int color) {
        drawable.setTint(color);
    }

    /** setTintList */
    public static void o(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }
}
