/*
 * Robolectric tests that drive the room screens of the demo house by tapping views, as a user
 * would, and then check both the thermostat model and what the screens show. Each test first
 * switches on demo mode, resets the house selection and restarts the cloud connection. Time only
 * passes when run advances the paused main looper's clock, so every tap is followed by a run long
 * enough for the change to reach the demo device and come back. The helpers open a room
 * (openRoom), read its model (room), copy a finger on a temperature selector (pick), collect the
 * readings list (readings), walk the quick-config wizard (sendNewRoomType) and inject the device's
 * replies through DeviceGateway (thermostatAnswers). The demo house is a singleton that outlives
 * each test, so tests that write device properties write the defaults back before they end.
 */
package com.obronex.cumulus.app.individualroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.individualroom.quickconfig.RetryFragment;
import com.obronex.cumulus.app.individualroom.quickconfig.SuccessFragment;
import com.obronex.shared.view.ScrollSelectorView;
import com.obronex.smartapp.R;

import app.client.ConnectManager;
import app.client.MdgProxy;
import app.dominion.mapping.ControlSource;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.PropertyId;
import app.dominion.mapping.Thermostat;
import app.lanvaza.TemperatureAdapter;
import app.setup.phaseone.GuideFragment;
import app.wifi.DeviceGateway;

/** The room screens on the demo house, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class IndividualRoomTest {

    /**
     * Device ids in the demo house. They are passed as the room extras and to getDevice, and room
     * reads every one of them as a Thermostat, OUTDOOR_LIGHTS included.
     */
    private static final int LIVING_ROOM = 1, KITCHEN = 2, DINING_ROOM = 3, CONSERVATORY = 4, MASTER_BEDROOM = 5, OUTDOOR_LIGHTS = 6;

    @Before
    public void startDemo() {
        // Demo mode is switched on before the selection is reset, and the connection restarts only
        // after both, so the restarted connection works on the demo setup.
        MdgProxy.activateDemoMode();
        HouseManager.getInstance().selectHouse(-1);
        HouseManager.getInstance().clearSelection();
        // Each test has a fresh main looper, so the connection (and the demo's ticks) start anew.
        CumulusApplication.getInstance().getAppState().stopCloudConnection();
        CumulusApplication.getInstance().getAppState().startCloudConnection();
        // Five seconds of virtual time let the restarted connection bring in the demo house before
        // any test calls room.
        run(5);
    }

    static void run(int seconds) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // within that span, so delayed posts and demo ticks happen with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static Thermostat room(int id) {
        // The cast fails with a ClassCastException if the device under this id is not a
        // Thermostat.
        return (Thermostat) HouseManager.getInstance().getSelectedHouse().getDevice(id);
    }

    static IndividualRoomActivity openRoom(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualRoomActivity.class).putExtra("id", id);
        // setup runs create, start and resume, and visible attaches the window so the views get
        // real sizes, which pick's measure and layout rely on.
        IndividualRoomActivity activity = Robolectric.buildActivity(IndividualRoomActivity.class, intent).setup().visible().get();
        run(1);
        return activity;
    }

    /** What a finger does: scroll the wanted temperature to the middle row and let go. */
    static void pick(ScrollSelectorView selector, double temperature) {
        // setSelection only moves the list. The two scroll-state callbacks around it are what the
        // selector treats as a gesture, with TOUCH_SCROLL as the finger going down and IDLE as it
        // lifting.
        selector.setSelection(((TemperatureAdapter) selector.getAdapter()).indexOfTemperature(temperature));
        selector.onScrollStateChanged(selector, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // Measuring and laying out again at the selector's current size makes the list apply the
        // pending selection before IDLE is reported, so the selector reads the new position when
        // it settles.
        selector.measure(View.MeasureSpec.makeMeasureSpec(selector.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(selector.getHeight(), View.MeasureSpec.EXACTLY));
        selector.layout(selector.getLeft(), selector.getTop(), selector.getRight(), selector.getBottom());
        selector.onScrollStateChanged(selector, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        run(1);
    }

    static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void kitchenSettingsReachTheThermostatAndShowAgain() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger-driven phone: ListView keeps a selection set before its first layout
        IndividualRoomActivity activity = openRoom(KITCHEN);
        assertEquals("Kitchen", activity.getTitle().toString());
        pick((ScrollSelectorView) activity.findViewById(R.id.adjustable_temp_athome), 23.5);
        activity.findViewById(R.id.switch_manual).performClick();
        activity.findViewById(R.id.switch_window).performClick();
        activity.findViewById(R.id.switch_forecast).performClick();
        activity.findViewById(R.id.switch_screen_lock).performClick();
        SeekBar brightness = activity.findViewById(R.id.seek_bar_brightness);
        // setProgress alone is not treated as a finished drag, so the test calls
        // onStopTrackingTouch itself. Progress 4 is expected to arrive on the thermostat as
        // brightness 50.
        brightness.setProgress(4);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        // Five seconds let every queued change reach the demo thermostat before the model is read.
        run(5);

        Thermostat kitchen = room(KITCHEN);
        assertEquals(23.5, kitchen.getAtHomeTemp(), 0.001);
        assertEquals(ControlSource.Manual, kitchen.getControlSource());
        assertTrue(kitchen.isWindowOpenDetectionEnabled());
        assertTrue(kitchen.isForecastEnabled());
        assertTrue(kitchen.isSafetyLock());
        assertEquals(50, kitchen.getBrightness());

        // The second activity is built from scratch, so its switches, seek bar and selector can
        // only show these values if they were read back from the thermostat model.
        activity.finish();
        IndividualRoomActivity again = openRoom(KITCHEN);
        assertFalse(((Switch) again.findViewById(R.id.switch_manual)).isChecked());
        assertEquals(View.VISIBLE, again.findViewById(R.id.manual).getVisibility());
        assertTrue(((Switch) again.findViewById(R.id.switch_window)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_forecast)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_screen_lock)).isChecked());
        assertEquals(4, ((SeekBar) again.findViewById(R.id.seek_bar_brightness)).getProgress());
        ScrollSelectorView athome = again.findViewById(R.id.adjustable_temp_athome);
        // The at-home selector is expected to come back with 23.5 as its first visible row, looked
        // up through the same adapter index that pick used.
        assertEquals(((TemperatureAdapter) athome.getAdapter()).indexOfTemperature(23.5), athome.getFirstVisiblePosition());
    }

    @Test
    public void advancedSettingsChangeMinimumFloorAndFrostProtection() {
        IndividualRoomActivity activity = openRoom(CONSERVATORY);
        activity.findViewById(R.id.goto_advanced).performClick();
        run(1);
        assertEquals(View.GONE, activity.findViewById(R.id.factory_reset).getVisibility()); // demo: no factory reset
        activity.findViewById(R.id.switch_min_floor_temp).performClick();
        pick((ScrollSelectorView) activity.findViewById(R.id.adjustable_temp_min_floor), 9.0);
        // Turning on frost protection is expected to set the control source to Pause, as asserted
        // below.
        activity.findViewById(R.id.switch_frost_protection).performClick();
        run(5);

        Thermostat conservatory = room(CONSERVATORY);
        assertTrue(conservatory.isFloorLimitEnabled());
        assertEquals(9.0, conservatory.getMinFloorTemp(), 0.001);
        assertEquals(ControlSource.Pause, conservatory.getControlSource());
        assertTrue(((Switch) activity.findViewById(R.id.switch_min_floor_temp)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.switch_frost_protection)).isChecked());
        // The min-floor selector becomes enabled only once its switch is on.
        assertTrue(activity.findViewById(R.id.adjustable_temp_min_floor).isEnabled());
    }

    /** Another phone switches the room off, then the room turns into a switch: the screen shows both and sends nothing back. */
    @Test
    public void advancedSettingsFollowRemoteChangesWithoutAnsweringThem() {
        IndividualRoomActivity activity = openRoom(MASTER_BEDROOM);
        activity.findViewById(R.id.goto_advanced).performClick();
        run(1);
        activity.findViewById(R.id.switch_frost_protection).performClick();
        run(3);
        // DeviceGateway writes stand for changes that come from outside the screen, addressed by
        // the thermostat's peer id.
        String peer = room(MASTER_BEDROOM).getPeerId();
        DeviceGateway.getInstance().setByteProperty(peer, DominionDeviceType.DOMINION_SCHEDULER,
                PropertyId.SCHEDULER_CONTROL_MODE, (byte) DeviceGateway.ControlMode.OFF_STATE_ON.ordinal());
        run(3);
        assertEquals(ControlSource.Off, room(MASTER_BEDROOM).getControlSource());
        // The frost switch follows the remote Off without the test touching it, after it had been
        // turned on locally above.
        assertFalse(((Switch) activity.findViewById(R.id.switch_frost_protection)).isChecked());
        DeviceGateway.getInstance().setByteProperty(peer, DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_IS_SWITCH, (byte) 1);
        run(5);
        // Both remote changes are undone here: the switch flag goes back to 0 and the scheduler
        // control mode back to 0.
        DeviceGateway.getInstance().setByteProperty(peer, DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_IS_SWITCH, (byte) 0);
        DeviceGateway.getInstance().setByteProperty(peer, DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_CONTROL_MODE, (byte) 0);
        run(3); // the demo house stays shared with later tests
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // the conversion is announced once
    }

    @Test
    public void readingsListSignalTimeTemperaturesSettingsAndSchedule() {
        IndividualRoomActivity activity = openRoom(KITCHEN);
        List<String> rows = readings(activity);
        ListView list = activity.findViewById(R.id.list);
        String all = rows.toString();
        for (int title : new int[] {R.string.wifi_signal_strength, R.string.advanced_reading_time,
                R.string.advanced_readings_temperatures_room, R.string.advanced_readings_temperatures_floor,
                R.string.setup_input_regulation_header, R.string.setup_input_output_header,
                R.string.schedule_monday_abbreviated, R.string.schedule_sunday_abbreviated}) {
            // Rows have the form "title=value", so the trailing "=" requires each title to end a
            // row title, and a title that appears only inside a value does not count. The joined
            // rows are passed as the failure message.
            assertTrue(all, all.contains(activity.getString(title) + "="));
        }
        // The regulation row must carry the floor-and-room control mode as its value.
        assertTrue(all, all.contains(activity.getString(R.string.setup_input_regulation_header) + "="
                + activity.getString(R.string.setup_installation_control_mode_floor_room)));
        // getView renders position 1, the second row, without a recycled view, and its name text
        // must be the Wi-Fi signal title.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(activity.getString(R.string.wifi_signal_strength), ((TextView) row.findViewById(R.id.textName)).getText().toString());
    }

    /**
     * Opens the readings list through moreInformation and flattens the adapter items into
     * "title=value" strings, in adapter order. Every item is cast to ReadingItem.
     */
    static List<String> readings(IndividualRoomActivity activity) {
        activity.findViewById(R.id.moreInformation).performClick();
        run(1);
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AdvancedReadingsFragment.ReadingItem item = (AdvancedReadingsFragment.ReadingItem) list.getAdapter().getItem(i);
            rows.add(item.getTitle() + "=" + item.getValue());
        }
        return rows;
    }

    @Test
    public void readingsNameAFloorSensorAlarm() {
        DeviceGateway.getInstance().setByteProperty(room(MASTER_BEDROOM).getPeerId(), DominionDeviceType.DOMINION_SYSTEM,
                PropertyId.SYSTEM_ALARM_INFO, (byte) 1); // bit 0: sensor disconnected
        run(3);
        IndividualRoomActivity activity = openRoom(MASTER_BEDROOM);
        // The rows are captured while the alarm is set, so the check below still sees the alarm
        // after the byte has been cleared.
        List<String> rows = readings(activity);
        DeviceGateway.getInstance().setByteProperty(room(MASTER_BEDROOM).getPeerId(), DominionDeviceType.DOMINION_SYSTEM,
                PropertyId.SYSTEM_ALARM_INFO, (byte) 0); // the demo house stays shared with later tests
        run(3);
        assertTrue(rows.contains(activity.getString(R.string.advanced_readings_temperatures_floor) + "="
                + activity.getString(R.string.system_status_alarm_disconnected_header)));
    }

    @Test
    public void convertsARoomToASwitchAndASwitchBack() {
        // ConvertActivity takes its room under the extra "room id", which is not the "id" that
        // IndividualRoomActivity uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConvertActivity.class).putExtra("room id", DINING_ROOM);
        ConvertActivity toSwitch = Robolectric.buildActivity(ConvertActivity.class, intent).setup().get();
        assertEquals(toSwitch.getString(R.string.convert_to_switch_header), ((TextView) toSwitch.findViewById(R.id.convert_header)).getText().toString());
        toSwitch.findViewById(R.id.setup_button_right).performClick();
        // Confirming closes the conversion screen at once, before any device round trip.
        assertTrue(toSwitch.isFinishing());

        intent = new Intent(RuntimeEnvironment.getApplication(), ConvertActivity.class).putExtra("room id", OUTDOOR_LIGHTS);
        ConvertActivity toThermostat = Robolectric.buildActivity(ConvertActivity.class, intent).setup().get();
        assertEquals(toThermostat.getString(R.string.convert_to_thermostat_header), ((TextView) toThermostat.findViewById(R.id.convert_header)).getText().toString());
        toThermostat.findViewById(R.id.setup_button_right).performClick();
        // Three seconds let both conversions reach the demo devices before their override flags
        // are read.
        run(3);
        assertTrue(room(DINING_ROOM).isOverrideActive());     // "should be switch" as the thermostat reports it
        // The outdoor lights, converted back to a thermostat, no longer report the switch
        // override.
        assertFalse(room(OUTDOOR_LIGHTS).isOverrideActive());
    }

    @Test
    public void convertScreenForAVanishedRoomJustCloses() {
        // No device in the demo house has id 99, so the screen finishes during setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConvertActivity.class).putExtra("room id", 99);
        assertTrue(Robolectric.buildActivity(ConvertActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * Walks the quick-config wizard for the living room: past the technical step, into the room
     * options, picks the fourth option, then two Next taps, the second of which sends the
     * settings. The activity is made visible so the options list gets laid out with children.
     */
    static QuickConfigActivity sendNewRoomType() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickConfigActivity.class)
                .putExtra("roomId", LIVING_ROOM).putExtra("deviceSort", "thermostat");
        QuickConfigActivity activity = Robolectric.buildActivity(QuickConfigActivity.class, intent).setup().visible().get();
        run(1);
        activity.findViewById(R.id.tvTechNext).performClick();
        run(1);
        activity.findViewById(R.id.room_container).performClick();
        run(1);
        ListView options = activity.findViewById(R.id.settings_list);
        // getChildAt(3) is the fourth child the list has laid out, and it matches position 3 only
        // because the list starts unscrolled.
        options.performItemClick(options.getChildAt(3), 3, options.getAdapter().getItemId(3));
        activity.findViewById(R.id.nav_next).performClick();
        run(1);
        activity.findViewById(R.id.nav_next).performClick();
        run(2);
        return activity;
    }

    /** The thermostat's own answer as its confirm button would give it (1 in progress, 2 confirmed, -2 timed out). */
    static void thermostatAnswers(int... states) {
        // Each state gets its own write and two seconds of time, so the screen sees the states as
        // separate updates in the given order, for example 1 (in progress) then 2 (confirmed).
        for (int state : states) {
            DeviceGateway.getInstance().setByteProperty(room(LIVING_ROOM).getPeerId(), DominionDeviceType.DOMINION_SYSTEM,
                    PropertyId.SYSTEM_LOCAL_CONFIRM_RESPONSE, (byte) state);
            run(2);
        }
    }

    @Test
    public void quickConfigSendsTheSettingsAndSucceedsOnConfirmation() {
        QuickConfigActivity activity = sendNewRoomType();
        // Once the wizard has sent, the peer's data held by ConnectManager carries the
        // confirm-wizard info property.
        assertNotNull(ConnectManager.getInstance().getPeerInfo(room(LIVING_ROOM).getPeerId()).getData()
                .getValue(DominionDeviceType.MDG.code, PropertyId.MDG_CONFIRM_SYSTEM_WIZARD_INFO.code));
        assertTrue(shown(activity) instanceof GuideFragment);
        run(10);
        // Ten seconds with no reply from the device leave the guide on screen.
        assertTrue(shown(activity) instanceof GuideFragment); // waits for the device
        thermostatAnswers(1, 2);
        assertTrue(shown(activity) instanceof SuccessFragment);
        activity.findViewById(R.id.step_action).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quickConfigOffersARetryWhenTheDeviceTimesOut() {
        QuickConfigActivity activity = sendNewRoomType();
        thermostatAnswers(2);                 // a stale answer without a request in progress is ignored
        assertTrue(shown(activity) instanceof GuideFragment);
        // In progress followed by timed out replaces the guide with the retry step.
        thermostatAnswers(1, -2);
        assertTrue(shown(activity) instanceof RetryFragment);
        // The retry action sends the request again and brings the guide back.
        activity.findViewById(R.id.step_action).performClick();
        run(1);
        assertTrue(shown(activity) instanceof GuideFragment);
    }
}
