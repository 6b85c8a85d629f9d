/*
 * Last factory-reset step: a done button calls next() on the host activity, which must implement
 * ResetNavigator.
 */
package com.obronex.cumulus.app.individualroom.reset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.individualroom.RoomStepFragment;
import com.obronex.smartapp.R;

import app.dominion.ResetNavigator;

/**
 * Shown once the thermostat confirmed the reset and the room is removed; done closes (host next()).
 */
public class CompleteFragment extends RoomStepFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException here if the activity is not a ResetNavigator; the click
        // listener keeps this reference for the life of the view.
        final ResetNavigator host = (ResetNavigator) getActivity();
        return createStep(inflater, container, R.string.factory_reset_complete, R.string.room_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.next();
            }
        });
    }
}
