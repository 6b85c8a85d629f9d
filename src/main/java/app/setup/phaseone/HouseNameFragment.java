/*
 * Text-entry step that validates a house name and hands it to the host. newInstance stores the
 * initial name and whether the fragment sits inside another fragment. onCreate then casts that
 * parent or the activity to both NavigationListener and SetupListener. The view's bottom bar calls
 * back into this fragment, which hides the keyboard, checks the input and only then forwards to
 * the host.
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
 * Setup step for naming a new house. The listener host is the parent fragment or the activity,
 * depending on the "nested" argument.
 */
public class HouseNameFragment extends BaseFragment implements NavigationListener {

    private NavigationListener listener;
    private SetupListener setupListener;
    private EditText nameField;

    public static HouseNameFragment newInstance(String houseName, boolean nested) {
        Bundle args = new Bundle();
        args.putString("houseName", houseName);
        args.putBoolean("nested", nested);

        HouseNameFragment frag = new HouseNameFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chosen host must implement both interfaces or the casts throw ClassCastException.
        // With nested true and no parent fragment, both listeners end up null.
        Object listenerTarget = getArguments().getBoolean("nested") ? getParentFragment() : getActivity();
        listener = (NavigationListener) listenerTarget;
        setupListener = (SetupListener) listenerTarget;
    }

    @Override
    public void goBack() {
        ViewUtils.hideKeyboard(getActivity(), nameField);
        listener.goBack();
    }

    /** The trimmed name must be 1 to 32 UTF-8 bytes. */
    @Override
    public void next() {
        ViewUtils.hideKeyboard(getActivity(), nameField);
        // Leading and trailing spaces are dropped before both checks and in the submitted name, so
        // a field of only spaces counts as empty.
        String name = nameField.getText().toString().trim();
        int errorText = 0;
        if (name.length() == 0) {
            errorText = R.string.setup_name_must_be_supplied;
        } else if (name.getBytes(Charset.forName("UTF-8")).length > 32) {
            errorText = R.string.setup_name_max_length;
        }
        if (errorText != 0) {
            Toast.makeText(getActivity(), getString(errorText), Toast.LENGTH_SHORT).show();
            return;
        }
        // The name is handed over before next, so it is stored before the flow moves on.
        setupListener.submitHouseName(name);
        listener.next();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phase_one_text_entry, container, false);
        // The handler gets this fragment, so its buttons reach the validating next and goBack here
        // instead of going straight to the host.
        new BackPressHandler(v, this);
        ((TextView) v.findViewById(R.id.header_text)).setText(R.string.setup_house_name_header);
        nameField = (EditText) v.findViewById(R.id.text_field);
        nameField.setText(getArguments().getString("houseName"));
        return v;
    }
}
