/*
 * Configurable error screen. newInstance stores a header string, a description string and the
 * back-button visibility in the arguments, and onCreateView reads them back into the shared
 * message layout. Navigation passes through this fragment: next becomes RETRY_CLOUD_CONNECT on the
 * host's ErrorListener, goBack is forwarded to the host's NavigationListener, and the extra
 * bottom-bar action sends PROCEED_TO_APP.
 */
package app.setup.phaseone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.ErrorListener;
import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

/**
 * A cloud connection error with its explanation. Next tries the cloud connection again, the action
 * button goes on to the app.
 */
public class ConnectionErrorFragment extends BaseFragment implements NavigationListener {
    private NavigationListener listener;
    private ErrorListener errorListener;

    public static ConnectionErrorFragment newInstance(int headerRes, int descriptionRes, boolean backVisible) {
        Bundle args = new Bundle();
        args.putInt("header", headerRes);
        args.putInt("description", descriptionRes);
        // Stored under BackPressHandler's own key because the whole bundle is later handed to
        // withArguments.
        args.putBoolean(BackPressHandler.KEY_LEFT_VISIBLE, backVisible);

        ConnectionErrorFragment fragment = new ConnectionErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        listener = (NavigationListener) activity;
        // The host activity must implement both interfaces; if either cast fails, attach throws
        // ClassCastException.
        errorListener = (ErrorListener) activity;
    }

    @Override
    public void next() {
        errorListener.onErrorAction(ErrorListener.ErrorAction.RETRY_CLOUD_CONNECT);
    }

    @Override
    public void goBack() {
        listener.goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes creation through newInstance; without arguments, args is null and the getInt
        // calls below throw.
        Bundle args = getArguments();
        View root = inflater.inflate(R.layout.fragment_setup_message, container, false);
        ((TextView) root.findViewById(R.id.header_text)).setText(args.getInt("header"));
        ((TextView) root.findViewById(R.id.description_text)).setText(args.getInt("description"));
        new BackPressHandler(root, this).withArguments(args).setConfirmText(R.string.setup_retry)
                .setTitleRes(R.string.setup_proceed_to_app).setAction(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onErrorAction(ErrorListener.ErrorAction.PROCEED_TO_APP);
                    }
                });
        return root;
    }
}
