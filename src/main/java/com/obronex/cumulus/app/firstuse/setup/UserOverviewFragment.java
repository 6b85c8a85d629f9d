/*
 * Shows the house, room and SSID values it was created with as a summary. Tapping a row reports
 * that row to the parent fragment through OverviewListener. Back handling goes to the parent
 * through NavigationListener. Both listeners come from the parent fragment, so this must be nested
 * inside a fragment that implements both, such as SetupFlowFragment. The houseAdded argument
 * decides whether the house creation text is shown.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;

public class UserOverviewFragment extends Fragment implements View.OnClickListener {
    private NavigationListener navigationListener;
    private OverviewListener overviewListener;

    /**
     * Both casts use the same parent; a parent missing either interface causes a
     * ClassCastException that names the parent.
     */
    private void attachListeners(android.app.Fragment fragment) {
        try{
            this.navigationListener = (NavigationListener) fragment;
            this.overviewListener = (OverviewListener) fragment;
        } catch (ClassCastException e){
            throw new ClassCastException(fragment.toString() +
                    " must implement TechnicianListener");
        }
    }

    /**
     * houseAdded is true when the creating flow has no house id, which makes onCreateView show the
     * house creation text.
     */
    public static UserOverviewFragment newInstance(
            String houseName,
            String roomName,
            String wifiSsid,
            boolean houseAdded) {
        Bundle bundle = new Bundle();
        bundle.putString("houseName", houseName);
        bundle.putString("roomName", roomName);
        bundle.putString("wifiSsid", wifiSsid);
        bundle.putBoolean("houseAdded", houseAdded);

        UserOverviewFragment fragObj = new UserOverviewFragment();
        fragObj.setArguments(bundle);

        return fragObj;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView hands navigationListener to BackPressHandler, so it has to be set by then.
        attachListeners(getParentFragment());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each row container maps to one OverviewItem; clicks from any other view id are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.room_container:
                this.overviewListener.onItemSelected(OverviewListener.OverviewItem.ROOM_NAME);
                break;
            case R.id.house_container:
                this.overviewListener.onItemSelected(OverviewListener.OverviewItem.HOUSE_NAME);
                break;
            case R.id.ssid_container:
                this.overviewListener.onItemSelected(OverviewListener.OverviewItem.WIFI);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_user_overview, container, false);
        // The back button is wired to the parent's NavigationListener and shows the given
        // confirmation text.
        new BackPressHandler(rootView, navigationListener).setConfirmText(R.string.setup_phase_navigation_confirm);
        Bundle bundle = getArguments();
        String houseName = bundle.getString("houseName");
        String roomName = bundle.getString("roomName");
        String wifiSsid = bundle.getString("wifiSsid");
        ((TextView)rootView.findViewById(R.id.house)).setText(houseName);
        ((TextView)rootView.findViewById(R.id.room_name)).setText(roomName);
        ((TextView)rootView.findViewById(R.id.ssid)).setText(wifiSsid);

        rootView.findViewById(R.id.house_container).setOnClickListener(this);
        rootView.findViewById(R.id.room_container).setOnClickListener(this);
        rootView.findViewById(R.id.ssid_container).setOnClickListener(this);
        // Shown only when the houseAdded argument is true; otherwise it is removed from the
        // layout.
        rootView.findViewById(R.id.house_creation_text).setVisibility(bundle.getBoolean("houseAdded") ? View.VISIBLE : View.GONE);
        return rootView;
    }
}
