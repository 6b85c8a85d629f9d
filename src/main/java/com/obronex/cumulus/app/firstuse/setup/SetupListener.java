package com.obronex.cumulus.app.firstuse.setup;

import app.setup.listeners.PhoneNameListener;

/**
 * Setup listener for gateway setup flow.
 */
public interface SetupListener extends PhoneNameListener{

    /**
     * Notification that a house was selected.
     */
    void onHouseSelected(Integer houseId);

    /**
     * Notification about a selected setup action (add house or Wifi).
     */
    void onSetupAction(SetupAction action);

    /**
     * Notification of the pairing chosen for removal.
     */
    void onRemovePairing(String pairingId);

    /**
     * Notification of submitting a House name.
     */
    int submitHouseName(String name);

    /**
     * Notification of wifi SSID.
     */
    void onSsidReceived(byte[] ssid);

    /**
     * Notification of entered Wi-Fi password.
     */
    void onWifiPasswordEntered(String password);

    /**
     * Sent from setup screens; SetupFlowFragment opens house creation for ADD_HOUSE and manual
     * SSID entry for MANUAL_WIFI.
     */
    enum SetupAction {
        ADD_HOUSE,
        MANUAL_WIFI
    }

    /**
     * The argument is the new room name; SetupFlowFragment stores it as roomName before forwarding
     * it.
     */
    void onRoomNameChanged(String roomName);

    /**
     * Scan complete.
     */

    void onScanComplete();
}
