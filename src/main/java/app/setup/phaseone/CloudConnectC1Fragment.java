/*
 * Fixed message screen for error C1. It fills the shared message layout with the C1 header and
 * description, and BackPressHandler sends next and back straight to the hosting activity.
 */
package app.setup.phaseone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

/**
 * Explains error C1 (the thermostat could not join the Wi-Fi network); next leads to entering the
 * network and password again.
 */
public class CloudConnectC1Fragment extends BaseFragment {
    private NavigationListener listener;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationListener, otherwise this cast throws
        // ClassCastException at attach time.
        listener = (NavigationListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setup_message, container, false);
        ((TextView) root.findViewById(R.id.header_text)).setText(R.string.setup_error_c1_header);
        ((TextView) root.findViewById(R.id.description_text)).setText(R.string.setup_error_c1_description);
        // onAttach runs before onCreateView, so listener is already set when the handler receives
        // it.
        new BackPressHandler(root, listener);
        return root;
    }
}
