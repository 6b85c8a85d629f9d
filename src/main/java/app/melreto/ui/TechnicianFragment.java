/*
 * Shows a technician summary of the current setup values: the encoded hex code plus sensor,
 * control mode, flooring, room, timer and output. Values come from the fragment arguments. Tapping
 * a row asks the parent fragment, through SettingSelectionListener, to open the list for that
 * setting type. Navigation is reported to the same parent through NavigationListener.
 */
package app.melreto.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.base.BaseFragment;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.smartapp.R;
import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;

public class TechnicianFragment extends BaseFragment implements View.OnClickListener {

    private SettingSelectionListener selectionListener;
    private NavigationListener navigationListener;

    /**
     * Both listeners must be one object implementing both interfaces; a failed cast is rethrown
     * with the object's description.
     */
    private void attachListener(Object fragment) {
        try {
            navigationListener = (NavigationListener) fragment;
            selectionListener = (SettingSelectionListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement TechnicianListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners come only from the parent fragment, so this fragment must be nested.
        attachListener(getParentFragment());
    }

    @Override
    public void onClick(View view) {
        // Each row container maps to exactly one SettingType; clicks on other views do nothing.
        switch (view.getId()) {
            case R.id.sensor_container:
                selectionListener.openSettingList(SettingSelectionListener.SettingType.SENSOR);
                break;
            case R.id.control_container:
                selectionListener.openSettingList(SettingSelectionListener.SettingType.CONTROL_MODE);
                break;
            case R.id.room_container:
                selectionListener.openSettingList(SettingSelectionListener.SettingType.ROOM);
                break;
            case R.id.floor_container:
                selectionListener.openSettingList(SettingSelectionListener.SettingType.FLOOR);
                break;
            case R.id.timer_container:
                selectionListener.openSettingList(SettingSelectionListener.SettingType.TIMER);
                break;
            case R.id.output_container:
                selectionListener.openSettingList(SettingSelectionListener.SettingType.OUTPUT);
                break;
        }
    }

    private String valueOrPlaceholder(String hexCode) {
        // Substitutes the undefined placeholder string when encoding yields null.
        return hexCode == null ? getString(R.string.setup_hexa_code_undefined) : hexCode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_technician, container, false);
        // Back handling goes to the parent's NavigationListener, with a confirmation text resource
        // attached.
        new BackPressHandler(view, navigationListener)
                .setConfirmText(R.string.setup_phase_navigation_confirm);

        Bundle bundle = getArguments();
        // Requires arguments holding a "settings" int array, which fromArray turns back into setup
        // values.
        InstallationCode.SelectedSetupValues settings =
                InstallationCode.SelectedSetupValues.fromArray(bundle.getIntArray("settings"));
        boolean allowBreakoutThermostat = bundle.getBoolean("breakout");
        // The "breakout" flag is passed to the encoder, so the same settings can show a different
        // code or the placeholder depending on it.
        String hex = valueOrPlaceholder(InstallationCode.encode(settings, allowBreakoutThermostat));
        ((TextView)view.findViewById(R.id.hexa_code)).setText(hex);

        ((TextView)view.findViewById(R.id.sensor_type)).setText(InstallationCode.sensorTypeId(settings.sensorType));
        ((TextView)view.findViewById(R.id.control_mode)).setText(InstallationCode.controlModeId(settings.controlMode));
        ((TextView)view.findViewById(R.id.flooring)).setText(InstallationCode.flooringTypeId(settings.flooringType));
        ((TextView)view.findViewById(R.id.room)).setText(InstallationCode.roomTypeId(settings.roomType));
        ((TextView)view.findViewById(R.id.timer)).setText(InstallationCode.timerId(settings.timer));
        ((TextView)view.findViewById(R.id.output)).setText(InstallationCode.outputWattsText(getContext(),settings.outputWatts));
        view.findViewById(R.id.control_container).setOnClickListener(this);
        view.findViewById(R.id.sensor_container).setOnClickListener(this);
        view.findViewById(R.id.floor_container).setOnClickListener(this);
        view.findViewById(R.id.room_container).setOnClickListener(this);
        view.findViewById(R.id.output_container).setOnClickListener(this);
        view.findViewById(R.id.timer_container).setOnClickListener(this);

        // Both hide flags default to false; hiding the timer also removes its divider.
        if (bundle.getBoolean("hideTimer", false)) {
            view.findViewById(R.id.timer_container).setVisibility(View.GONE);
            view.findViewById(R.id.timer_divider).setVisibility(View.GONE);
        }

        if (bundle.getBoolean("hideThermostat", false)) {
            view.findViewById(R.id.only_thermostat).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
