/*
 * Static helpers over WifiManager, ConnectivityManager and TelephonyManager for joining a
 * thermostat's open access point and returning afterwards. A caller records getCurrentNetworkKey
 * first. It then joins with connect (saved configuration) or with requestNetwork and a callback.
 * Later it calls restoreNetwork with the recorded key, or releaseNetwork with the same callback.
 * Saved configurations are matched by the SSID wrapped in double quotes, the form WifiManager uses
 * for configured SSIDs.
 */
package app.setup.phaseone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Wi-Fi plumbing of the setup: which network the phone is on, joining the thermostat's access
 * point (legacy configuration before SDK 29, a network request from SDK 29) and going back to the
 * network the phone was on before.
 */
public class NetworkSignal {

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static String quoted(String ssid) {
        // Example: Home becomes "Home", the form compared against configured and connected SSIDs.
        return "\"" + ssid + "\"";
    }

    /** Signal of the current Wi-Fi connection in dBm. */
    public static int getWifiSignal(Context context) {
        return wifi(context).getConnectionInfo().getRssi();
    }

    /** Signal level 0..4 of the mobile network, -1 when unknown. */
    public static int getMobileSignal(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength strength = tm != null ? tm.getSignalStrength() : null;
        // getLevel maps the signal to 0..4; -1 covers both a missing telephony service and an
        // unknown strength.
        return strength != null ? strength.getLevel() : -1;
    }

    /** The quoted SSID of the Wi-Fi the phone is on now, or null. */
    public static String getCurrentNetworkKey(Context context) {
        WifiInfo info = wifi(context).getConnectionInfo();
        // getSSID returns UTF-8 names in quotes, which is why isConnectedTo quotes the ScanResult
        // SSID before comparing.
        return info != null ? info.getSSID() : null;
    }

    public static boolean isConnectedTo(Context context, ScanResult nw) {
        return quoted(nw.SSID).equals(getCurrentNetworkKey(context));
    }

    public static boolean isNetworkSaved(Context context, ScanResult nw) {
        // True when any saved configuration has the same quoted SSID.
        return findConfiguredId(wifi(context), quoted(nw.SSID)) != -1;
    }

    /** Only open access points can be joined without a key. */
    public static boolean isSupportedSecurity(String capabilities) {
        // A null capability string counts as open. Example: "[WPA2-PSK-CCMP][ESS]" contains PSK
        // and is rejected, while "[ESS]" is accepted.
        return capabilities == null
                || !(capabilities.contains("WEP") || capabilities.contains("PSK")
                || capabilities.contains("EAP") || capabilities.contains("SAE"));
    }

    /** Joins the access point through a saved (open) configuration; before SDK 29. */
    public static void connect(Context context, ScanResult nw) {
        WifiManager wifiManager = wifi(context);
        int networkId = findConfiguredId(wifiManager, quoted(nw.SSID));
        // With no saved configuration an open one is added. addNetwork returns -1 on failure, and
        // that id is passed on to enableNetwork unchanged.
        if (networkId == -1) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = quoted(nw.SSID);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            networkId = wifiManager.addNetwork(config);
        }
        // The true argument makes this the network to connect to, disabling the other configured
        // networks for the attempt.
        wifiManager.enableNetwork(networkId, true);
    }

    /** Asks the system for the access point's network; from SDK 29. */
    public static void requestNetwork(Context context, ScanResult nw, ConnectivityManager.NetworkCallback callback) {
        // The specifier takes the plain, unquoted SSID; the system shows its own approval prompt
        // for such a request.
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder().setSsid(nw.SSID).build();
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        connectivity(context).requestNetwork(request, callback);
    }

    public static void releaseNetwork(Context context, ConnectivityManager.NetworkCallback callback) {
        // Unregistering the same callback that was passed to requestNetwork ends that request.
        connectivity(context).unregisterNetworkCallback(callback);
    }

    /**
     * Leaves the access point (when known) and rejoins the network saved under key by
     * getCurrentNetworkKey.
     */
    public static void restoreNetwork(Context context, ScanResult nw, String key) {
        WifiManager wifiManager = wifi(context);
        // nw may be null when the access point is unknown; then only the rejoin step runs.
        if (nw != null) {
            int deviceId = findConfiguredId(wifiManager, quoted(nw.SSID));
            if (deviceId != -1) {
                // Disabling the access point's configuration keeps the phone from picking it again
                // on its own.
                wifiManager.disableNetwork(deviceId);
            }
        }
        // key must be in the quoted form returned by getCurrentNetworkKey to match a saved
        // configuration; a null key skips the rejoin.
        int networkId = key != null ? findConfiguredId(wifiManager, key) : -1;
        if (networkId != -1) {
            wifiManager.enableNetwork(networkId, true);
        }
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static int findConfiguredId(WifiManager wifiManager, String quotedSsid) {
        // A null list is treated as no match.
        java.util.List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quotedSsid.equals(config.SSID)) {
                    // When several configurations share an SSID, the first one in the list wins.
                    return config.networkId;
                }
            }
        }
        return -1;
    }
}
