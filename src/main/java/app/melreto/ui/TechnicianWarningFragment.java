/*
 * Shows a technician warning screen whose only forward path is the tvTechNext view, which calls
 * next on the host activity's NavigationListener.
 */
package app.melreto.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.base.BaseFragment;
import com.obronex.smartapp.R;
import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;

public class TechnicianWarningFragment extends BaseFragment {

    private NavigationListener navigationListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The activity passed to onAttach must implement NavigationListener, or a
            // ClassCastException naming it is thrown.
            navigationListener = (NavigationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_technician_warning, container, false);
        // The back handler gets setNextVisible(false), leaving tvTechNext as the way forward.
        new BackPressHandler(view, navigationListener).setNextVisible(false);

        view.findViewById(R.id.tvTechNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigationListener.next();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
