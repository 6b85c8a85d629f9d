/*
 * Hosts the setup overview and its editing screens as child fragments in one container, keeping
 * the entered house, room and Wi-Fi values so each screen reopens prefilled. Child screens report
 * back through the NavigationListener, SetupListener and OverviewListener methods implemented
 * here. Data callbacks store the value locally and then forward it to the host activity. next and
 * goBack read step to choose the following screen. onCreateView loads the values from the
 * arguments and shows the overview, so newInstance must be used to create the fragment.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.Charset;

import androidx.fragment.app.Fragment;
import android.app.FragmentTransaction;

import com.obronex.smartapp.R;

import app.setup.listeners.NavigationListener;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.setup.phaseone.HouseNameFragment;
import app.setup.phaseone.HouseSelectFragment;
import app.setup.phaseone.RoomNameFragment;
import app.setup.phaseone.ManualSsidFragment;
import app.setup.phaseone.WifiNetworkFragment;
import app.setup.phaseone.WifiPasswordFragment;

/**
 * Fragment flow for setup overview.
 */
public class SetupFlowFragment extends Fragment implements NavigationListener, SetupListener, OverviewListener {
    /**
     * Both listeners are the same host object, assigned in onAttach; a host that implements only one
     * interface makes onAttach throw.
     */
    private SetupListener setupListener;
    private NavigationListener navigationListener;
    /**
     * Local copies of the entered values: each show method passes them to the new child screen,
     * and the data callbacks update them before forwarding to the host.
     */
    private String houseName;
    private String roomName;
    private String wifiSsid;
    private String wifiPassword;
    /**
     * Records which screen is showing so goBack and next know where to go. Every show method sets
     * it before swapping the fragment.
     */
    private enum Step {
        OVERVIEW,
        ROOM,
        HOUSE,
        WIFI_SSID,
        WIFI_PASSWORD,
        WIFI_MANUAL,
        ADD_HOUSE
    }
    private Step step = Step.OVERVIEW;
    /**
     * Null means no house id is known yet; showOverview then passes true as houseAdded, and next
     * submits houseName before leaving the overview.
     */
    private Integer houseId;

    /**
     * Reached only through onSetupAction(ADD_HOUSE); goBack from here returns to the house
     * selection screen, not the overview.
     */
    private void showAddHouse() {
        step = Step.ADD_HOUSE;
        showFragment(HouseNameFragment.newInstance(houseName, true));
    }

    private void showHouse() {
        step = Step.HOUSE;
        showFragment(HouseSelectFragment.newInstance(houseId, houseName, true));
    }

    private void showRoom() {
        step = Step.ROOM;
        showFragment(RoomNameFragment.newInstance(roomName, houseId, true));
    }

    private void showWifiManual() {
        step = Step.WIFI_MANUAL;
        showFragment(ManualSsidFragment.newInstance(wifiSsid, true));
    }

    private void showWifiPassword() {
        step = Step.WIFI_PASSWORD;
        showFragment(WifiPasswordFragment.newInstance(wifiPassword, true));
    }

    /**
     * Wi-Fi entry point: goBack from both the password and the manual SSID screens returns here.
     */
    private void showWifiSsid() {
        step = Step.WIFI_SSID;
        showFragment(WifiNetworkFragment.newInstance(wifiSsid, true));
    }

    /**
     * Keys must match the ones onCreateView reads. houseId is stored only when non-null, because a Bundle
     * int cannot hold null; onCreateView uses containsKey to restore null.
     */
    public static SetupFlowFragment newInstance(String houseName, String roomName,
            String wifiSsid, String wifiPassword, Integer houseId) {
        Bundle bundle = new Bundle();
        bundle.putString("houseName", houseName);
        bundle.putString("roomName", roomName);
        bundle.putString("wifiSsid", wifiSsid);
        bundle.putString("wifiPassword", wifiPassword);
        if (houseId != null) {
            bundle.putInt("houseId", houseId);
        }

        SetupFlowFragment setupOverviewFlow = new SetupFlowFragment();
        setupOverviewFlow.setArguments(bundle);
        return setupOverviewFlow;
    }

    /**
     * Replaces the container content without adding to the back stack, so the system back stack
     * never holds setup steps; goBack drives all backward moves using step.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTx = getChildFragmentManager().beginTransaction();
        fragmentTx
                .replace(R.id.setting_overview_container, fragment, fragment.toString())
                .setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTx.commit();
    }

    /**
     * Looks the name up among getOtherHouses so the overview can show it; if no house matches,
     * houseName keeps its previous value while houseId still changes.
     */
    @Override
    public void onHouseSelected(Integer houseId) {
        this.houseId = houseId;
        for (House house : HouseManager.getInstance().getOtherHouses()) {
            if (house.getId() == houseId) {
                this.houseName = house.getNameText();
                break;
            }
        }
        setupListener.onHouseSelected(houseId);
    }

    /**
     * Rebuilds the overview from the current fields each time, so edits made on other screens show
     * up on return.
     */
    public void showOverview() {
        step = Step.OVERVIEW;
        showFragment(UserOverviewFragment.newInstance(houseName, roomName, wifiSsid, (houseId == null)));
    }

    @Override
    public void onRemovePairing(String pairingId) {
        setupListener.onRemovePairing(pairingId);
    }

    /**
     * The id the host returns becomes houseId, so a later next from the overview no longer submits
     * the name again.
     */
    @Override
    public int submitHouseName(String name) {
        this.houseName = name;
        this.houseId = setupListener.submitHouseName(name);
        return houseId;
    }

    /**
     * Backward map: password and manual SSID go to the SSID list, add-house goes to house
     * selection, other edit screens go to the overview, and only the overview hands back to the
     * host.
     */
    @Override
    public void goBack() {
        switch (step) {
            case OVERVIEW:
                navigationListener.goBack();
                break;
            case ROOM:
            case HOUSE:
            case WIFI_SSID:
                showOverview();
                break;
            case WIFI_PASSWORD:
            case WIFI_MANUAL:
                showWifiSsid();
                break;
            case ADD_HOUSE:
                showHouse();
                break;
        }
    }

    @Override
    public void onItemSelected(OverviewItem item) {
        switch (item) {
            case ROOM_NAME:
                showRoom();
                break;
            case HOUSE_NAME:
                showHouse();
                break;
            case WIFI:
                showWifiSsid();
                break;
        }
    }

    @Override
    public void onPhoneNameEntered(String name) {
        setupListener.onPhoneNameEntered(name);

    }

    @Override
    public void onScanComplete() {
        setupListener.onScanComplete();
    }

    /**
     * Both casts target the same context, so the host activity must implement NavigationListener
     * and SetupListener; if it implements neither or only one, attaching fails.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            this.navigationListener = (NavigationListener) context;
            this.setupListener = (SetupListener) context;
        } catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement TechnicianListener");
        }
    }

    /**
     * Handled here to switch screens and not forwarded to the host.
     */
    @Override
    public void onSetupAction(SetupAction action) {
        switch (action) {
            case ADD_HOUSE:
                showAddHouse();
                break;
            case MANUAL_WIFI:
                showWifiManual();
                break;
        }
    }

    /**
     * Forward map, e.g. WIFI_SSID goes to WIFI_PASSWORD, then to OVERVIEW, then to the host. When
     * houseId is null the name is submitted first; its returned id is not stored here.
     */
    @Override
    public void next() {
        switch (step) {
            case OVERVIEW:
                if (houseId == null) {
                    setupListener.submitHouseName(houseName);
                }
                navigationListener.next();
                break;
            case ROOM:
            case HOUSE:
            case ADD_HOUSE:
            case WIFI_PASSWORD:
                showOverview();
                break;
            case WIFI_SSID:
            case WIFI_MANUAL:
                showWifiPassword();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_overview, container, false);

        Bundle bundle = getArguments();
        this.houseName = bundle.getString("houseName");
        this.roomName = bundle.getString("roomName");
        this.wifiSsid = bundle.getString("wifiSsid");
        this.wifiPassword = bundle.getString("wifiPassword");
        // Restores null when newInstance stored no id, since getInt alone would return 0.
        houseId = bundle.containsKey("houseId") ? bundle.getInt("houseId") : null;
        // Each view creation starts at the overview, whatever step was showing before.
        showOverview();

        return rootView;
    }

    @Override
    public void onSsidReceived(byte[] ssid) {
        // The SSID is decoded as UTF-8 only for display; the host receives the original bytes
        // unchanged.
        this.wifiSsid = new String(ssid, Charset.forName("UTF-8"));
        setupListener.onSsidReceived(ssid);
    }

    @Override
    public void onWifiPasswordEntered(String password) {
        this.wifiPassword = password;
        setupListener.onWifiPasswordEntered(password);
    }

    @Override
    public void onRoomNameChanged(String roomName) {
        this.roomName = roomName;
        setupListener.onRoomNameChanged(roomName);
    }
}
