// Stand-in for androidx.fragment.app.Fragment, written over android.app.Fragment: the code's overrides
// and calls use the members the two share; requireActivity gives the FragmentActivity stand-in.
package androidx.fragment.app;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.animation.Animator;
import android.animation.ValueAnimator;

public class Fragment extends android.app.Fragment {

    public FragmentActivity requireActivity() {
        FragmentActivity activity = (FragmentActivity) getActivity();
        if (activity == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    /**
     * The code gives transactions view animations (R.anim, as androidx does); the framework
     * FragmentManager wants animators. The view animation runs on the fragment's view, and an
     * animator of the same length keeps the view in place until it ends.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (nextAnim == 0) return null;
        // An R.animator resource fails to load here; androidx also accepts animator resources.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        View view = getView();
        if (view != null) view.startAnimation(animation);
        return ValueAnimator.ofFloat(0f, 1f).setDuration(animation.getDuration());
    }
}
