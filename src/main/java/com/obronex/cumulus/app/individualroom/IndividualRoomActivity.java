/*
 * Hosts IndividualRoomFragment for the device id passed as the "id" extra. It first checks that
 * the selected house still holds that device, and otherwise finishes with the exit transition.
 * findRoom is package-visible so other code in this package can look up the same room.
 */
package com.obronex.cumulus.app.individualroom;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obronex.smartapp.R;

import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Room;
import app.dominion.mapping.RoomObserver;
import app.setup.phaseone.ActivityTransitions;
import app.ui.GlassPaneActivity;

/**
 * Activity which hosts an IndividualRoomFragment. Mostly boilerplate.
 */
public class IndividualRoomActivity extends GlassPaneActivity implements RoomObserver {

    private int roomId;

    private void exitToHome() {
        finish();
        ActivityTransitions.exitTransition(this);
    }

    /**
     * Returns null when the id is unknown or the device is no longer in the selected house.
     */
    Room findRoom() {
        final Room room = HouseManager.getInstance().getSelectedHouse().getDevice(roomId);
        if (room != null && HouseManager.getInstance().getSelectedHouse().hasDevice(room)) { // THerm is found and still inside the house
            return room;
        } else
            return null;
    }

    /**
     * With push true the swap goes on the back stack under the fragment's toString tag, so back
     * pops it; with false it simply replaces.
     */
    protected void showFragment(Fragment fragment, boolean push) {
        final FragmentTransaction fragmentTx = getSupportFragmentManager().beginTransaction();
        final String fragmentName = fragment.toString();

        fragmentTx
                .replace(R.id.container, fragment, fragmentName)
                .setTransition(FragmentTransaction.TRANSIT_NONE);
        if (push) {
            fragmentTx.addToBackStack(fragmentName);
        }
        fragmentTx.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // roomId is read before super.onCreate, so it is already set while the superclass creation
        // runs.
        roomId = getIntent().getExtras().getInt("id");
        super.onCreate(savedInstanceState);

        final Room room = findRoom();
        // A missing or removed device finishes the activity with the exit transition.
        if (room == null || !HouseManager.getInstance().getSelectedHouse().hasDevice(room)) { // no Thermostat in this intent. Bail out.
            exitToHome();
        }
        setContentView(R.layout.activity_individual_room);

        // put our main fragment on stage.
        if (savedInstanceState == null) {
            showFragment(new IndividualRoomFragment(), false);
        }
    }
}
