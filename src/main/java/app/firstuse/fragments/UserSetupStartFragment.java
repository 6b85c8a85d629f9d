package app.firstuse.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;

import c0.d_2;

/**
 * Navigation goes through the host, which must implement NavigationListener.
 */
public class UserSetupStartFragment extends d_2 {

    /**
     * The arguments bundle is empty; this screen needs no parameters.
     */
    public static UserSetupStartFragment newInstance() {
        Bundle args = new Bundle();

        UserSetupStartFragment fragment = new UserSetupStartFragment();
        fragment.r1(args);
        return fragment;
    }

    private NavigationListener navigationListener;

    @Override
    public void l0(Context context) {
        super.l0(context);
        try {
            // If the cast fails, the rethrown exception names the offending context.
            navigationListener  = (NavigationListener) context;
        } catch (final ClassCastException ccex) {
            throw new ClassCastException(context + " must implement NavigationListener");
        }
    }


    @Override
    public View s0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_user_setup_start, container, false);

        // The handler is not kept; only its constructor runs, with default back settings.
        new BackPressHandler(view, navigationListener);

        return view;
    }
}
