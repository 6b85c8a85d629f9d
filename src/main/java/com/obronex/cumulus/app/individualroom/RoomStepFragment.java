/*
 * Base for the one-button step screens. createStep inflates fragment_room_step, sets the text and
 * the button label from string resources, and wires the click action; subclasses return its view
 * from onCreateView.
 */
package com.obronex.cumulus.app.individualroom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obronex.smartapp.R;

import app.ui.base.BaseFragment;

/**
 * One step of the factory-reset and quick-config flows: a text and one action button.
 */
public abstract class RoomStepFragment extends BaseFragment {

    protected View createStep(LayoutInflater inflater, ViewGroup container, int text, int actionText, View.OnClickListener action) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_room_step, container, false);
        ((TextView) view.findViewById(R.id.step_text)).setText(text);
        Button button = (Button) view.findViewById(R.id.step_action);
        button.setText(actionText);
        button.setOnClickListener(action);
        return view;
    }
}
