package com.obronex.cumulus.app.individualroom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.smartapp.R;

import app.dominion.mapping.HouseManager;
import app.dominion.mapping.RoomObserver;
import app.dominion.mapping.Thermostat;

/**
 * Activity allowing the user to convert a living zone device type to a non-living zone type and vice-versa.
 */
public class ConvertActivity extends AppCompatActivity implements RoomObserver, View.OnClickListener {
    private int roomId;
    private TextView headerView;
    private TextView textView;

    /**
     * Returns null and finishes the activity when the id is unknown or the device is no longer in
     * the selected house.
     */
    private Thermostat findRoom() {
        final Thermostat room = (Thermostat) HouseManager.getInstance().getSelectedHouse().getDevice(roomId);
        if (room != null && HouseManager.getInstance().getSelectedHouse().hasDevice(room)) { // THerm is found and still inside the house
            return room;
        } else {
            finish(); // bail out.
            return null;
        }
    }

    private void close() {
        finish();
    }


    private void bindClickListeners() {
        findViewById(R.id.back_button_other).setOnClickListener(this);
        findViewById(R.id.setup_button_right).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.back_button_other:
                close();
                break;
            case R.id.setup_button_right:
                final Thermostat thermostat = findRoom();
                if (thermostat == null) {
                    break; // findRoom has finished the activity
                }
                // Writing the inverted value through the room's control switches the zone type, then
                // the screen closes.
                final boolean living = !thermostat.isLivingZone(); // NOT the current value.
                thermostat.createControl().setSwitchEnabled(living);
                close();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null means saved instance state is never restored here.
        super.onCreate(null);
        setContentView(R.layout.convert_to_switch_activity);
        final Intent intent = getIntent();
        // A missing "room id" extra gives -1.
        roomId = intent.getIntExtra("room id", -1);
        headerView = (TextView) findViewById(R.id.convert_header);
        textView = (TextView) findViewById(R.id.convert_text);
        bindClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // select current values, which is the opposite of what we propose.
        final Thermostat room = findRoom();
        if (room == null) {
            return; // findRoom has finished the activity
        }
        final boolean convertToOnOff = room.isLivingZone();
        if (convertToOnOff) {
            headerView.setText(R.string.convert_to_thermostat_header);
            textView.setText(R.string.convert_to_thermostat_text);
        } else {
            headerView.setText(R.string.convert_to_switch_header);
            textView.setText(R.string.convert_to_switch_text);
        }
    }
}
