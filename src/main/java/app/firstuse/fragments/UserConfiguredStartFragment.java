/*
 * Inflates a fixed start screen with no arguments and no click handling of its own. onAttach
 * requires the host context to implement NavigationListener and keeps it, so onCreateView, which
 * runs after attach, can pass it with the inflated view to a new BackPressHandler.
 */
package app.firstuse.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;

import androidx.fragment.app.Fragment;

public class UserConfiguredStartFragment extends Fragment {

    public static UserConfiguredStartFragment newInstance() {
        Bundle args = new Bundle();

        UserConfiguredStartFragment fragment = new UserConfiguredStartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private NavigationListener navigationListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            navigationListener = (NavigationListener)context;
        }
        catch (final ClassCastException ccex) {
            throw new ClassCastException(context + " must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_user_configured_start, container, false);

        // The result is discarded, so nothing here can reconfigure the handler later; unlike
        // LoadingFragment, no setters are applied.
        new BackPressHandler(view, navigationListener);

        return view;
    }
}
