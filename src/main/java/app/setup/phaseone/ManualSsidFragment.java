/*
 * Text-entry step for a Wi-Fi network name, built like the house-name step. newInstance keeps the
 * prefilled SSID and the nested flag, and onCreate picks the parent fragment or the activity as
 * both NavigationListener and SetupListener. The bottom bar calls this fragment's next and goBack.
 * next checks the byte length and passes the raw UTF-8 bytes, not a String, to onSsidReceived
 * before advancing.
 */
package app.setup.phaseone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;
import app.ui.util.ViewUtils;

import com.obronex.cumulus.app.firstuse.setup.SetupListener;
import com.obronex.smartapp.R;

import java.nio.charset.Charset;

/**
 * Setup step for typing the name (SSID) of a Wi-Fi network that is not in the list. The listener
 * host is the parent fragment or the activity, depending on the "nested" argument.
 */
public class ManualSsidFragment extends BaseFragment implements NavigationListener {

    private NavigationListener listener;
    private SetupListener setupListener;
    private EditText ssidField;

    public static ManualSsidFragment newInstance(String ssid, boolean nested) {
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        args.putBoolean("nested", nested);

        ManualSsidFragment frag = new ManualSsidFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must implement both interfaces. With nested true and no parent, both listeners
        // are null.
        Object listenerTarget = getArguments().getBoolean("nested") ? getParentFragment() : getActivity();
        listener = (NavigationListener) listenerTarget;
        setupListener = (SetupListener) listenerTarget;
    }

    @Override
    public void goBack() {
        ViewUtils.hideKeyboard(getActivity(), ssidField);
        listener.goBack();
    }

    /** An SSID holds 1 to 32 bytes; it is passed on as UTF-8. */
    @Override
    public void next() {
        ViewUtils.hideKeyboard(getActivity(), ssidField);
        // Unlike the house name, the text is not trimmed, so spaces count toward the 32 bytes and
        // a field of only spaces passes.
        byte[] ssid = ssidField.getText().toString().getBytes(Charset.forName("UTF-8"));
        if (ssid.length == 0 || ssid.length > 32) {
            // Empty and too-long input reuse the house-name messages.
            Toast.makeText(getActivity(), getString(ssid.length == 0 ? R.string.setup_name_must_be_supplied
                    : R.string.setup_name_max_length), Toast.LENGTH_SHORT).show();
            return;
        }
        // Handing over the bytes keeps exactly the encoding whose length was just checked.
        setupListener.onSsidReceived(ssid);
        listener.next();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phase_one_text_entry, container, false);
        new BackPressHandler(v, this);
        ((TextView) v.findViewById(R.id.header_text)).setText(R.string.setup_manual_ssid_header);
        ssidField = (EditText) v.findViewById(R.id.text_field);
        ssidField.setText(getArguments().getString("ssid"));
        return v;
    }
}
