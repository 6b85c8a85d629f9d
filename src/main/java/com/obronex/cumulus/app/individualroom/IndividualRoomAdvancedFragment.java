/*
 * Shows and edits a thermostat room's advanced settings: floor limits, frost-protection,
 * temperature-warning and vacation setpoints, the power and frost switches, and links to
 * reconfigure, factory reset or convert the room. onCreateView binds the views. onResume fetches
 * the room from IndividualRoomActivity, sets up selectors and switches, and registers
 * RoomsListener with HeatingController; onPause removes it. Selector picks and switch changes go
 * to the room through room.createControl(), while RoomsListener pushes room updates back into the
 * widgets. The initialized flag keeps programmatic setChecked calls from being sent back as user
 * changes.
 */
package com.obronex.cumulus.app.individualroom;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.individualroom.factoryreset.FactoryResetActivity;
import com.obronex.shared.view.ScrollSelectorView;
import com.obronex.smartapp.R;

import app.ui.base.BaseFragment;

import app.client.MdgProxy;
import app.dominion.mapping.ControlSource;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Room;
import app.dominion.mapping.SetpointMode;
import app.dominion.mapping.Thermostat;
import app.lanvaza.TemperatureAdapter;
import app.lanvaza.TintUtils;
import app.setup.phaseone.DialogHelper;

public class IndividualRoomAdvancedFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Reacts only to Rooms updates by re-reading the room and refreshing the switches, the convert
     * section and four of the selectors.
     */
    class RoomsListener implements HeatingController.StatusListener {
        @Override
        public void onUpdate(UpdateType updateType) {
            if (updateType == UpdateType.Rooms) {
                final Room r = ((IndividualRoomActivity)getActivity()).findRoom();

                // Same test as onResume: if the room is gone, is not a Thermostat, or is no longer
                // in the selected house, the screen closes.
                if (r != null  &&  r instanceof Thermostat  &&  HouseManager.getInstance().getSelectedHouse().hasDevice(r)) {
                    room = (Thermostat)r;

                    minFloorSwitch.setChecked(room.isFloorLimitEnabled());
                    // The room's own state, not user input: nothing is sent back for it.
                    initialized = false;
                    thermostatOnSwitch.setChecked(r.getControlSource() != ControlSource.Off);
                    frostProtectionSwitch.setChecked(r.getControlSource() == ControlSource.Pause);
                    initialized = true;
                    // Firmware, override, boost and restriction can change with any update, so the
                    // convert links and frost row are recomputed each time.
                    refreshConvertSection(r);
                    // Each call leaves a selector alone if the user's pick is still pending. The
                    // vacation selector is not re-synced here; it is only synced when onResume
                    // sets it up.
                    syncSelector(room, minFloorSelector, SetpointMode.MIN_FLOOR);
                    syncSelector(room, maxFloorSelector, SetpointMode.MAX_FLOOR);
                    syncSelector(room, frostProtectionSelector, SetpointMode.PAUSE);
                    syncSelector(room, temperatureWarningSelector, SetpointMode.TEMPERATURE_WARNING);

                    if (room.isLivingZone() && !livingZone) {
                        // the room is now a Living Zone, so the conversion succeeded; tell the user
                        final String title = getString(R.string.convert_to_switch_alert_success_title);
                        final String message = getString(R.string.convert_to_switch_alert_success_text);
                        DialogHelper.showAlert(getActivity(), title, message, null);
                    }
                    // Stored after the check so the success alert fires on the false-to-true
                    // change only, not on every later update.
                    livingZone = room.isLivingZone();

                } else {
                    getActivity().finish();
                }
            }
        }
    }
    /**
     * One instance is kept so that removeListener in onPause removes the same object that onResume
     * added.
     */
    private final RoomsListener roomsListener = new RoomsListener();
    private Switch minFloorSwitch;
    private Switch thermostatOnSwitch;
    private Switch frostProtectionSwitch;
    private ScrollSelectorView minFloorSelector;
    private ScrollSelectorView maxFloorSelector;
    private ScrollSelectorView frostProtectionSelector;
    private ScrollSelectorView temperatureWarningSelector;
    private ScrollSelectorView vacationSelector;
    /**
     * Set in onResume and RoomsListener; the click handler, switch listener and setMinFloorEnabled
     * dereference it, so they rely on a Thermostat having been found.
     */
    private Thermostat room;
    /**
     * Starts false, becomes true at the end of a successful onResume and is cleared in onPause, so
     * the first setChecked calls of each resume write nothing back.
     */
    private boolean initialized;
    /** Whether the room was a living zone at the last room update, so the conversion is announced once. */
    private boolean livingZone;
    private View floorSettingsContainer;
    private TextView editConfigView;
    private TextView factoryResetView;
    private TextView convertToSwitchView;
    private View convertToSwitchDivider;
    private TextView convertingInfoText;
    private TextView minFloorText;
    private View frostProtectionRow;
    private View frostProtectionDivider;

    /**
     * Shared by all three switches; styleSwitch attaches it, and the switch id picks the action.
     */
    private final CompoundButton.OnCheckedChangeListener switchCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton switchButton, boolean checked) {
            // setChecked calls made while initialized is false (in setup, and for the power and
            // frost switches in RoomsListener) do not write back to the room. RoomsListener's
            // minimum floor refresh passes the room's own value, so it only restyles the selector.
            if (initialized) {
                Log.d("IndividualRoomAdvanced", "onCheckedChanged " + switchButton.getId() + ": isChecked=" + checked);
                int switch_id = switchButton.getId();
                if (switch_id == R.id.switch_min_floor_temp) {
                    setMinFloorEnabled(checked);
                } else if (switch_id == R.id.switch_frost_protection) {
                    room.createControl().setFrostProtection(checked);
                } else if (switch_id == R.id.switch_thermostat_on) {
                    room.createControl().setOffState(!checked);    // inverted: the updater takes the "off" state
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        // Needed for onOptionsItemSelected to receive the home item that the up arrow sends.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_individual_room_advanced, container, false);

        // Each header is an included layout with an inner textView, so the lookup goes to the
        // header first and then to its textView.
        TextView floorConfiguration = (TextView)rootView.findViewById(R.id.header_floor_config).findViewById(R.id.textView);
        floorConfiguration.setText(getString(R.string.header_floor_configuration));
        minFloorSwitch = (Switch)rootView.findViewById(R.id.switch_min_floor_temp);
        // styleSwitch also attaches switchCheckedListener, so every switch is listened to before
        // onResume first calls setChecked.
        styleSwitch(minFloorSwitch);
        minFloorText = (TextView)rootView.findViewById(R.id.min_floor_text);
        maxFloorSelector = (ScrollSelectorView)rootView.findViewById(R.id.adjustable_temp_max_floor);
        minFloorSelector = (ScrollSelectorView)rootView.findViewById(R.id.adjustable_temp_min_floor);

        TextView advancedSetpoints = (TextView)rootView.findViewById(R.id.header_advanced_setpoints).findViewById(R.id.textView);
        advancedSetpoints.setText(getString(R.string.header_advanced_setpoints));
        vacationSelector = (ScrollSelectorView)rootView.findViewById(R.id.adjustable_temp_vacation);
        frostProtectionSelector = (ScrollSelectorView)rootView.findViewById(R.id.adjustable_temp_frost_protection);

        TextView notifications = (TextView)rootView.findViewById(R.id.header_notifications).findViewById(R.id.textView);
        notifications.setText(getString(R.string.settings_notifications));
        temperatureWarningSelector = (ScrollSelectorView)rootView.findViewById(R.id.adjustable_temp_temperature_warning);

        TextView power = (TextView)rootView.findViewById(R.id.header_power).findViewById(R.id.textView);
        power.setText(getString(R.string.header_power));

        thermostatOnSwitch = (Switch)rootView.findViewById(R.id.switch_thermostat_on);
        styleSwitch(thermostatOnSwitch);

        frostProtectionSwitch = (Switch)rootView.findViewById(R.id.switch_frost_protection);
        styleSwitch(frostProtectionSwitch);
        frostProtectionRow = rootView.findViewById(R.id.frost_protection);
        frostProtectionDivider = rootView.findViewById(R.id.frost_protection_divider);

        editConfigView = (TextView)rootView.findViewById(R.id.edit_config);
        editConfigView.setOnClickListener(this);

        factoryResetView = (TextView)rootView.findViewById(R.id.factory_reset);
        factoryResetView.setOnClickListener(this);

        convertToSwitchView = (TextView)rootView.findViewById(R.id.convert_to_switch);
        convertToSwitchView.setOnClickListener(this);

        convertToSwitchDivider = rootView.findViewById(R.id.convert_to_switch_divider);
        convertingInfoText = (TextView)rootView.findViewById(R.id.converting_to_switch_info_text);

        floorSettingsContainer = rootView.findViewById(R.id.floor_settings_container);

        // In demo mode the factory reset link and its divider are removed from the layout.
        if (MdgProxy.isDemoMode()) {
            rootView.findViewById(R.id.factory_reset).setVisibility(View.GONE);
            rootView.findViewById(R.id.factory_reset_divider).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves the same as the back button; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        HeatingController.getInstance().removeListener(roomsListener);
        // Cleared so that the setChecked calls in the next onResume are not taken as user input.
        initialized = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // listen for controller updates
        HeatingController.getInstance().addListener(roomsListener);

        // The activity owns the room lookup; this fragment only checks the result.
        final Room r = ((IndividualRoomActivity)getActivity()).findRoom();
        if (r != null  &&  r instanceof Thermostat  &&  HouseManager.getInstance().getSelectedHouse().hasDevice(r)) {

            room = (Thermostat)r;

            // set up the temperature selectors
            setupSelector(room, minFloorSelector, R.color.text_black, SetpointMode.MIN_FLOOR);
            // Each selector gets its adapter, touch handling, selection listener and initial
            // position. The vacation selector is only positioned here, because RoomsListener never
            // syncs it.
            setupSelector(room, maxFloorSelector, R.color.text_black, SetpointMode.MAX_FLOOR);
            setupSelector(room, frostProtectionSelector, R.color.text_black, SetpointMode.PAUSE);
            setupSelector(room, temperatureWarningSelector, R.color.text_black, SetpointMode.TEMPERATURE_WARNING);
            setupSelector(room, vacationSelector, R.color.text_black, SetpointMode.VACATION);

            boolean minFloorEnabled = room.isFloorLimitEnabled();
            // Called with the room's own value, so no command is sent; it only enables and colours
            // the selector. The setChecked below fires the listener, but initialized is still
            // false.
            setMinFloorEnabled(minFloorEnabled);
            minFloorSwitch.setChecked(minFloorEnabled);

            boolean boostMode = room.isBoostActive();
            // While boost is active the info text reads as awaiting an update; otherwise it shows
            // the convert footer.
            convertingInfoText.setText(boostMode ? R.string.settings_advanced_awaiting_update : R.string.settings_advanced_convert_to_switch_breakout_footer);
            thermostatOnSwitch.setChecked(r.getControlSource() != ControlSource.Off);
            frostProtectionSwitch.setChecked(r.getControlSource() == ControlSource.Pause);

            // if the devices are in ROOM config mode, we need to hide the floor settings
            if (room.getFirstUseConfig() == null || room.getFirstUseConfig().controlMode != InstallationCode.ControlMode.ROOM) {
                floorSettingsContainer.setVisibility(View.VISIBLE);
            } else {
                floorSettingsContainer.setVisibility(View.GONE);
            }
            refreshConvertSection(r);
            // Set last, after every setChecked above, so none of them reaches the room.
            initialized = true;

        } else {
            getActivity().finish();   // whatever is displayed is no longer available
        }
    }

    private void refreshConvertSection(final Room room) {
        // Joins firmware version and build number into one dotted string, e.g. "1.0" and 130 give
        // "1.0.130", which isVersionGreater finds greater than "1.0.122".
        final String fwVersion = ((Thermostat)room).getFirmwareVersion() + "." + ((Thermostat)room).getBuildNumber();
        final boolean canConvertToSwitch = isVersionGreater(fwVersion, "1.0.122");
        final boolean isOverride = ((Thermostat)room).isOverrideActive();
        final boolean isBoost = ((Thermostat) room).isBoostActive();

        convertToSwitchView.setVisibility(canConvertToSwitch ? View.VISIBLE : View.GONE);
        convertToSwitchDivider.setVisibility(canConvertToSwitch ? View.VISIBLE : View.GONE);

        // The link is clickable only when boost is active and no override is on; the text colour
        // and the info text below follow the same condition.
        convertToSwitchView.setEnabled(!isOverride && isBoost);
        // Bottom padding becomes zero during an override and otherwise copies the top padding.
        convertToSwitchView.setPadding(convertToSwitchView.getPaddingLeft(), convertToSwitchView.getPaddingTop(),
                convertToSwitchView.getPaddingRight(), isOverride ? 0 : convertToSwitchView.getPaddingTop());
        convertToSwitchView.setTextColor(getResources().getColor(isOverride || !isBoost ? R.color.text_view_disable_colors : R.color.text_black));
        convertingInfoText.setVisibility(isOverride || !isBoost ? View.VISIBLE : View.GONE);

        // Restricted rooms hide the frost protection row and its divider.
        frostProtectionRow.setVisibility(((Thermostat) room).isRestricted() ? View.GONE : View.VISIBLE);
        frostProtectionDivider.setVisibility(((Thermostat) room).isRestricted() ? View.GONE : View.VISIBLE);
    }

    /** Given two version numbers delineated by a '.' character, determine
     * if the first is greater than the second. ie, 3.4.9 > 2.22.12 but
     * 5.4.1 < 5.4.2
     *
     * @param version1 The first version number to compare
     * @param version2 The second version number to compare
     * @return true if version1 is greater than version2
     * */
    private boolean isVersionGreater(String version1, String version2) {
        // split takes a regex, so the dot is escaped; otherwise every character would act as a
        // separator.
        String[] v1tokens = version1.split("\\.");
        String[] v2tokens = version2.split("\\.");
        for (int i = 0; i < v1tokens.length; i++) {
            if (i>=v2tokens.length) {
                // v1 is longer and has been equal so far. It must be bigger
                return true;
            }
            // Equal text skips parsing. Tokens that differ only by leading zeros, such as "01" and
            // "1", parse equal and the loop moves on.
            if (!v1tokens[i].equals(v2tokens[i])) {
                // The tokens differ as text; compare them as numbers.
                try {
                    final int v1number = Integer.parseInt(v1tokens[i]);
                    final int v2number = Integer.parseInt(v2tokens[i]);
                    if (v1number == v2number) {
                        continue;
                    }
                    return v1number > v2number;
                } catch (NumberFormatException nfe) {
                    // a token wasn't a number, so v1 is not taken as larger
                    return false;
                }
            }
        }
        // Reached when the versions are equal or version1 is a shorter prefix, so equal versions
        // are not greater.
        return false;
    }

    /**
     * Reads the room's current value for the mode; syncSelector uses it to pick the selector
     * position.
     */
    private double readTemperature(final SetpointMode setpoint_mode, final Thermostat room) {
        return room.getTemperatureFor(setpoint_mode);
    }


    private void setupSelector(final Thermostat room, final ScrollSelectorView selector, final int color, final SetpointMode setpoint_mode) {
        selector.setGradientColor(getResources().getColor(R.color.individual_room_background));

        // Asks the parent not to intercept, so a vertical drag turns the selector instead of
        // scrolling the page; returning false leaves the event to the selector.
        selector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        final TemperatureAdapter adapter = new TemperatureAdapter();
        adapter.setTextColor(color);
        selector.setAdapter(adapter);

        selector.setSelectionListener(new ScrollSelectorView.SelectionListener() {
            @Override
            public void onItemSelected(int position) {
                // Out-of-range positions and null items are ignored, so nothing is sent for them.
                if (position >= 0 && position < adapter.getCount()) {
                    Double value = (Double)adapter.getItem(position);
                    if (value != null) {
                        applySetpoint(setpoint_mode, value.floatValue(), room);
                    }
                }
            }
        }, 500L);

        // Builds the adapter range and selects the room's current value before the user sees the
        // selector.
        syncSelector(room, selector, setpoint_mode);
    }

    private void applySetpoint(final SetpointMode setpoint_mode, float value, final Thermostat room) {
        // Each call gets a fresh control object from the room and sends a single setpoint.
        room.createControl().setSetpoint(setpoint_mode, value);
    }


    private void setMinFloorEnabled(boolean enabled) {
        // A command is sent only when the requested state differs from the room's, so calls with
        // the room's own value (from onResume or RoomsListener) only restyle.
        if (room.isFloorLimitEnabled() != enabled) {
            room.createControl().setFloorComfortEnabled(enabled);
        }
        minFloorSelector.setEnabled(enabled);
        TemperatureAdapter adapter = (TemperatureAdapter)minFloorSelector.getAdapter();
        int colorId = enabled ? R.color.text_black : R.color.previous_passive_lt_grey;
        // Checked because the selector may have no adapter yet if setupSelector has not run for
        // it.
        if (adapter != null) {
            adapter.setTextColor(colorId);
            adapter.notifyDataSetChanged();
        }

        // The label uses the same colour as the selector text, so both look disabled together.
        minFloorText.setTextColor(getResources().getColor(colorId));
    }

    private void styleSwitch(Switch switch_off_on) {
        // Thumb and track are tinted from the same colour state list, so both change with the
        // checked state.
        Drawable thumbDrawable = getResources().getDrawable(R.drawable.danfosstheme_switch_inner_holo_light);
        TintUtils.setTintFromStateList(thumbDrawable, R.color.switch_tint_list);
        Drawable trackDrawable = getResources().getDrawable(R.drawable.danfosstheme_switch_track_holo_light);
        TintUtils.setTintFromStateList(trackDrawable, R.color.switch_tint_list);

        switch_off_on.setThumbDrawable(thumbDrawable);
        switch_off_on.setTrackDrawable(trackDrawable);
        switch_off_on.setOnCheckedChangeListener(switchCheckedListener);
    }


    private void syncSelector(final Thermostat room, final ScrollSelectorView selector, final SetpointMode setpoint_mode) {

        // leave the selector alone while the user's own selection is pending
        if (!selector.hasPendingSelection()) {
            final TemperatureAdapter adapter = (TemperatureAdapter)selector.getAdapter();
            // The range is set before the lookup, so the index refers to the rebuilt list of
            // temperatures.
            bindAdapter(adapter, room, setpoint_mode);
            int position = adapter.indexOfTemperature(readTemperature(setpoint_mode, room));
            selector.setSelection(position);
        }
    }

    private void bindAdapter(TemperatureAdapter adapter, Thermostat room, SetpointMode setpoint_mode) {
        // The list runs from the room's minimum for the mode up to the value getSetpointFor
        // returns for it.
        adapter.setTemperatureRange
            ( room.getMinimumFor(setpoint_mode)
            , room.getSetpointFor(setpoint_mode)
            );
    }

    @Override
    public void onClick(View view) {
        // Views are matched by id. Each target activity gets its own extra: "roomId" with a device
        // sort for quick config, "roomPeerId" for factory reset, and "room id" for conversion.
        if (view.getId() == editConfigView.getId()) {
            Intent intent = new Intent(getActivity(), QuickConfigActivity.class);
            intent.putExtra("roomId", room.getId());
            intent.putExtra("deviceSort", "thermostat");
            startActivity(intent);

        } else if (view.getId() == factoryResetView.getId()) {
            Intent intent = new Intent(getActivity(), FactoryResetActivity.class);
            intent.putExtra("roomPeerId", room.getPeerId());
            startActivity(intent);

        } else if (view.getId() == convertToSwitchView.getId()) {
            Intent intent = new Intent(getActivity(), ConvertActivity.class);
            intent.putExtra("room id", room.getId());
            startActivity(intent);

        }
    }
}
