/*
 * Reads the DHCP information of the current Wi-Fi connection and formats its gateway address.
 */
package app.setup.phaseone;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * Finds the gateway of the current Wi-Fi network (the thermostat, when the phone is on its
 * access point).
 */
public class GatewayLookup {

    /** The DHCP gateway as a dotted IPv4 string, or null when there is none. */
    public String findGatewayIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        // A gateway value of 0 is treated as no address.
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        int ip = dhcp.gateway; // stored least significant byte first
        // Example: gateway 0x0104A8C0 yields the bytes C0, A8, 04, 01 in that order, i.e.
        // 192.168.4.1.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
