/*
 * Shows one room's heating settings and keeps them in sync with the shared heating model: three
 * temperature selectors, a switch between schedule and manual hold, thermostat options (window
 * detection, forecast, screen lock, brightness), device details and energy use. run() repaints
 * every view from the current Room on the main thread. User edits are sent through the room's
 * control or DeviceGateway, and each edit first calls postponeRefresh() so that model updates
 * arriving shortly afterwards do not overwrite the screen. A listener is registered in onResume()
 * and removed in onPause(). While run() repaints, the updatingRoom flag stops switch callbacks
 * from echoing the repaint back to the device.
 */
package com.obronex.cumulus.app.individualroom;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.control.TemperatureSource;

import app.ui.base.BaseFragment;

import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.schedule.EditScheduleActivity;
import com.obronex.shared.view.ScrollSelectorView;
import com.obronex.smartapp.R;

import app.dominion.mapping.ControlSource;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.PropertyId;
import app.dominion.mapping.Room;
import app.dominion.mapping.SetpointMode;
import app.dominion.mapping.Thermostat;

import app.lanvaza.TemperatureAdapter;
import app.lanvaza.TintUtils;

import app.ui.DisplayFormat;

import app.wifi.AppUtils;
import app.wifi.DeviceGateway;

import app.animation.AnimationHelper;

import app.ui.compat.DrawableUtil;

/**
 * Implements Runnable so that the fragment itself is the refresh task posted to and removed from
 * the handler; run() is the single place where views are filled from the model.
 */
public class IndividualRoomFragment extends BaseFragment implements Runnable {
    private final static String TAG = "IndividualRoomFragment";

    /**
     * Room currently shown; it is looked up again through the activity on resume and on every
     * rooms update, and it is null when the room no longer exists.
     */
    private Room room;
    private final ModelListener modelListener = new ModelListener();
    private View upperLayout;
    private View manualLayout;
    private ScrollSelectorView athomeSelector;
    private ScrollSelectorView awayAsleepSelector;
    private ScrollSelectorView manualSelector;
    private Switch manualSwitch;
    private Switch windowSwitch;
    private Switch forecastSwitch;
    private Switch screenLockSwitch;
    private SeekBar brightnessBar;
    private TextView gotoScheduleView;
    private TextView gotoAdvancedView;
    private View moreInformationView;
    private TextView softwareVersionText;
    private TextView hardwareVersionText;
    private TextView serialNumberText;
    private TextView wifiSignalText;
    private TextView consumption7DaysText;
    private TextView consumption30DaysText;
    private TextView consumptionAllTimeText;
    /**
     * Tracks which layout (manual or upper) is visible now, so that updateManualVisibility
     * cross-fades only on a real change.
     */
    private boolean manualMode = false;
    /**
     * Earliest uptime in ms for the next repaint; with the initial 0 the first scheduleRefresh
     * gets a negative delay and runs as soon as the main loop allows.
     */
    private long nextRefreshTime = 0;
    /**
     * True only while run() is copying model values into switches, so that onCheckedChanged
     * ignores those programmatic changes.
     */
    private boolean updatingRoom = false;
    /**
     * False until onResume finishes, so switch changes made during view setup and the first run()
     * are not sent to the device.
     */
    private boolean resumed = false;
    /**
     * Bound to the main looper, so run() always touches views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last hold choice made by the user; run() uses it to keep manual displayed while the room
     * reports Vacation or Pause.
     */
    private boolean holdActive = false;

    /**
     * Reacts only to Rooms updates: it re-fetches the room, closes the activity if the room has
     * gone, and otherwise asks for a repaint, which postponeRefresh may delay.
     */
    class ModelListener implements HeatingController.StatusListener {
        @Override
        public void onUpdate(UpdateType type) {
            if (type == UpdateType.Rooms) {
                room = ((IndividualRoomActivity) getActivity()).findRoom();
                if (room == null) {
                    getActivity().finish();
                    return;
                }
                scheduleRefresh();
            }
        }
    }

    /**
     * Inflates the layout, tints icons and switches, and wires click and seek listeners; no model
     * data is read here, because values are filled later by run() after onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.individual_room, container, false);

        ImageView iconHome = (ImageView) view.findViewById(R.id.athome);
        Drawable iconHomeDrawable = getResources().getDrawable(R.drawable.ic_roomsettings_home);
        TintUtils.setTintResource(iconHomeDrawable, R.color.active_red);
        iconHome.setImageDrawable(iconHomeDrawable);

        manualSwitch = (Switch) view.findViewById(R.id.switch_manual);
        styleSwitch(manualSwitch);
        windowSwitch = (Switch) view.findViewById(R.id.switch_window);
        styleSwitch(windowSwitch);
        forecastSwitch = (Switch) view.findViewById(R.id.switch_forecast);
        styleSwitch(forecastSwitch);
        screenLockSwitch = (Switch) view.findViewById(R.id.switch_screen_lock);
        styleSwitch(screenLockSwitch);

        upperLayout = view.findViewById(R.id.upperLayout);
        manualLayout = view.findViewById(R.id.manual);

        gotoScheduleView = (TextView) view.findViewById(R.id.goto_schedule);
        gotoAdvancedView = (TextView) view.findViewById(R.id.goto_advanced);

        gotoScheduleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSchedule();
            }
        });

        gotoAdvancedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdvancedSettings();
            }
        });

        athomeSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_athome);
        awayAsleepSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_awayasleep);
        manualSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_man);
        brightnessBar = (SeekBar) view.findViewById(R.id.seek_bar_brightness);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Maps seek progress 0..n to brightness (progress + 1) * 10, so progress 4 sends
                // 50; the value is written only when the drag ends, not on each step.
                DeviceGateway.getInstance().setByteProperty(((Thermostat) room).getPeerId(), DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_UI_BRIGTHNESS, (byte)((seekBar.getProgress() + 1) * 10));
            }
        });

        softwareVersionText = (TextView) view.findViewById(R.id.softwareVersionValue);
        hardwareVersionText = (TextView) view.findViewById(R.id.hardwareVersionValue);
        serialNumberText = (TextView) view.findViewById(R.id.serialNumberValue);
        wifiSignalText = (TextView) view.findViewById(R.id.wifiSignalStrengthValue);

        moreInformationView = view.findViewById(R.id.moreInformation);
        moreInformationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoreInformation();
            }
        });

        consumption7DaysText = (TextView) view.findViewById(R.id.consumption7DaysValue);
        consumption30DaysText = (TextView) view.findViewById(R.id.consumption30DaysValue);
        consumptionAllTimeText = (TextView) view.findViewById(R.id.consumptionAllTimeValue);

        return view;
    }

    /**
     * Cancels any pending repaint and pushes the next allowed one 2500 ms into the future, giving
     * the device time to apply a user change before the model is shown again.
     */
    private void postponeRefresh() {
        handler.removeCallbacks(this);
        nextRefreshTime = SystemClock.uptimeMillis() + 2500;
    }

    /**
     * Posts run() after the remaining hold-off time: 1000 ms after a postpone the delay is 1500
     * ms, and once the window has passed the delay is zero or negative, so the repaint runs at
     * once.
     */
    private void scheduleRefresh() {
        // if we are already waiting, cancel it and restart it
        long currentTime = SystemClock.uptimeMillis();
        handler.removeCallbacks(this);
        handler.postDelayed(this, nextRefreshTime - currentTime);
    }

    /**
     * Prepares one selector for a setpoint mode; the temperature range and the selected value are
     * applied later in bindSelector.
     */
    private void setupSelector(Room room, ScrollSelectorView selectorView, int activeColorResId, final SetpointMode mode) {
        Resources resources = getResources();

        selectorView.setGradientColor(resources.getColor(R.color.individual_room_background));
        selectorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the scrolling parent from taking over the gesture while the selector is
                // dragged; returning false still lets the selector handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        final TemperatureAdapter adapter = new TemperatureAdapter();
        adapter.setTextColor(activeColorResId);
        selectorView.setAdapter(adapter);
        // The listener is registered with a 500 argument on ScrollSelectorView; each selection is
        // checked against the adapter bounds and must map to a non-null Double before a setpoint
        // is sent.
        selectorView.setSelectionListener(new ScrollSelectorView.SelectionListener() {
            @Override
            public void onItemSelected(int index) {
                if (index >= 0 && index < adapter.getCount()) {
                    Double value = (Double) adapter.getItem(index);
                    if (value != null) {
                        IndividualRoomFragment.this.setTargetTemperature(mode, value.floatValue(), room);
                    }
                }
            }
        }, 500);
    }

    /**
     * Gives each switch tinted thumb and track drawables and attaches the shared switchListener,
     * so all four switches are routed through one callback.
     */
    private void styleSwitch(Switch s) {
        Drawable switchBackgroundDrawable = getResources().getDrawable(R.drawable.danfosstheme_switch_inner_holo_light);
        TintUtils.setTintFromStateList(switchBackgroundDrawable, R.color.switch_tint_list);
        Drawable switchTrackDrawable = getResources().getDrawable(R.drawable.danfosstheme_switch_track_holo_light);
        TintUtils.setTintFromStateList(switchTrackDrawable, R.color.switch_tint_list);

        s.setThumbDrawable(switchBackgroundDrawable);
        s.setTrackDrawable(switchTrackDrawable);
        s.setOnCheckedChangeListener(switchListener);
    }

    /**
     * Shared handler for the four switches; it drops changes made before resume, during a repaint,
     * or when there is no room, and otherwise dispatches by view id.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                    if (!resumed) {
                        return;
                    }

                    Log.d(TAG, "onCheckedChanged " + btn.getId() + ": isChecked=" + isChecked);
                    if (updatingRoom) {
                        Log.d(TAG, "Ignoring view update for switch");
                        return;
                    }
                    if (room == null) {
                        Log.d(TAG, "Ignoring update as room is null");
                        return;
                    }

                    switch (btn.getId()) {
                        case R.id.switch_manual:
                            // The manual switch is inverted: checked means the schedule is
                            // running, so unchecking it turns manual hold on.
                            setManualMode(!isChecked);
                            break;
                        case R.id.switch_window:
                            setWindowOpenDetection(isChecked);
                            break;
                        case R.id.switch_forecast:
                            setForecastEnabled(isChecked);
                            break;
                        case R.id.switch_screen_lock:
                            setScreenLock(isChecked);
                            break;
                    }
                }
            };

    /**
     * Shows an information dialog only when forecast is turned on, then writes the setting through
     * the room's control.
     */
    private void setForecastEnabled(boolean enabled) {
        if (enabled) {
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.forecast_enabled_info))
                    .show();
        }

        postponeRefresh();
        room.createControl().setForecastEnabled(enabled);
    }

    private void setWindowOpenDetection(boolean isChecked) {
        postponeRefresh();
        // The detection setting, the same one that ThermostatControl.setWindowOpenDetection writes.
        DeviceGateway.getInstance().setBooleanProperty(room.getPeerId(), DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_INFO_WINDOW_OPEN_DETECTION, isChecked);
    }

    /**
     * Writes the screen safety lock through the room's control after holding off repaints.
     */
    private void setScreenLock(boolean isChecked) {
        postponeRefresh();
        room.createControl().setUiSafetyLock(isChecked);
    }

    /**
     * Starts the schedule editor with the room id in the intent; it does nothing when no room is
     * loaded.
     */
    private void openSchedule() {
        if (room != null) {
            int id = room.getId();
            Intent intent = new Intent(getActivity(), EditScheduleActivity.class);
            EditScheduleActivity.putRoomId(intent, id);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar up button, enabled in onCreate, simply closes the activity.
            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * holdActive is remembered locally so that run() can show manual while the room reports
     * Vacation or Pause. A group-controlled room (living zone) sets hold on the group, not on the
     * room's own control.
     */
    private void setManualMode(boolean enable) {
        // Postponing first stops a model update that arrives mid-change from flipping the switch
        // back before the device reports the new source.
        postponeRefresh();
        holdActive = enable;

        if (room.isLivingRoom()) {
            // The living zone is the group: each of its rooms gets the hold.
            for (Thermostat t : room.getHouse().getThermostatsSorted()) {
                if (t.isLivingRoom()) {
                    t.createControl().setWeeklySchedule(enable);
                }
            }
        } else {
            room.createControl().setWeeklySchedule(enable);
        }

        // Switches the layouts immediately instead of waiting for the postponed repaint.
        updateManualVisibility(enable);
    }

    /**
     * Fades in the manual layout and fades out the upper layout, or the reverse, only when the
     * requested state differs from manualMode; repeated calls with the same value only store it.
     */
    private void updateManualVisibility(boolean isManualChecked) {
        if (isManualChecked && !manualMode) {
            AnimationHelper.fadeIn(manualLayout);
            AnimationHelper.fadeOut(upperLayout);
        } else if (!isManualChecked && manualMode) {
            AnimationHelper.fadeIn(upperLayout);
            AnimationHelper.fadeOut(manualLayout);
        }
        manualMode = isManualChecked;
    }

    /**
     * Both navigation helpers swap in a child fragment through IndividualRoomActivity with true as
     * the second argument.
     */
    private void openAdvancedSettings() {
        ((IndividualRoomActivity) getActivity()).showFragment(new IndividualRoomAdvancedFragment(), true);
    }

    private void openMoreInformation() {
        ((IndividualRoomActivity) getActivity()).showFragment(new AdvancedReadingsFragment(), true);
    }

    /**
     * Enables the action bar up arrow and the options menu so that onOptionsItemSelected receives
     * the home click.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is added before the room is fetched, so a rooms update that arrives after
        // this point still triggers a repaint.
        HeatingController controller = HeatingController.getInstance();
        controller.addListener(modelListener);

        room = ((IndividualRoomActivity) getActivity()).findRoom();

        // Selectors are set up only once the controller is ready and the room exists; otherwise
        // the activity is closed.
        if (controller.isReady() && room != null) {
            getActivity().setTitle(room.getName());

            setupSelector(room, athomeSelector, R.color.active_red, SetpointMode.AT_HOME);
            setupSelector(room, awayAsleepSelector, R.color.text_black, SetpointMode.AWAY);
            setupSelector(room, manualSelector, R.color.text_black, SetpointMode.MANUAL);

            // Layout visibility is set directly, without animation, and manualMode is seeded so
            // that the first updateManualVisibility in run() does not animate.
            manualMode = room.getControlSource() == ControlSource.Manual;
            manualLayout.setVisibility(manualMode ? View.VISIBLE : View.INVISIBLE);
            upperLayout.setVisibility(manualMode ? View.INVISIBLE : View.VISIBLE);

            View v = getView();
            if (v != null) {
                // Rooms that are not a Thermostat hide the forecast, window, screen lock and
                // advanced rows together with their dividers.
                if (!(room instanceof Thermostat)) {
                    v.findViewById(R.id.forecast_container).setVisibility(View.GONE);
                    v.findViewById(R.id.forecast_divider).setVisibility(View.GONE);
                    v.findViewById(R.id.window_container).setVisibility(View.GONE);
                    v.findViewById(R.id.window_divider).setVisibility(View.GONE);
                    v.findViewById(R.id.screen_container).setVisibility(View.GONE);
                    v.findViewById(R.id.screen_divider).setVisibility(View.GONE);
                    v.findViewById(R.id.goto_advanced).setVisibility(View.GONE);
                    v.findViewById(R.id.goto_advanced_divider).setVisibility(View.GONE);
                }
            }

            // Repaints at once instead of waiting for a model update.
            run();
        } else {
            getActivity().finish();
        }

        // Runs even when the activity is finishing; refreshRoomState checks for a null room
        // itself.
        refreshRoomState();
        // Set last, so switch changes made by the initial run() above are ignored.
        resumed = true;
    }

    @Override
    public void onPause() {
        // Cleared first so that no switch change is sent after pausing; the pending repaint and
        // the model listener are then removed, which stops updates arriving while paused.
        resumed = false;
        super.onPause();
        handler.removeCallbacks(this);
        HeatingController.getInstance().removeListener(modelListener);
    }

    /**
     * Asks the room's control to request a new wifi strength reading; it returns without a request
     * when there is no room or no control.
     */
    private void refreshRoomState() {
        if (room != null && room.createControl() != null) {
            room.createControl().updateWifiStrength();
        }
    }

    private double getTargetTemperature(SetpointMode mode, TemperatureSource temperatureSource) {
        return temperatureSource.getTemperatureFor(mode);
    }

    /**
     * Pads the serial number with leading zeros to at least eight digits, so 12345 becomes
     * "00012345"; longer numbers stay unchanged and a null serial shows not applicable.
     */
    private String formatSerialNumber() {
        Long serialNumber = ((Thermostat) room).getSerialNumber();
        String serialNumberText;
        if (serialNumber == null) {
            serialNumberText = getString(R.string.not_applicable);
        } else {
            serialNumberText = serialNumber.toString();
            while (serialNumberText.length() < 8) {
                serialNumberText = "0" + serialNumberText;
            }
        }
        return serialNumberText;
    }

    /**
     * Skipped while the bar is activated; otherwise the device value is scaled back to progress
     * with round(value / 10), at least 1, minus 1, so 47 becomes progress 4 and 0 becomes progress
     * 0, the inverse of the value written in onStopTrackingTouch.
     */
    private void updateBrightness() {
        if (!brightnessBar.isActivated()) {
            int brightness = Math.max(1, (int) Math.round(((Thermostat) room).getBrightness() / 10d));
            brightnessBar.setProgress(brightness - 1);
        }
    }

    /**
     * Converts the reported signal strength to a percentage, picks the matching dark icon and
     * shows it to the right of the wifi text.
     */
    private void updateWifiIcon() {
        int signalStrengthResId = AppUtils.wifiSignalIconDark(AppUtils.signalToPercent(((Thermostat) room).getWifiSignalStrength()));
        Drawable drawable = DrawableUtil.getDrawable(getActivity(), signalStrengthResId);
        wifiSignalText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    /**
     * Takes the room as a parameter because selector listeners capture the room that was current
     * when they were set up.
     */
    private void setTargetTemperature(SetpointMode mode, float targetTemperatureValue, Room room) {
        postponeRefresh();
        room.createControl().setSetpoint(mode, targetTemperatureValue);
    }

    private void bindSelector(TemperatureSource temperatureSource,
                              ScrollSelectorView selectorView, SetpointMode mode) {
        // Leaves a selector alone while it holds a selection not yet delivered, so a repaint
        // cannot jump the wheel away from the value the user is choosing.
        if (!selectorView.hasPendingSelection()) {
            TemperatureAdapter adapter = (TemperatureAdapter) selectorView.getAdapter();
            // The range runs from the mode's minimum to the value returned by getSetpointFor, and
            // the wheel is then placed at the index of getTemperatureFor for that mode.
            adapter.setTemperatureRange(temperatureSource.getMinimumFor(mode), temperatureSource.getSetpointFor(mode));
            selectorView.setSelection(
                    adapter.indexOfTemperature(getTargetTemperature(mode, temperatureSource)));
        }
    }

    @Override
    public void run() {
        if (room == null) {
            getActivity().finish();
            return;
        }
        // Guards the setChecked calls below: each of them fires switchListener, which would
        // otherwise send the values just read back to the device.
        updatingRoom = true;

        if (room instanceof TemperatureSource) {
            bindSelector((TemperatureSource) room, athomeSelector, SetpointMode.AT_HOME);
            bindSelector((TemperatureSource) room, awayAsleepSelector, SetpointMode.AWAY);
            bindSelector((TemperatureSource) room, manualSelector, SetpointMode.MANUAL);
        }

        // Manual is shown when the room is in Manual, or when it is in Vacation or Pause while the
        // user has set a hold; for example Pause with holdActive false shows the schedule.
        boolean isManualChecked = room.getControlSource() == ControlSource.Manual ||
                (room.getControlSource() == ControlSource.Vacation || room.getControlSource() == ControlSource.Pause) && holdActive;
        Log.d(TAG, "modelUpdated: setting manual switch to " + isManualChecked + ", sw is " + manualSwitch.isChecked());
        if (room instanceof Thermostat) {
            windowSwitch.setChecked(((Thermostat) room).isWindowOpenDetectionEnabled());
            forecastSwitch.setChecked(((Thermostat) room).isForecastEnabled());
            screenLockSwitch.setChecked(((Thermostat) room).isSafetyLock());
        }
        // Written inverted to match the switch meaning, checked means schedule, and the layouts
        // are then brought in line.
        manualSwitch.setChecked(!isManualChecked);
        updateManualVisibility(isManualChecked);

        updateBrightness();

        // The software version is shown as firmware version, a dot, and build number.
        softwareVersionText.setText(String.format("%s.%d", ((Thermostat) room).getFirmwareVersion(), ((Thermostat) room).getBuildNumber()));
        hardwareVersionText.setText(((Thermostat) room).getHardwareVersion());
        serialNumberText.setText(formatSerialNumber());
        updateWifiIcon();

        InstallationCode.SelectedSetupValues setup = ((Thermostat) room).getFirstUseConfig();
        // Consumption is shown only when the first-use setup exists and its output power is
        // between 100 and 3675 W inclusive; otherwise all three values read not applicable.
        if (setup == null || setup.outputWatts < 100 || setup.outputWatts > 3675) {
            consumption7DaysText.setText(R.string.not_applicable);
            consumption30DaysText.setText(R.string.not_applicable);
            consumptionAllTimeText.setText(R.string.not_applicable);
        } else {
            consumption7DaysText.setText(DisplayFormat.formatEnergy(((Thermostat) room).getEnergyConsumption7Days(), setup.outputWatts));
            consumption30DaysText.setText(DisplayFormat.formatEnergy(((Thermostat) room).getEnergyConsumption30Days(), setup.outputWatts));
            // The all-time figure is derived from relay on-time together with the configured
            // wattage, while the 7- and 30-day figures use the stored consumption values.
            consumptionAllTimeText.setText(DisplayFormat.formatEnergy(((Thermostat) room).getRelayOnTime(), setup.outputWatts));
        }

        // Cleared only after every switch has been set, so the switches react to the user again.
        updatingRoom = false;
    }
}
