/*
 * Error screen for a failed cloud connection that turns every user choice into an ErrorListener
 * action on the host activity. onAttach captures the activity as ErrorListener. onCreateView wires
 * the four error-code views to onClick and sets up the bottom bar with this fragment as its
 * NavigationListener. The confirm button therefore reaches next (retry), and the extra action
 * sends PROCEED_TO_APP. Back is hidden and goBack does nothing.
 */
package app.setup.phaseone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.ErrorListener;
import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

/**
 * The thermostat did not reach the cloud. The user picks the error code the thermostat shows
 * (C1, C2, C3 or another), tries again (next) or goes on to the app (action button).
 */
public class CloudConnectFailedFragment extends BaseFragment implements NavigationListener, View.OnClickListener {
    private ErrorListener errorListener;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity must implement ErrorListener, or this cast throws ClassCastException.
        errorListener = (ErrorListener) activity;
    }

    @Override
    public void next() {
        errorListener.onErrorAction(ErrorListener.ErrorAction.RETRY_CLOUD_CONNECT);
    }

    @Override
    public void goBack() {
        // Back is hidden: there is no step to return to.
    }

    @Override
    public void onClick(View view) {
        // Only the four error views register this listener; any other view id falls through the
        // switch with no action.
        switch (view.getId()) {
            case R.id.error_c1:
                errorListener.onErrorAction(ErrorListener.ErrorAction.C1);
                break;
            case R.id.error_c2:
                errorListener.onErrorAction(ErrorListener.ErrorAction.C2);
                break;
            case R.id.error_c3:
                errorListener.onErrorAction(ErrorListener.ErrorAction.C3);
                break;
            case R.id.error_other:
                errorListener.onErrorAction(ErrorListener.ErrorAction.OTHER_ERROR);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cloud_connect_failed, container, false);
        root.findViewById(R.id.error_c1).setOnClickListener(this);
        root.findViewById(R.id.error_c2).setOnClickListener(this);
        root.findViewById(R.id.error_c3).setOnClickListener(this);
        root.findViewById(R.id.error_other).setOnClickListener(this);
        // The handler gets this fragment rather than the activity, so its confirm button calls
        // next here and sends RETRY_CLOUD_CONNECT. Back is hidden to match the empty goBack.
        new BackPressHandler(root, this).setBackVisible(false).setConfirmText(R.string.setup_retry)
                .setTitleRes(R.string.setup_proceed_to_app).setAction(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onErrorAction(ErrorListener.ErrorAction.PROCEED_TO_APP);
                    }
                });
        return root;
    }
}
