/*
 * Implements Animation.AnimationListener with empty start and repeat callbacks, so a subclass only
 * has to supply onAnimationEnd, which stays abstract.
 */
package app.animation;

import android.view.animation.Animation;

/**
 * Animation listener for callers that only care about the end of an animation.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public abstract void onAnimationEnd(Animation animation);

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
