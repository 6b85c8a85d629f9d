/*
 * Fixed message screen for an unreachable thermostat. It shows the connection-failed texts and
 * relabels the confirm button as retry, while BackPressHandler sends next and back directly to the
 * host activity.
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
 * The thermostat could not be reached. Next tries again, back returns to the guide.
 */
public class ConnectionFailedFragment extends BaseFragment {
    private NavigationListener listener;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Requires the host activity to implement NavigationListener, otherwise the cast throws.
        listener = (NavigationListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setup_message, container, false);
        ((TextView) root.findViewById(R.id.header_text)).setText(R.string.setup_connection_failed_header);
        ((TextView) root.findViewById(R.id.description_text)).setText(R.string.setup_connection_failed_description);
        // Only the confirm label is changed; the back button keeps the handler's default setup.
        new BackPressHandler(root, listener).setConfirmText(R.string.setup_retry);
        return root;
    }
}
