/*
 * Shows read-only details of one on/off device chosen by the caller. onCreate reads the device id
 * from the intent and closes at once when it is absent. Otherwise it sets the title and calls
 * showDeviceDetails, which looks the device up in the selected house. It then writes the device's
 * signal strength, clock, wattage, seven daily schedules, runtimes and relay count into the
 * layout's text views. The Up button returns RESULT_OK and closes the screen.
 */
package com.obronex.cumulus.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.smartapp.R;

import app.dominion.mapping.HouseManager;
import app.dominion.mapping.ModeSchedule;
import app.dominion.mapping.Room;
import app.dominion.mapping.Thermostat;
import app.ui.DisplayFormat;

import java.util.List;

/**
 * Display for more information about an on/off powered device.
 */
public class OnOffDeviceMoreInformationActivity extends AppCompatActivity {
    
    /**
     * Device id taken from the "item_id" extra; -1 means none was passed.
     */
    private int itemId;
    
    /**
     * @return The device shown by this screen.
     */
    private Room getDevice() {
        // Looked up fresh on each call from whichever house is currently selected, so the screen
        // keeps no device reference of its own between calls.
        return HouseManager.getInstance().getSelectedHouse().getDevice(itemId);
    }
    
    /**
     * Displays details of the device.
     */
    private void showDeviceDetails() {
        // The cast requires the device for this id to be a Thermostat, since getDevice returns it
        // only as a Room.
        Thermostat device = (Thermostat) getDevice();
        ((TextView) findViewById(R.id.wifi_signal_strength_value))
                .setText(DisplayFormat.formatDecibels(device.getWifiSignalStrength()));
        ((TextView) findViewById(R.id.time_value))
                .setText(DisplayFormat.formatDateTime(device.getClockMillis(), device.getTimeZone()
                        .getRawOffset()));
        ((TextView) findViewById(R.id.wattage_value)).setText(
                InstallationCode.outputWattsText(this, device.getFirstUseConfig().outputWatts));
        // The schedule holds one list of time ranges per weekday: index 0 fills the Monday field
        // through index 6 for Sunday, so the list must have at least seven entries.
        List<List<ModeSchedule>> schedule = device.getSchedule();
        ((TextView) findViewById(R.id.scheduele_monday_value))
                .setText(DisplayFormat.formatTimeRanges(schedule.get(0)));
        ((TextView) findViewById(R.id.scheduele_tuesday_value))
                .setText(DisplayFormat.formatTimeRanges(schedule.get(1)));
        ((TextView) findViewById(R.id.scheduele_wednesday_value))
                .setText(DisplayFormat.formatTimeRanges(schedule.get(2)));
        ((TextView) findViewById(R.id.scheduele_thursday_value))
                .setText(DisplayFormat.formatTimeRanges(schedule.get(3)));
        ((TextView) findViewById(R.id.scheduele_friday_value))
                .setText(DisplayFormat.formatTimeRanges(schedule.get(4)));
        ((TextView) findViewById(R.id.scheduele_saturday_value))
                .setText(DisplayFormat.formatTimeRanges(schedule.get(5)));
        ((TextView) findViewById(R.id.scheduele_sunday_value))
                .setText(DisplayFormat.formatTimeRanges(schedule.get(6)));
        ((TextView) findViewById(R.id.operation_time_value))
                .setText(DisplayFormat.formatDuration(device.getSystemRuntime()));
        ((TextView) findViewById(R.id.relay_time_value))
                .setText(DisplayFormat.formatDuration(device.getRelayOnTime()));
        ((TextView) findViewById(R.id.relay_shifts_value))
                .setText("" + device.getRelayCount());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.onoff_device_more_information_activity);
        
        itemId = getIntent().getIntExtra("item_id", -1);
        
        // Without an id there is nothing to look up, so the screen closes before touching the
        // house data, and return skips the rest of onCreate.
        if (itemId == -1) {
            finish();
            return;
        }
        
        // The title is set only when an action bar exists; without one the screen keeps its
        // default title.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            setTitle(getDevice().getName());
        }
        
        // Runs after setContentView because it looks up the layout's text views by id.
        showDeviceDetails();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up reports RESULT_OK to the launching screen before closing; other menu items go to
            // the default handling.
            setResult(RESULT_OK);
            finish();
            return true;
            
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
}
