/*
 * Quick-config timeout step: a single button whose tap calls next() on the hosting activity, which
 * must implement NavigationListener.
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
 * Shown when the thermostat did not confirm the new configuration in time; retry sends it again (host next()).
 */
public class RetryFragment extends RoomStepFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast runs at view creation, so a host that does not implement NavigationListener
        // fails here with ClassCastException rather than on the tap.
        final NavigationListener host = (NavigationListener) getActivity();
        return createStep(inflater, container, R.string.quick_config_timed_out, R.string.room_retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.next();
            }
        });
    }
}
