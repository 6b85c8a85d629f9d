/*
 * Builds the list of the selected house's on/off devices once, in onCreate, by filtering the
 * sorted thermostats on isBoostActive. A tap opens OnOffDeviceMoreInformationActivity with that
 * device's ID. The shown names and the devices field are filled in the same loop, so each list
 * position matches a device index. The home button finishes the screen.
 */
package com.obronex.cumulus.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.List;

import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Thermostat;

/**
 * Lists the on/off devices of the selected house: the devices that report a breakout relay
 * (SYSTEM_INFO_BREAKOUT, stored as boost active). A tap opens their information screen.
 */
public class OnOffDeviceListActivity extends AppCompatActivity {

    /**
     * Parallel to the adapter's name list: entry p is the device whose name is shown in row p.
     */
    private final List<Thermostat> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_edit_locations);
        setTitle(R.string.mainmenu_on_off_devices);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        List<String> names = new ArrayList<>();
        // The house is read only here, so devices added or changed later appear only when the
        // activity is created again.
        for (Thermostat device : HouseManager.getInstance().getSelectedHouse().getThermostatsSorted()) {
            if (device.isBoostActive()) {
                devices.add(device);
                names.add(device.getName());
            }
        }
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.settings_list_item, R.id.textView, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OnOffDeviceListActivity.this, OnOffDeviceMoreInformationActivity.class);
                // position indexes devices directly; this holds because both lists were filled
                // together and neither changes afterwards.
                intent.putExtra("item_id", devices.get(position).getId());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
