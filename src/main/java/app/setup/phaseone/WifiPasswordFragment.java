/*
 * Setup step for the WiFi password. onCreate binds listeners to the parent fragment or the
 * activity, depending on nested. onCreateView fills the field from the wifiPassword argument. next
 * checks the length against a limit that depends on the firmware reported by WifiSetupManager. An
 * accepted password, or null when the field is empty, goes to onWifiPasswordEntered before moving
 * forward. goBack leaves without validating or saving.
 */
package app.setup.phaseone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;
import app.ui.util.ViewUtils;

import com.obronex.cumulus.app.firstuse.WifiSetupManager;
import com.obronex.cumulus.app.firstuse.setup.SetupListener;
import com.obronex.smartapp.R;

public class WifiPasswordFragment extends BaseFragment implements NavigationListener, OnClickListener{

    private NavigationListener listener;
    private SetupListener setupListener;
    private EditText passwordField;


    public WifiPasswordFragment() {
        setHasOptionsMenu(true);
    }

    public static BaseFragment newInstance(String password, boolean nested){
        Bundle args = new Bundle();
        args.putString("wifiPassword", password);
        args.putBoolean("nested", nested);

        BaseFragment frag = new WifiPasswordFragment();
        frag.setArguments(args);

        return frag;
    }

    private void bindListeners(boolean nested) {
        Object listenerTarget = nested ? getParentFragment() : getActivity();
        try {
            listener = (NavigationListener) listenerTarget;
            setupListener = (SetupListener) listenerTarget;
        } catch (ClassCastException e) {
            throw new ClassCastException(listenerTarget + " must implement CreateGroupListener");
        }
    }

    /**
     * The limit is 32 characters when WifiSetupManager reports firmware older than 0, 1, 28, and
     * 63 otherwise. It counts Java chars, not bytes. Example: a 40-character password fails on
     * older firmware and passes on newer. An empty field is accepted and reported as null. The
     * toast text matches whichever limit was applied.
     */
    private boolean validatePassword(boolean supportUI) {
        String password = passwordField.getText().toString();
        int maxPasswordLength = WifiSetupManager.getInstance().isFirmwareOlderThan(0, 1, 28) ? 32 : 63;
        boolean invalid = password.length() > maxPasswordLength;

        if (!invalid) {
            if (password.length() <= 0) {
                password = null;
            }
            setupListener.onWifiPasswordEntered(password);
        } else if (supportUI) {
            int errorText = maxPasswordLength == 32 ? R.string.setup_password_max_length : R.string.setup_password_max_length_long;
            Toast.makeText(getActivity(), errorText,  Toast.LENGTH_SHORT).show();
        }
        return !invalid;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void goBack() {
        ViewUtils.hideKeyboard(getActivity(), passwordField);
        listener.goBack();
    }

    @Override
    public void next() {
        ViewUtils.hideKeyboard(getActivity(), passwordField);
        // Moves on only after the password has been accepted and reported, so the listener holds
        // it for the next step.
        if(validatePassword(true)) {
            listener.next();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // nested defaults to false, so a bundle without it binds to the activity.
        bindListeners(args.getBoolean("nested", false));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_btn:
                passwordField.setText("");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_wifi_password, container, false);

        passwordField = (EditText) v.findViewById(R.id.wifi_password);
        String password = getArguments().getString("wifiPassword");
        // An empty or absent password leaves the field with the layout's text.
        if (password != null && !password.equals("")) {
            passwordField.setText(password);
        }

        View editButton = v.findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this);

        new BackPressHandler(v, this);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
