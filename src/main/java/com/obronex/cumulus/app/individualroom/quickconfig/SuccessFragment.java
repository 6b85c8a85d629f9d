/*
 * Quick-config success step: one done button forwards to the host's next(); the host activity
 * decides which screen follows.
 */
package com.obronex.cumulus.app.individualroom.quickconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.individualroom.RoomStepFragment;
import com.obronex.smartapp.R;

import app.setup.listeners.NavigationListener;

/**
 * Shown once the thermostat confirmed the new configuration; done closes (host next()).
 */
public class SuccessFragment extends RoomStepFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() is non-null while onCreateView runs; the host is captured once by the
        // listener, and a host without NavigationListener throws ClassCastException at this cast.
        final NavigationListener host = (NavigationListener) getActivity();
        return createStep(inflater, container, R.string.quick_config_success, R.string.room_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.next();
            }
        });
    }
}
