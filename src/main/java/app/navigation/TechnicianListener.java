/*
 * onHexCodeEntered receives the typed code text together with the values, setSettings only the
 * values.
 */
package app.navigation;

import com.obronex.cumulus.app.firstuse.InstallationCode;

/**
 * Receives the installation values chosen by the technician, or a typed installation code.
 */
public interface TechnicianListener {

    void setSettings(InstallationCode.SelectedSetupValues settings);

    void onHexCodeEntered(String hexa, InstallationCode.SelectedSetupValues settings);
}
