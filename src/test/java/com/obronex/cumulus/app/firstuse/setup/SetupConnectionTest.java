/*
 * Tests how SetupActivity reaches the thermostat's Wi-Fi access point. Each test seeds the Wi-Fi
 * shadow's scan results, then walks from the start of setup through the two guide pages. It then
 * plays the system's side: it answers the network request registered with ConnectivityManager,
 * sets the joined SSID and DHCP gateway, and advances the main looper to run out timeouts.
 * Outcomes are read from the header text, the fragment in the container, and WifiSetupManager's
 * singleton active flag.
 */
package com.obronex.cumulus.app.firstuse.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import app.setup.phaseone.ConnectionFailedFragment;
import app.setup.phaseone.ManualConnectionFragment;
import com.obronex.cumulus.app.firstuse.WifiSetupManager;
import com.obronex.smartapp.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** Reaching the thermostat over its access point (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class SetupConnectionTest {
    /**
     * THERMOSTAT is an open network, with only [ESS] as its capabilities and a strong -40 dBm
     * signal; HOME is WPA2-protected. The tests below show setup picks THERMOSTAT out of a scan
     * and gives up when only HOME is in range.
     */
    private static final ScanResult THERMOSTAT =
            ShadowScanResult.newInstance("Smart thermostat 4711", "02:00:00:00:00:01", "[ESS]", -40, 2437);
    private static final ScanResult HOME =
            ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2412);

    private ActivityController<SetupActivity> controller;
    private SetupActivity activity;
    private WifiManager wifi;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Location is granted before any activity is built, so no permission request interrupts
        // the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** New thermostat, through the activate guide: setup starts looking for the thermostat. */
    private void startConnecting(ScanResult... inRange) {
        // The scan results are set before the activity is built, so they are in place whenever
        // setup reads the scan.
        shadowOf(wifi).setScanResults(Arrays.asList(inRange));
        controller = Robolectric.buildActivity(SetupActivity.class).setup();
        activity = controller.get();
        // Each short idle lets fragment transactions and posted work settle before the next click.
        idle(400);
        activity.findViewById(R.id.new_thermostat).performClick();
        idle(400);
        throughTheGuide();
    }

    /**
     * Two Next taps pass the two guide pages; the header check confirms setup has moved on to
     * connecting.
     */
    private void throughTheGuide() {
        activity.findViewById(R.id.nav_next).performClick();
        idle(400);
        activity.findViewById(R.id.nav_next).performClick();
        idle(400);
        assertEquals(activity.getString(R.string.setup_themostat_connecting), text(R.id.header_text));
    }

    /**
     * Uses the framework FragmentManager, so the screens are android.app.Fragment instances.
     */
    private android.app.Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The phone joins the thermostat's access point. */
    private void joinThermostat() {
        // Connection info tells which network the phone is on; the DHCP gateway is the address
        // setup then uses to reach the thermostat, as the log check below shows.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(THERMOSTAT.SSID);
        shadowOf(wifi).setConnectionInfo(joined);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1 as DHCP reports it: this machine; the MDG stand-in opens no socket
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @Test
    public void joinsTheThermostatAccessPointAndBootstraps() {
        startConnecting(HOME, THERMOSTAT);
        // After a second, setup has registered its network request; the first registered callback
        // is taken to be that request.
        idle(1000);
        // Setup asked the system for the thermostat's network; the system joins it.
        ConnectivityManager.NetworkCallback request = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        joinThermostat();
        // joinThermostat runs before onAvailable so the connection info and gateway are already in
        // place when setup reacts.
        request.onAvailable(connectivity.getActiveNetwork());
        idle(1000);

        // A MdgProxy log line ending in the gateway address and port 14641 shows setup addressed
        // the thermostat through the DHCP gateway.
        assertTrue(ShadowLog.getLogsForTag("MdgProxy").stream().anyMatch(log -> log.msg.endsWith("127.0.0.1:14641")));
        assertTrue(WifiSetupManager.getInstance().isActive());
        assertEquals(activity.getString(R.string.setup_themostat_connecting), text(R.id.header_text));

        // The stand-in routes the call but no thermostat data follows: after two minutes setup gives
        // up and offers to try again.
        idle(120000);
        assertTrue(screen() instanceof ConnectionFailedFragment);
        // The failure screen relabels Next as retry; tapping it goes straight back to connecting,
        // not to the guide.
        assertEquals(activity.getString(R.string.setup_retry), text(R.id.nav_next));
        activity.findViewById(R.id.nav_next).performClick();
        idle(400);
        assertEquals(activity.getString(R.string.setup_themostat_connecting), text(R.id.header_text));
    }

    @Test
    public void withoutAThermostatInRangeSetupSaysSoAndBackReturnsToTheGuide() {
        // With only HOME in range, the failure screen appears within a second.
        startConnecting(HOME);
        idle(1000);
        assertTrue(screen() instanceof ConnectionFailedFragment);
        activity.findViewById(R.id.nav_back).performClick();
        idle(400);
        // Back from the failure screen returns to the first guide page, whose help text is the
        // insert-in-socket instruction.
        assertEquals(activity.getString(R.string.setup_insert_in_socket), text(R.id.help_text));
    }

    @Test
    public void aThermostatThePhoneCannotJoinAsksForAManualConnection() {
        startConnecting(THERMOSTAT);
        idle(31000);
        // The system's refusal is delivered by hand through onUnavailable; setup then offers a
        // manual connection with Next hidden.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onUnavailable();
        idle(1000);
        assertTrue(screen() instanceof ManualConnectionFragment);
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.nav_next).getVisibility());

        // The user leaves for the system's Wi-Fi settings, takes two minutes to join the thermostat
        // there and comes back: setup goes on connecting.
        controller.pause();
        idle(120000);
        joinThermostat();
        controller.resume();
        idle(1000);
        assertTrue(WifiSetupManager.getInstance().isActive());
        assertEquals(activity.getString(R.string.setup_themostat_connecting), text(R.id.header_text));
    }

    @Test
    public void backWhileTheSystemStillJoinsThenNextAsksForTheNetworkAgain() {
        startConnecting(THERMOSTAT);
        idle(1000);
        activity.onBackPressed();
        idle(400);
        throughTheGuide();
        idle(1000);
        // Backing out while the request is pending and then passing the guide again must leave
        // exactly one callback registered, not one for each attempt.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void aSecondStopDoesNothing() {
        // After the activity's pause, a further stop call must leave the manager inactive without
        // throwing.
        Robolectric.buildActivity(SetupActivity.class).setup().pause();
        WifiSetupManager.getInstance().stop();
        assertFalse(WifiSetupManager.getInstance().isActive());
    }
}
