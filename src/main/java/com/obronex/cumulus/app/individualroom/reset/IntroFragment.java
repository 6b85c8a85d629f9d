/*
 * First factory-reset step. It uses the shared step layout and also shows its cancel view: start
 * calls the host's next() and cancel calls its onCancel(). The host must implement ResetNavigator.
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
 * First factory-reset screen: start sends the confirm request (host next()), cancel leaves (host onCancel()).
 */
public class IntroFragment extends RoomStepFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ResetNavigator host = (ResetNavigator) getActivity();
        View view = createStep(inflater, container, R.string.factory_reset_intro, R.string.factory_reset_start, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.next();
            }
        });
        // step_cancel belongs to fragment_room_step, but only this step makes it visible and gives
        // it a listener; the other steps never touch it.
        View cancel = view.findViewById(R.id.step_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onCancel();
            }
        });
        return view;
    }
}
