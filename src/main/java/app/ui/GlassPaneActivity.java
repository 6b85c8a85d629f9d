/*
 * Adds a centered spinner and a glass pane over the content to the base activity and drives them
 * from its loading, connection and spinner callbacks. Both views are looked up when content is set
 * and must exist. The base sends loading false and then the connection state, so after each
 * connection report the pane is enabled only when disconnected.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import app.animation.AnimationEndListener;

import com.obronex.smartapp.R;

/**
 * CumulusBaseActivity specialized for handling a centered spinner and an associated glass pane that is placed above the content.
 * The glass pane should be an empty View with id 'glassPane'.
 */
public class GlassPaneActivity extends CumulusBaseActivity {
    private Animation spinAnimation, fadeOutAnimation;
    private AnimationSet spinnerAnimationSet;

    private View spinnerView, glassPane;

    /**
     * Reloads both animations and builds a fresh set on each show; when the fade-out ends, its
     * listener hides the spinner and clears its animation.
     */
    private void initAnimations() {
        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.cc_outstanding_anim);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.cc_outstanding_fadeout);
        fadeOutAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                spinnerView.setVisibility(View.INVISIBLE);
                spinnerView.clearAnimation();
            }
        });

        spinnerAnimationSet = new AnimationSet(true);
        spinnerAnimationSet.setInterpolator(new LinearInterpolator());
        spinnerAnimationSet.addAnimation(spinAnimation);
    }

    @Override
    protected void onLoadingStateChanged(boolean loadingState) {
        super.onLoadingStateChanged(loadingState);
        glassPane.setEnabled(loadingState);
        onSpinnerVisibilityChanged(loadingState);
    }

    /**
     * The base calls this right after super.setContentView, so the views can be found here; a
     * missing spinner or glass pane throws.
     */
    @Override
    protected void createConnectionHandler() {
        super.createConnectionHandler();

        spinnerView = findViewById(R.id.rootview_spinner);
        if (spinnerView == null) {
            throw new IllegalStateException("When using CumulusBaseActivity, there must be a rootview_spinner view.");
        }
        spinnerView.setVisibility(View.INVISIBLE);

        glassPane = findViewById(R.id.glassPane);
        if (glassPane == null) {
            throw new IllegalStateException("When using CumulusBaseActivity, there must be a glassPane view.");
        }
    }

    @Override
    protected void onConnectionStateChanged(boolean connectionState) {
        super.onConnectionStateChanged(connectionState);
        glassPane.setEnabled(!connectionState);
    }

    @Override
    public void onSpinnerVisibilityChanged(boolean show) {
        if (show) {
            initAnimations();

            spinnerView.setVisibility(View.VISIBLE);
            spinnerView.startAnimation(spinnerAnimationSet);
        } else {
            // Hiding appends the fade-out to the set from the last show instead of starting a new
            // animation; before any show the set is null and nothing happens.
            if (spinnerAnimationSet != null) {
                spinnerAnimationSet.addAnimation(fadeOutAnimation);
            }
        }
    }
}
