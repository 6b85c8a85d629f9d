/*
 * Shows a loading screen whose header text comes from a string resource passed to newInstance, and
 * animates a progress bar from 0 toward 900 over 20 seconds. The host context must implement
 * NavigationListener, which onAttach checks and onCreateView hands, with the inflated view, to a
 * BackPressHandler. Only when the header is the thermostat-connecting string does that handler get
 * an action that asks a SetupActivity host to play its video; for any other text the action is
 * hidden. After the view exists, finishProgress stops the animation and fills the bar.
 */
package app.firstuse.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;

import androidx.fragment.app.Fragment;

public class LoadingFragment extends Fragment {
    /**
     * Arguments survive fragment recreation, so the text id travels in the bundle rather than in a
     * field.
     */
    public static LoadingFragment newInstance(int textResource) {
        Bundle args = new Bundle();
        // This key must match the one read back in onCreateView.
        args.putInt("textResource", textResource);

        LoadingFragment fragment = new LoadingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private NavigationListener navigationListener;
    private ProgressBar progressBar;
    private ObjectAnimator progressAnimator;
    /**
     * Does nothing unless requireActivity() is a SetupActivity; a null result also fails the instanceof check.
     */
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (requireActivity() instanceof SetupActivity) {
                ((SetupActivity)(requireActivity())).playVideo();
            }
        }
    };

    /**
     * Only valid after onCreateView has run, since both fields are null before then. Cancelling first stops
     * the running animation from pulling progress back below the max.
     */
    public void finishProgress() {
        progressAnimator.cancel();
        progressBar.setProgress(progressBar.getMax());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that lacks the interface fails here at attach time, with a message naming the
            // host, instead of later when the listener is first used.
            navigationListener = (NavigationListener)context;
        }
        catch (final ClassCastException ccex) {
            throw new ClassCastException(context + " must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are always set by newInstance; a fragment built another way would have none,
        // and getArguments() would return null here.
        int textResource = getArguments().getInt("textResource");
        final View view = inflater.inflate(R.layout.fragment_loading, container, false);

        //noinspection ConstantConditions
        ((TextView)view.findViewById(R.id.header_text)).setText(textResource);

        final BackPressHandler backPressHandler =
                new BackPressHandler(view, navigationListener).setBackEnabled(false);

        if (textResource == R.string.setup_themostat_connecting) {
            backPressHandler.setAction(finishRunnable);
        } else {
            backPressHandler.setActionVisibility(View.GONE);
        }

        // configure progress bar:
        progressBar = (ProgressBar)view.findViewById(R.id.progressBarLoading);
        // With DecelerateInterpolator most of the 0 to 900 travel happens early and the bar slows
        // as it nears 900 at the 20000 ms mark.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 900);
        progressAnimator.setDuration(20000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        return view;
    }
}
