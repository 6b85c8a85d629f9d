/*
 * Factory-reset timeout step: one retry button calls the host's next(), with the host cast to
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
 * Shown when the thermostat did not confirm the reset in time; retry asks again (host next()).
 */
public class TimedOutFragment extends RoomStepFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same cast-and-capture pattern as the other steps: a host of the wrong type fails here,
        // when the view is created.
        final ResetNavigator host = (ResetNavigator) getActivity();
        return createStep(inflater, container, R.string.factory_reset_timed_out, R.string.room_retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.next();
            }
        });
    }
}
