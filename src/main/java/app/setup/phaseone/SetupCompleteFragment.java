/*
 * Final screen of a setup pass. It shows the text resource stored under TextKey and offers to go
 * on to another thermostat. onAttach takes both listeners from the context. onCreateView passes
 * the navigation listener to BackPressHandler with back hidden and a title set. Its action runs
 * onScanComplete on the setup listener, and the fragment's arguments are handed on as well.
 */
package app.setup.phaseone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

import com.obronex.cumulus.app.firstuse.setup.SetupListener;
import com.obronex.smartapp.R;

public class SetupCompleteFragment extends BaseFragment {


    private NavigationListener listener;
    private SetupListener setupListener;

    /**
     * Read as a string resource id for the success text; getInt returns 0 when TextKey is absent.
     */
    private int getTextKey() {
        return getArguments().getInt("TextKey");
    }

    /**
     * The caller's bundle is reused, so TextKey is written into that same object, alongside
     * whatever else it carries to BackPressHandler. A null bundle is replaced by a new, empty one.
     */
    public static SetupCompleteFragment newInstance(Bundle bundle, int key) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("TextKey", key);

        SetupCompleteFragment frag = new SetupCompleteFragment();
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (NavigationListener) context;
            setupListener = (SetupListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phase_one_setup_complete, container, false);
        TextView textView = (TextView)v.findViewById(R.id.succes_text);
        textView.setText(getTextKey());

        // This builder receives the activity's navigation listener, not this fragment, so back
        // handling goes straight to the activity.
        new BackPressHandler(v, listener)
        .setBackVisible(false)
        .setTitleRes(R.string.setup_technician_another_thermostat)
        .setAction(new Runnable() {
            @Override
            public void run() {
                setupListener.onScanComplete();
            }
        })
        .withArguments(getArguments());

        return v;
    }
}
