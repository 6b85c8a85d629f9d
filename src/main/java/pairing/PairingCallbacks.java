/*
 * Declares what the receive wizard's host must accept. Navigation and the phone name come from the
 * parent interfaces, and this one adds the typed OTP, pairing events, raw received bytes and the
 * peer id once it is set.
 */
package pairing;

import com.obronex.cumulus.ui.BaseActivity;

import app.setup.listeners.NavigationListener;
import app.setup.listeners.PhoneNameListener;

/**
 * Host of the receive-house wizard. BaseActivity hands it the peer connection's events; the
 * phone name and OTP steps hand it what the user typed.
 */
public interface PairingCallbacks extends NavigationListener, PhoneNameListener {

    void setOtp(String otp);

    void onPairingEvent(BaseActivity.PairingEvent event);

    void onDataReceived(byte[] data);

    void onPeerIdSet(String peerId);
}
