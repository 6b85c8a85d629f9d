/*
 * Lets a technician type an installation hex code on a custom on-screen keyboard and checks it by
 * decoding it into setup values. A valid code is handed with its text to the host's
 * TechnicianListener before navigation moves on; an invalid one only shows a toast. The host is
 * the parent fragment or the activity, chosen by the "nestedFragment" argument.
 */
package app.melreto.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.ui.base.BaseFragment;
import com.obronex.cumulus.app.firstuse.CustomHexKeyboardView;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.smartapp.R;
import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.navigation.TechnicianListener;

public class TechnicianEnterHexFragment extends BaseFragment implements View.OnClickListener, NavigationListener {

    private EditText hexCodeEdit;
    private CustomHexKeyboardView hexKeyboard;
    private ImageView hexIcon;
    private TechnicianListener technicianListener;
    private NavigationListener navigationListener;

    /**
     * next() and validation both read this trimmed, upper-cased text, so they judge the same
     * string.
     */
    private String getHexText() {
        return hexCodeEdit.getText().toString().trim().toUpperCase();
    }

    /**
     * A null result means the code is invalid: IllegalArgumentException is swallowed silently,
     * while any other exception is logged first.
     */
    private InstallationCode.SelectedSetupValues getSettingsFromHex() {
        String text = getHexText();

        try {
            return InstallationCode.decode(text);
        } catch (IllegalArgumentException e) {
            // Intentionally blank
        } catch (Exception e) {
            Log.e("TechnicianEnterHex", "getSettingsFromHexaCode failed", e);
        }
        return null;
    }

    public static TechnicianEnterHexFragment newInstance(InstallationCode.SelectedSetupValues settings,
                                                         boolean useNestedFragmentActivity) {
        Bundle args = new Bundle();
        // The "settings" key is written only for non-null settings.
        if (settings != null) {
            args.putIntArray("settings", settings.toArray());
        }
        args.putBoolean("nestedFragment", useNestedFragmentActivity);

        TechnicianEnterHexFragment fragment = new TechnicianEnterHexFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Relies on arguments set by newInstance; the flag defaults to false, which selects the
        // activity as host.
        boolean useNestedFragmentActivity = args.getBoolean("nestedFragment", false);

        attachListener(useNestedFragmentActivity);
    }

    private void attachListener(boolean useNestedFragment) {
        // Nested fragments report to the parent fragment, others to the activity
        Object host = useNestedFragment ? getParentFragment() : getActivity();
        try {
            // The host must implement both interfaces; a failed cast is rethrown with a message
            // naming the host.
            navigationListener = (NavigationListener) host;
            technicianListener = (TechnicianListener) host;
        } catch (ClassCastException e) {
            throw new ClassCastException(host + " must implement TechnicianListener");
        }
    }

    @Override
    public void goBack() {
        navigationListener.goBack();
    }

    @Override
    public void next() {
        // Decodes again rather than reusing the onClick check, so text edited since then is still
        // validated.
        InstallationCode.SelectedSetupValues settings = getSettingsFromHex();
        if (settings != null) {
            technicianListener.onHexCodeEntered(getHexText(), settings);
            navigationListener.next();
        } else {
            Toast.makeText(getActivity(), R.string.setup_technician_hex_not_valid, Toast.LENGTH_SHORT ).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Hiding the keyboard on OK also swaps the icon between a checkmark for a decodable code
        // and the delete image otherwise.
        if (view.getId() == R.id.buttonOK) {
            hexKeyboard.setVisibility(View.GONE);
            if (getSettingsFromHex() != null) {
                hexIcon.setImageResource(R.drawable.ic_checkmark);
            } else {
                hexIcon.setImageResource(R.drawable.btn_delete);
            }
        } else if(view.getId() == R.id.enter_hex_code_edit_text) {
            hexKeyboard.setVisibility(View.VISIBLE);
            hexIcon.setImageResource(R.drawable.btn_delete);
        } else if(view.getId() == R.id.edit_btn) {
            // The icon shown as a checkmark or delete image is the same view that clears the text
            // when tapped.
            hexCodeEdit.setText("");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_setup_technician_enter_hex, container, false);
        hexKeyboard = v.findViewById(R.id.custom_hex_keyboard);
        hexKeyboard.setPositiveOnClickListener(this);
        hexIcon = v.findViewById(R.id.edit_btn);
        hexIcon.setOnClickListener(this);
        hexCodeEdit = v.findViewById(R.id.enter_hex_code_edit_text);
        hexCodeEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        hexCodeEdit.setOnClickListener(this);
        // The system soft keyboard is suppressed so only the custom hex keyboard, shown by tapping
        // the field, enters text.
        hexCodeEdit.setShowSoftInputOnFocus(false);
        hexCodeEdit.requestFocus();
        // Back and next presses come back to this fragment, which forwards them to the host's
        // NavigationListener.
        new BackPressHandler(v, this);
        return v;
    }
}
