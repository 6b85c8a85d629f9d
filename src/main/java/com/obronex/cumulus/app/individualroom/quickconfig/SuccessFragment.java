package com.obronex.cumulus.app.individualroom.quickconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obronex.smartapp.R;

import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

/**
 * Shown once the thermostat confirmed the new configuration; done closes (host next()).
 */
public class SuccessFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final NavigationListener host = (NavigationListener) getActivity();
        View view = inflater.inflate(R.layout.fragment_room_step, container, false);
        ((TextView) view.findViewById(R.id.step_text)).setText(R.string.quick_config_success);
        Button action = (Button) view.findViewById(R.id.step_action);
        action.setText(R.string.room_done);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.next();
            }
        });
        return view;
    }
}
