/*
 * Applies a color or color state list tint to a drawable via DrawableCompat. Each method wraps and
 * mutates it first, so the tint goes on a mutated copy and not on state shared with other
 * drawables loaded from the same resource.
 */
package app.lanvaza;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import com.obronex.cumulus.app.CumulusApplication;

public class TintUtils {

    /**
     * Looks up the color resource through the application and delegates to setTint.
     */
    public static void setTintResource(Drawable drawable, int resource) {
        final CumulusApplication app = CumulusApplication.getInstance();
        setTint(drawable, app.getResources().getColor(resource));
    }

    public static void setTint(Drawable drawable, int color) {
        final Drawable wrapped = DrawableCompat.wrap(drawable);
        final Drawable mutated = wrapped.mutate();
        DrawableCompat.setTint(mutated, color);
    }

    public static void setTintFromStateList(Drawable drawable, int colorStateListRes) {
        final CumulusApplication app = CumulusApplication.getInstance();
        final Drawable wrapped = DrawableCompat.wrap(drawable);
        final Drawable mutated = wrapped.mutate();
        DrawableCompat.setTintList(mutated, app.getResources().getColorStateList(colorStateListRes));
    }
}
