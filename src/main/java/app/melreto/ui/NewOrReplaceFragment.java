/*
 * Shows the first setup choice: a new thermostat, a replacement, or receiving shared pairings.
 * onAttach binds the host context as both NavigationListener and SetupStepListener. onCreateView
 * makes this fragment the click listener for the three views. onClick maps the first two to a
 * HouseMode that is sent to the host, and maps the third to starting ReceivePairingsActivity.
 */
package app.melreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.SetupStepListener;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.smartapp.R;
import androidx.fragment.app.Fragment;
import app.setup.listeners.NavigationListener;

public class NewOrReplaceFragment extends Fragment implements View.OnClickListener {

    private TextView newThermostatView;
    private TextView replaceView;
    private TextView receivePairingsView;


    private NavigationListener navigationListener;
    private SetupStepListener technicianSetupListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts use the same context, so the host must implement both interfaces. If
            // either cast fails, the exception is rethrown with a message naming the requirement.
            navigationListener = (NavigationListener) context;
            technicianSetupListener = (SetupStepListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    + " must implement NavigationListener and TechnicianSetupListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // A new thermostat maps to HouseMode.NEW and a replacement to HouseMode.EXISTING. The mode
        // goes to the host, and this fragment does nothing further.
        if (v.getId() == newThermostatView.getId()) {
            technicianSetupListener.onModeSelected(SetupStepListener.HouseMode.NEW);
        } else if (v.getId() == replaceView.getId()) {
            technicianSetupListener.onModeSelected(SetupStepListener.HouseMode.EXISTING);
        } else if (v.getId() == receivePairingsView.getId()) {
            // Receiving pairings goes around the setup listener and starts its own activity, using
            // the hosting activity as the context.
            startActivity(new Intent(getActivity(), ReceivePairingsActivity.class));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment manager places the
        // returned view in the container.
        View view = inflater.inflate(R.layout.fragment_new_or_replace, container, false);
        newThermostatView = view.findViewById(R.id.new_thermostat);
        // This fragment is the click listener for all three views, and onClick dispatches on their ids.
        newThermostatView.setOnClickListener(this);

        replaceView = view.findViewById(R.id.replace);
        replaceView.setOnClickListener(this);

        receivePairingsView = view.findViewById(R.id.receive_house);
        receivePairingsView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
