/*
 * Declares what the share wizard's host must accept beyond navigation: the OTP, pairing events,
 * raw received bytes, the peer id and the edit-users choice.
 */
package sharing;

import com.obronex.cumulus.ui.BaseActivity;

import app.setup.listeners.NavigationListener;

/**
 * Host of the share-house wizard. BaseActivity hands it the OTP and the peer connection's events;
 * the privileges step hands it the user's choice.
 */
public interface WizardListener extends NavigationListener {

    void setOtp(String otp);

    void onPairingEvent(BaseActivity.PairingEvent event);

    void onDataReceived(byte[] data);

    void setPeerId(String peerId);

    void setEditUsers(boolean editUsers);
}
