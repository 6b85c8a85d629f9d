/*
 * Lets the technician pick one installation setting from a single-choice list, and hands the
 * updated setup values back when moving on. onCreate restores the current values, the setting kind
 * and the flags from the arguments written by newInstance, then binds the listeners. onCreateView
 * fills in the header, the help overlay and the list, and checks the row that holds the current
 * value. Each list item is either a string resource id or a wattage. next() maps the checked item
 * back into a new SelectedSetupValues, passes it to the technician listener, and then asks the
 * navigation listener to advance.
 */
package app.melreto.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.smartapp.R;
import app.setup.phaseone.DialogHelper;
import androidx.fragment.app.Fragment;
import app.melreto.ui.SettingSelectionListener.SettingType;
import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.navigation.TechnicianListener;

/**
 * Implements NavigationListener so that it can be handed to BackPressHandler in onCreateView. Its
 * goBack and next forward to the bound listeners.
 */
public class SettingsListFragment extends Fragment implements NavigationListener {

    private ListView settingsList;
    /**
     * Holds the values as they were on entry. buildSettings replaces only the field that belongs
     * to settingType.
     */
    private SelectedSetupValues settingsValues;
    /**
     * Chooses which adapter, selected value, header, description and help text the screen uses.
     */
    private SettingType settingType;
    private RelativeLayout infoOverlay;

    private NavigationListener navigationListener;
    private TechnicianListener technicianListener;
    /**
     * When true, the control mode list gets a third entry.
     */
    private boolean isBreakout;

    /**
     * Shared by the close button and by the overlay itself. Only a click on the close button hides
     * the overlay, so taps on the overlay body do nothing and do not reach the views beneath it.
     */
    private final View.OnClickListener overlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.close_button) {
                infoOverlay.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Given to BackPressHandler as its info action. The overlay it reveals shows the same help
     * text that the menu item shows in a dialog.
     */
    private final Runnable showOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            infoOverlay.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments must come from newInstance. Without them getArguments() returns null and
        // these reads fail.
        settingsValues = SelectedSetupValues.fromArray(args.getIntArray("Settings"));
        // The setting kind is stored as an ordinal, so reordering SettingType changes which
        // setting an existing argument bundle refers to.
        settingType = SettingType.values()[args.getInt("SETTING")];
        isBreakout = args.getBoolean("isBreakout", false);
        // This runs in onCreate, when the parent fragment or the activity is already available for
        // the casts.
        setListeners(args.getBoolean("nestedFragment", false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_list, container, false);
        // The handler is built from the root view and this fragment, and its info action reveals
        // the help overlay.
        new BackPressHandler(view, this).setInfoAction(showOverlayRunnable);
        settingsList = view.findViewById(R.id.settings_list);
        infoOverlay = view.findViewById(R.id.info_overlay);
        TextView infoSubheader = view.findViewById(R.id.info_subheader);
        TextView infoDescription = view.findViewById(R.id.info_description);
        view.findViewById(R.id.close_button).setOnClickListener(overlayClickListener);
        infoOverlay.setOnClickListener(overlayClickListener);
        // The overlay reuses the screen header as its subheader and shows the technician help text
        // below it.
        infoSubheader.setText(getHeader());
        infoDescription.setText(getTechnicianHelp());
        // Runs before the header texts are set. It depends only on settingType and on the
        // settingsValues restored in onCreate.
        populateList();
        ((TextView)view.findViewById(R.id.header_text)).setText(getHeader());
        ((TextView)view.findViewById(R.id.description_text)).setText(getDescription());
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            // Shows the same header and help text as the overlay, but in a dialog.
            DialogHelper.showDialog(getActivity(), R.drawable.ic_action_install, getHeader(), getTechnicianHelp());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Installs the adapter for settingType and checks the row holding the current value. The
     * selected id is matched against the adapter's items by equality, so in resource-backed lists
     * a row is only found when InstallationCode's id helper returns one of the resource ids the
     * adapter holds. For OUTPUT the stored wattage is looked up directly. For example, 150 sits at
     * position 3 (after 0, 100 and 125), while 110 is absent, so getPosition returns -1 and row 0
     * is checked instead.
     */
    private void populateList() {

        ArrayAdapter adapter = null;
        Integer selectedId = 0;
        switch (settingType) {
            case SENSOR:
                adapter = createSensorAdapter();
                selectedId = InstallationCode.sensorTypeId(settingsValues.sensorType);
                break;
            case ROOM:
                adapter = createRoomAdapter();
                selectedId = InstallationCode.roomTypeId(settingsValues.roomType);
                break;
            case FLOOR:
                adapter = createFlooringAdapter();
                selectedId = InstallationCode.flooringTypeId(settingsValues.flooringType);
                break;
            case CONTROL_MODE:
                adapter = createControlModeAdapter();
                selectedId = InstallationCode.controlModeId(settingsValues.controlMode);
                break;
            case OUTPUT:
                adapter = createOutputAdapter();
                selectedId = settingsValues.outputWatts;
                break;
            case TIMER:
                adapter = createTimerAdapter();
                selectedId = InstallationCode.timerId(settingsValues.timer);
                break;
            // Unreachable while every SettingType has a case above. A new enum constant without a
            // case fails here.
            default:
                throw new IllegalArgumentException("Unsupported settings supplied: " + settingType);
        }
        settingsList.setAdapter(adapter);
        // getPosition returns -1 when no item equals selectedId, and the bounds check then falls
        // back to the first row.
        int selectIndex = adapter.getPosition(selectedId);
        if (selectIndex > -1 && selectIndex < adapter.getCount()) {
            settingsList.setItemChecked(selectIndex, true);
        } else {
            settingsList.setItemChecked(0, true);
        }

    }

    /**
     * Two fixed choices, plus a third only when isBreakout is set. buildSettings maps the checked
     * resource id back through controlModeFromId.
     */
    private SettingsListFragment.ResourceStringAdapter createControlModeAdapter() {
        List<Integer> ids = new ArrayList<>();
        ids.add(R.string.setup_installation_control_mode_floor);
        ids.add(R.string.setup_installation_control_mode_floor_room);
        if (isBreakout) {
            ids.add(R.string.setup_installation_control_mode_room);
        }
        return new SettingsListFragment.ResourceStringAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, ids);
    }

    /**
     * List order is the on-screen order. Selection works by value, so reordering the rows does not
     * change which value gets stored.
     */
    private SettingsListFragment.ResourceStringAdapter createSensorAdapter() {
        List<Integer> ids = new ArrayList<>();
        ids.add(R.string.setup_installation_floor_sensor_aube_10k);
        ids.add(R.string.setup_installation_floor_sensor_devi_15k);
        ids.add(R.string.setup_installation_floor_sensor_eberle_33k);
        ids.add(R.string.setup_installation_floor_sensor_ensto_47k);
        ids.add(R.string.setup_installation_floor_sensor_fenix_10k);
        ids.add(R.string.setup_installation_floor_sensor_oj_12k);
        ids.add(R.string.setup_installation_floor_sensor_raychem_10k);
        ids.add(R.string.setup_installation_floor_sensor_teplolux_6k8);
        ids.add(R.string.setup_installation_floor_sensor_warmup_12k);
        return new SettingsListFragment.ResourceStringAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, ids);
    }

    private SettingsListFragment.ResourceStringAdapter createFlooringAdapter() {
        List<Integer> ids = new ArrayList<>();
        ids.add(R.string.setup_installation_flooring_type_tiles);
        ids.add(R.string.setup_installation_flooring_type_hardwood);
        ids.add(R.string.setup_installation_flooring_type_laminate);
        ids.add(R.string.setup_installation_flooring_type_carpet);
        return new SettingsListFragment.ResourceStringAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, ids);
    }

    /**
     * Builds the wattage list: 0, then 100 to 3675 in steps of 25 ((3675 - 100) / 25 + 1 = 144
     * values), then 6375, which makes 146 entries in all. populateList does not find a stored
     * value outside this set, and checks the 0 entry instead.
     */
    private SettingsListFragment.IntegerValueAdapter createOutputAdapter() {
        List<Integer> ids = new ArrayList<>();
        ids.add(0);
        for (int watt = 100; watt <= 3675; watt = watt + 25) {
            ids.add(watt);
        }
        ids.add(6375);
        return new SettingsListFragment.IntegerValueAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, ids);
    }

    private SettingsListFragment.ResourceStringAdapter createRoomAdapter() {
        List<Integer> ids = new ArrayList<>();
        ids.add(R.string.setup_installation_room_type_bathroom);
        ids.add(R.string.setup_installation_room_type_bedroom);
        ids.add(R.string.setup_installation_room_type_living_room);
        ids.add(R.string.setup_installation_room_type_kitchen);
        return new SettingsListFragment.ResourceStringAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, ids);
    }

    private SettingsListFragment.ResourceStringAdapter createTimerAdapter() {
        List<Integer> ids = new ArrayList<>();
        ids.add(R.string.setup_installation_timer_on);
        ids.add(R.string.setup_installation_timer_off);
        return new SettingsListFragment.ResourceStringAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, ids);
    }

    /**
     * Holds string resource ids as its items and shows each row as the string resolved from its
     * id, while getItem still returns the id.
     */
    private static class ResourceStringAdapter extends ArrayAdapter<Integer> {

        public ResourceStringAdapter(Context context, int resource, List<Integer> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base view is the TextView from simple_list_item_single_choice, and its default
            // text from the item's toString is replaced here.
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setText(view.getResources().getString(getItem(position).intValue()));
            return view;
        }
    }

    /**
     * Holds raw wattages and formats each one through InstallationCode.outputWattsText. The items
     * themselves stay plain integers for buildSettings.
     */
    private static class IntegerValueAdapter extends ArrayAdapter<Integer> {

        public IntegerValueAdapter(Context context, int resource, List<Integer> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);

            Integer watt = getItem(position);
            view.setText(InstallationCode.outputWattsText(getContext(), watt));

            return view;
        }
    }


    /**
     * Resolves the description line shown under the header for settingType. The default branch
     * returns an empty string without looking up a resource.
     */
    private String getDescription() {
        int resource;
        switch (settingType) {
            case CONTROL_MODE:
                resource = R.string.setup_input_regulation_description;
                break;
            case FLOOR:
                resource = R.string.setup_input_flooring_description;
                break;
            case OUTPUT:
                resource = R.string.setup_input_output_description;
                break;
            case TIMER:
                resource = R.string.setup_input_timer_description;
                break;
            case ROOM:
                resource = R.string.setup_input_roomtype_description;
                break;
            case SENSOR:
                resource = R.string.setup_input_sensor_description;
                break;
            default:
                return "";
        }
        return getResources().getString(resource);
    }

    /**
     * Resolves the help text used by both the overlay and the menu dialog.
     */
    private String getTechnicianHelp() {
        int resource;
        switch (settingType) {
            case CONTROL_MODE:
                resource = R.string.setup_technician_help_control;
                break;
            case FLOOR:
                resource = R.string.setup_technician_help_flooring;
                break;
            case OUTPUT:
                resource = R.string.setup_technician_help_output;
                break;
            case TIMER:
                resource = R.string.setup_technician_help_timer;
                break;
            case ROOM:
                resource = R.string.setup_technician_help_room;
                break;
            case SENSOR:
                resource = R.string.setup_technician_help_sensor;
                break;
            default:
                return "";
        }
        return getResources().getString(resource);
    }

    /**
     * Starts from the values captured on entry and replaces only the one field this list edits
     * with the checked item. For OUTPUT the item is the wattage itself, so picking the row after
     * 100 stores 125. Every other kind converts a resource id back through InstallationCode.
     */
    private SelectedSetupValues buildSettings() {
        InstallationCode.FlooringType flooring = settingsValues.flooringType;
        InstallationCode.RoomType roomType = settingsValues.roomType;
        InstallationCode.SensorType sensorType = settingsValues.sensorType;
        InstallationCode.ControlMode controlMode = settingsValues.controlMode;
        InstallationCode.Timer timer = settingsValues.timer;
        int outputWatts = settingsValues.outputWatts;

        ArrayAdapter adapter = (ArrayAdapter) settingsList.getAdapter();
        // Reads the checked position, which populateList set and which a later tap may have
        // changed.
        Integer selectedItem = (Integer) adapter.getItem(settingsList.getCheckedItemPosition());

        switch (settingType) {
            case SENSOR:
                sensorType = InstallationCode.sensorTypeFromId(selectedItem);
                break;
            case ROOM:
                roomType = InstallationCode.roomTypeFromId(selectedItem);
                break;
            case FLOOR:
                flooring = InstallationCode.flooringTypeFromId(selectedItem);
                break;
            case CONTROL_MODE:
                controlMode = InstallationCode.controlModeFromId(selectedItem);
                break;
            case OUTPUT:
                outputWatts = selectedItem;
                break;
            case TIMER:
                timer = InstallationCode.timerFromId(selectedItem);
                break;
            default:
                break;
        }
        // Extended values keep minFloor, maxFloor, frostProtection, comfort and eco, none of which
        // this list edits. Otherwise the six-field form is built.
        if (settingsValues.extended) return new SelectedSetupValues(timer, flooring, roomType, sensorType, controlMode, outputWatts,
                settingsValues.minFloor, settingsValues.maxFloor, settingsValues.frostProtection, settingsValues.comfort, settingsValues.eco);
        return new SelectedSetupValues(timer, flooring, roomType, sensorType, controlMode, outputWatts);
    }

    /**
     * Resolves the title used for the screen header, for the help overlay and for the dialog.
     */
    private String getHeader() {
        int resource;
        switch (settingType) {
            case CONTROL_MODE:
                resource = R.string.setup_input_regulation_header;
                break;
            case FLOOR:
                resource = R.string.setup_input_flooring_header;
                break;
            case OUTPUT:
                resource = R.string.setup_input_output_header;
                break;
            case TIMER:
                resource = R.string.setup_input_timer_header;
                break;
            case ROOM:
                resource = R.string.setup_input_roomtype_header;
                break;
            case SENSOR:
                resource = R.string.setup_input_sensor_header;
                break;
            default:
                return "";
        }
        return getResources().getString(resource);
    }

    /**
     * The setting type is stored as its ordinal, and the keys here must match those read in onCreate.
     */
    public static SettingsListFragment newInstance(SelectedSetupValues settingsValues, SettingType setting, boolean nested,
                                                   boolean isBreakout) {
        Bundle args = new Bundle();
        args.putIntArray("Settings", settingsValues.toArray());
        args.putInt("SETTING", setting.ordinal());
        args.putBoolean("nestedFragment", nested);
        args.putBoolean("isBreakout", isBreakout);
        SettingsListFragment fragment = new SettingsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Nested lists report to the parent fragment, otherwise to the hosting activity.
    private void setListeners(boolean nested) {
        // getParentFragment() returns null for a fragment that is not nested, so the nested flag
        // must match how the fragment was added.
        Object listener = (nested) ? getParentFragment() : getActivity();
        try {
            navigationListener = (NavigationListener) listener;
            technicianListener = (TechnicianListener) listener;
        } catch (ClassCastException e) {
            // Both casts share one try block, so a listener that lacks either interface ends up
            // here.
            throw new ClassCastException(listener
                    + " must implement TechnicianListener");
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void goBack() {
        // Back is passed straight through, and the current choice is not saved.
        navigationListener.goBack();
    }

    @Override
    public void next() {
        // The choice is handed over before navigating, so the listener already holds the new
        // values when next() runs.
        technicianListener.setSettings(buildSettings());
        navigationListener.next();
    }
}
