/*
 * Callback that hands the phone name entered during setup to its host.
 */
package app.setup.listeners;

/**
 * Receives the name the user gave this phone.
 */
public interface PhoneNameListener {

    void onPhoneNameEntered(String name);
}
