/*
 * Shows the fragment_invalid_hexa layout with a navigation bar that reports to the host activity,
 * which must implement NavigationListener; the bar's next control is turned off.
 */
package app.setup.phaseone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

public class InvalidHexaFragment extends BaseFragment {
    private NavigationListener listener;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host lacks NavigationListener, so the error
            // names the activity.
            listener = (NavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_invalid_hexa, container, false);

        // onAttach has already run, so listener is set; the handler is not stored and is built
        // only for its effect on the bar inside root.
        new BackPressHandler(root, listener).setNextVisible(false);

        return root;
    }
}
