/*
 * Reads one global system setting through the content resolver in two ways: whether any value is
 * stored for it, and whether its integer value is 1.
 */
package network;

import android.content.Context;
import android.provider.Settings;

/**
 * Android's "avoid poor Wi-Fi connections" setting, which can keep the phone off an access point
 * without internet (such as the thermostat's).
 */
public class PoorNetworkChecker {
    private static final String SETTING = "wifi_watchdog_poor_network_test_enabled";

    /** True when this device has the setting at all. */
    public static boolean isPoorNetworkAvoidanceSupported(Context context) {
        // Presence counts as support, because getString returns null when the key has no stored
        // value.
        return Settings.Global.getString(context.getContentResolver(), SETTING) != null;
    }

    /** Throws when the setting is absent. */
    public static boolean isPoorNetworkAvoidanceEnabled(Context context) throws Settings.SettingNotFoundException {
        // Any value other than 1, including 0, reads as disabled. Call this only after
        // isPoorNetworkAvoidanceSupported returns true, so the absent-setting exception does not
        // arise.
        return Settings.Global.getInt(context.getContentResolver(), SETTING) == 1;
    }
}
