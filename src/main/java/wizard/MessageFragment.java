/*
 * Shows one text resource taken from its arguments, with a bar whose back button is hidden and
 * whose actions go to the host activity, which must implement NavigationListener.
 */
package wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

/**
 * A wizard's closing message; next hands over to the host activity.
 */
public class MessageFragment extends BaseFragment {

    /**
     * Keeps the text id in the arguments so it survives recreation; onCreateView reads it without
     * a null check, so the plain constructor leaves nothing to show.
     */
    public static MessageFragment newInstance(int textRes) {
        Bundle args = new Bundle();
        args.putInt("textRes", textRes);
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_message, container, false);
        ((TextView) view.findViewById(R.id.text)).setText(getArguments().getInt("textRes"));
        // With back hidden, the bar's next is the only way forward from the closing message.
        new BackPressHandler(view, (NavigationListener) getActivity()).setBackVisible(false);
        return view;
    }
}
