/*
 * Setup step where the user enters a name for the phone. onAttach takes both the navigation and
 * the name listener from the attaching context. onCreateView fills the field from the phoneName
 * argument. next and goBack both run the same validation, which passes a valid name to the name
 * listener. The difference is that next shows an error toast and only moves forward on success,
 * while goBack saves a valid name silently and always goes back.
 */
package app.setup.phaseone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.setup.listeners.PhoneNameListener;
import app.ui.base.BaseFragment;
import app.ui.util.ViewUtils;

import com.obronex.smartapp.R;

import java.nio.charset.Charset;

public class PhoneNameFragment extends BaseFragment implements NavigationListener, OnClickListener{

    private NavigationListener listener;
    private PhoneNameListener setupListener;
    private EditText nameField;

    public static BaseFragment newInstance(String phoneName){
        Bundle args = new Bundle();
        args.putString("phoneName", phoneName);

        BaseFragment frag = new PhoneNameFragment();
        frag.setArguments(args);

        return frag;
    }

    /**
     * A name is valid if it is non-empty and at most 32 bytes in UTF-8. The text is not trimmed,
     * so a name of only spaces passes. Example: 16 two-byte characters such as "é" make 32 bytes
     * and pass, while 17 make 34 and fail. A valid name is reported to the listener. An invalid
     * one shows a toast only when supportUI is true.
     */
    private boolean validateName(boolean supportUI){
        String name = nameField.getText().toString();

        boolean nameEmpty = name.length() == 0;
        boolean nameTooLong = name.getBytes(Charset.forName("UTF-8")).length > 32;
        boolean invalid = nameEmpty || nameTooLong;

        if (!invalid) {
            setupListener.onPhoneNameEntered(name);
        } else if (supportUI) {
            // Empty is checked first, so an empty name always gets the "must be supplied" text.
            int errorText = nameEmpty ? R.string.setup_name_must_be_supplied : R.string.setup_name_max_length;
            Toast.makeText(getActivity(), getResources().getString(errorText),  Toast.LENGTH_SHORT).show();
        }
        return !invalid;
    }

    @Override
    public void goBack() {
        ViewUtils.hideKeyboard(getActivity(), nameField);

        // validate name and store new value for later if needed
        validateName(false);

        listener.goBack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Both casts target the same context, so the activity must implement
            // NavigationListener and PhoneNameListener.
            listener = (NavigationListener) context;
            setupListener = (PhoneNameListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CreateGroupListener");
        }
    }

    @Override
    public void next() {
        ViewUtils.hideKeyboard(getActivity(), nameField);

        // Hides the keyboard first so the toast or the next step is not covered. Navigation
        // happens only after the name has been accepted and reported.
        if(validateName(true)) {
            listener.next();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_btn:
                nameField.setText("");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phase_one_name_phone, container, false);
        new BackPressHandler(v, this);

        Bundle args = getArguments();
        String name = args == null ? null : args.getString("phoneName");

        nameField = (EditText) v.findViewById(R.id.phone_name_field);
        View editButton = v.findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this);

        // A null or empty argument leaves the field blank.
        if (name != null && !name.equals("")) {
            nameField.setText(name);
        } else {
            nameField.setText("");
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, listener is null, so goBack and next must not run once the fragment is detached.
        listener = null;
    }
}
