/*
 * Setup step where the user names the room for a thermostat. onCreate binds listeners to the
 * parent fragment or the activity, depending on nested. next validates the trimmed name against
 * the pairings already stored for the house in HomeDatabase. Only a valid name is reported through
 * onRoomNameChanged before navigation. goBack hides the keyboard and leaves without validating or
 * saving the name.
 */
package app.setup.phaseone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import app.db.HomeDatabase;
import app.dominion.mapping.Thermostat;
import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;
import app.ui.util.ViewUtils;

import com.obronex.cumulus.app.firstuse.setup.SetupListener;
import com.obronex.smartapp.R;

import java.nio.charset.Charset;
import java.util.List;

public class RoomNameFragment extends BaseFragment implements NavigationListener, OnClickListener{

    private NavigationListener listener;
    private SetupListener setupListener;
    private EditText nameField;

    /**
     * The houseId is optional. Validation reads it with getInt, which gives 0 when the key was
     * never put.
     */
    public static RoomNameFragment newInstance(String roomName, Integer houseId, boolean nested){
        Bundle args = new Bundle();
        args.putString("roomName", roomName);

        if (houseId != null) {
            args.putInt("houseId", houseId);
        }
        args.putBoolean("nested", nested);

        RoomNameFragment frag = new RoomNameFragment();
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
     * Checks in order: non-empty after trimming, at most 32 UTF-8 bytes, and no exact match with
     * an existing pairing name in this house. The database is only queried when the first two
     * checks pass. Example: "  Kitchen " becomes "Kitchen", which fails if a pairing in the house
     * is named "Kitchen" but passes against "kitchen".
     */
    private boolean validateRoomName(boolean supportUI) {
        String name = nameField.getText().toString().trim();

        boolean nameEmpty = name.length() == 0;
        boolean nameTooLong = name.getBytes(Charset.forName("UTF-8")).length > 32;
        boolean nameDuplicate = false;

        if (!nameEmpty && !nameTooLong) {
            int houseId =  getArguments().getInt("houseId");

            HomeDatabase homeDb = HomeDatabase.getInstance();
            List<Thermostat> pairings = homeDb.getPairings(houseId);
            for (Thermostat thermostat : pairings) {
                // Names match exactly, including case and after trimming.
                if (name.equals(thermostat.getName())) {
                    nameDuplicate = true;
                    break;
                }
            }
        }

        // The error text follows the same order, so a name that is both empty and duplicate
        // reports only the empty error.
        boolean invalid = nameEmpty || nameTooLong || nameDuplicate;
        if (!invalid) {
            setupListener.onRoomNameChanged(name);
        } else if (supportUI) {
            int errorText;

            if (nameEmpty) {
                errorText = R.string.setup_name_must_be_supplied;
            } else if (nameTooLong) {
                errorText = R.string.setup_name_max_length;
            } else {
                errorText = R.string.setup_name_already_exists;
            }

            Toast.makeText(getActivity(), getResources().getString(errorText),  Toast.LENGTH_SHORT).show();
        }
        return !invalid;
    }

    @Override
    public void goBack() {
        ViewUtils.hideKeyboard(getActivity(), nameField);
        listener.goBack();
    }

    @Override
    public void next() {
        ViewUtils.hideKeyboard(getActivity(), nameField);
        if(validateRoomName(true)) {
            listener.next();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Binding happens in onCreate so getParentFragment or getActivity is available before any
        // navigation call.
        bindListeners(args.getBoolean("nested", false));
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
        View v = inflater.inflate(R.layout.fragment_phase_one_name_room, container, false);
        new BackPressHandler(v, this);

        nameField = (EditText) v.findViewById(R.id.room_name_field);
        View editButton = v.findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this);
        Bundle args = getArguments();
        // Only a non-empty argument replaces the field's text; otherwise the layout's own text
        // stays.
        String name = args == null ? null : args.getString("roomName");
        if (name != null && !name.equals("")) {
            nameField.setText(name);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
