/*
 * Loads view animations from resources and applies each with the visibility step it needs. fadeIn
 * shows the view first, fadeOutView leaves visibility alone and relies on the held end state, and
 * fadeOut removes the view when it ends. The reset methods clear a running or held animation and
 * set visibility directly, and captureBlurred renders a laid-out view into a bitmap.
 */
package app.animation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obronex.smartapp.R;

import app.resources.ColorIds;

/**
 * View animations of the main screen and the room screen. The fade-outs keep their end state
 * (fillAfter), so a faded view stays hidden until resetView, prepareView or a new fadeIn.
 */
public class AnimationHelper {

    /**
     * Makes the view visible and starts the animation; listeners set on the returned animation
     * still receive its start.
     */
    public static Animation fadeIn(View view, int animRes) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
        // Set before the start so the animation is drawn; a view left INVISIBLE or GONE by
        // prepareView or fadeOut would otherwise not show it.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
        return animation;
    }

    public static Animation fadeIn(View view) {
        return fadeIn(view, R.anim.fadein_250_delay_0);
    }

    public static Animation fadeOutView(View view) {
        // Visibility is untouched: the view stays VISIBLE and only the held end of the animation
        // hides it, which resetView or resetCircle undo.
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fadeout_250_delay_0);
        view.startAnimation(animation);
        return animation;
    }

    /**
     * Plays the fade-out and removes the view from the layout when it ends.
     */
    public static void fadeOut(final View view, int animRes) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
        animation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the held end state before hiding; GONE also releases the view's layout
                // space, unlike INVISIBLE.
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animation);
    }

    public static void fadeOut(View view) {
        fadeOut(view, R.anim.fadeout_250_delay_0);
    }

    /**
     * Hides the view until a later fadeIn.
     */
    public static void prepareView(View view) {
        view.clearAnimation();
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes fadeOutView.
     */
    public static void resetView(View view) {
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        // Alpha is a view property separate from the animation, so clearing the animation alone
        // would not restore it.
        view.setAlpha(1f);
    }

    /**
     * Undoes fadeOutView on the circle; its scale and alpha properties (dimmed while disconnected)
     * are left as they are.
     */
    public static void resetCircle(View circle) {
        circle.clearAnimation();
        circle.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the view as shown onto a new bitmap over the overlay colour, which BlurImageView
     * strips again, so only the view's own pixels are blurred.
     */
    public static Bitmap captureBlurred(Activity activity, View view) {
        // Needs a laid-out view: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(activity.getResources().getColor(ColorIds.overlay));
        view.draw(canvas);
        return bitmap;
    }
}
