/*
 * Shows the settings menu as a list built from the TITLES resource IDs and starts the matching
 * screen when a row is tapped. The tapped position indexes TITLES, and intentFor maps that title
 * ID to an intent. TITLES is therefore the one place that decides both the row order and which
 * screen each row opens. The home button finishes the activity.
 */
package com.obronex.cumulus.app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.cumulus.app.sharepairings.send.SendPairingsActivity;
import com.obronex.cumulus.app.systemdebug.SystemDebugActivity;
import com.obronex.smartapp.R;

import app.dominion.mapping.RoomObserver;

/**
 * App settings: one row per settings screen, each row starts its screen.
 */
public class SettingsActivity extends AppCompatActivity implements RoomObserver {

    /**
     * The order here is the on-screen row order. A new title also needs a case in intentFor, or
     * its row falls into the default branch and opens SystemDebugActivity.
     */
    private static final int[] TITLES = {
            R.string.settings_edit_locations,
            R.string.settings_edit_houses,
            R.string.settings_paired_devices,
            R.string.settings_share_house,
            R.string.settings_system_information,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_edit_locations);
        setTitle(R.string.mainmenu_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The titles are resolved to strings once, in the same order, so row i shows TITLES[i].
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.settings_list_item, R.id.textView, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(intentFor(TITLES[position]));
            }
        });
    }

    /**
     * Switches on the resource ID. Example: tapping row 1 gives settings_edit_houses, which opens
     * SettingsEditLocationsActivity with edit_type 2. System information and any unlisted ID reach
     * the default branch.
     */
    private Intent intentFor(int title) {
        switch (title) {
            case R.string.settings_edit_locations:
                return new Intent(this, SettingsEditLocationsActivity.class).putExtra("edit_type", 1);
            case R.string.settings_edit_houses:
                return new Intent(this, SettingsEditLocationsActivity.class).putExtra("edit_type", 2);
            case R.string.settings_paired_devices:
                return new Intent(this, SettingsShowPairingsActivity.class);
            case R.string.settings_share_house:
                return new Intent(this, SendPairingsActivity.class);
            default:
                return new Intent(this, SystemDebugActivity.class);
        }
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
