/*
 * Tests the user's part of setup: the house, room, phone name, Wi-Fi network and password screens,
 * each checked through the toast Next shows for bad input. Before each test the HomeDatabase
 * singleton is reset and seeded with a house Home and a pairing saved with Kitchen; the duplicate
 * room name check relies on this. reachUserSetup walks the installer's part on default values with
 * simulated connection events. The last test instead restores SetupActivity from a saved Bundle
 * straight onto its configured overview.
 */
package com.obronex.cumulus.app.firstuse.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.WifiSetupManager;
import com.obronex.smartapp.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import app.db.HomeDatabase;
import app.dominion.mapping.HouseManager;
import app.setup.phaseone.ManualSsidFragment;
import app.setup.phaseone.WifiPasswordFragment;

/** The user's screens of the setup and the checks on what is typed (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class SetupUserTest {
    /**
     * Rejected both as a room name and as a Wi-Fi password, as the max-length toasts below show.
     */
    private static final String TOO_LONG = "abcdefghijklmnopqrstuvwxyzabcdefg"; // 33 characters
    private SetupActivity activity;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the private static field makes getInstance build a fresh database on this
        // test's application.
        Field instance = HomeDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        int home = HomeDatabase.getInstance().addHouse("Home", false);
        // The repeat gives a 64-character string.
        HouseManager.getInstance().savePairing("a1".repeat(32), "Kitchen", home, "Living");
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(400);
    }

    private String s(int id) {
        return activity.getString(id);
    }

    /** Types text into the field and taps Next; returns the toast shown, if any. */
    private String enter(int fieldId, String text) {
        // Resetting first makes a null result mean no toast appeared on this Next, rather than
        // returning one left from an earlier step.
        ShadowToast.reset();
        ((EditText) activity.findViewById(fieldId)).setText(text);
        click(R.id.nav_next);
        return ShadowToast.getTextOfLatestToast();
    }

    private android.app.Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The installer's part with the default values, then Continue with the user setup. */
    private void reachUserSetup() {
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        idle(400);
        // New thermostat, then two Next taps through the activate guide before the first simulated
        // connection.
        click(R.id.new_thermostat);
        click(R.id.nav_next);
        click(R.id.nav_next);
        activity.onSetupEvent(WifiSetupManager.SetupEvent.CONNECTION_ESTABLISHED);
        idle(400);
        click(R.id.tvTechNext);
        // Eight Next taps in all accept the default installer values; a second
        // CONNECTION_ESTABLISHED and five seconds of idle then bring up the continue button.
        for (int list = 0; list < 7; list++) {
            click(R.id.nav_next);
        }
        click(R.id.nav_next);
        activity.onSetupEvent(WifiSetupManager.SetupEvent.CONNECTION_ESTABLISHED);
        idle(5000);
        click(R.id.continue_button);
        click(R.id.nav_next);
    }

    @Test
    public void houseRoomAndPhoneNamesAreChecked() {
        reachUserSetup();
        ListView houses = activity.findViewById(R.id.house_list);
        // The house list opens with the seeded Home checked.
        assertEquals("Home", houses.getItemAtPosition(houses.getCheckedItemPosition()));
        click(R.id.nav_next);

        // Whitespace-only input counts as no name.
        assertEquals(s(R.string.setup_name_must_be_supplied), enter(R.id.room_name_field, "  "));
        assertEquals(s(R.string.setup_name_max_length), enter(R.id.room_name_field, TOO_LONG));
        // Kitchen is taken by the seeded pairing, so it is rejected as a duplicate.
        assertEquals(s(R.string.setup_name_already_exists), enter(R.id.room_name_field, "Kitchen"));
        // A null result means no toast: the name is accepted and setup moves on to the phone name.
        assertEquals(null, enter(R.id.room_name_field, "Bathroom"));

        // The phone name's view rebuilt without a new attach, as on a return from the back stack.
        android.app.Fragment phoneName = screen();
        // Rebuilding the view on the same fragment checks that the phone name's validation still
        // works afterwards.
        activity.getFragmentManager().beginTransaction().detach(phoneName).commitNow();
        activity.getFragmentManager().beginTransaction().attach(phoneName).commitNow();
        assertEquals(s(R.string.setup_name_must_be_supplied), enter(R.id.phone_name_field, ""));
        assertEquals(null, enter(R.id.phone_name_field, "Phone"));
    }

    @Test
    public void wifiListTypedNetworkAndPasswordLength() {
        reachUserSetup();
        click(R.id.nav_next);
        enter(R.id.room_name_field, "Bathroom");
        // The phone's scan is in when the Wi-Fi list opens.
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2412)));
        // The scan results and broadcast come before the phone name is finished, so the Wi-Fi list
        // already has them when it opens.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        enter(R.id.phone_name_field, "Phone");

        ListView networks = activity.findViewById(R.id.wifi_list);
        // One row per scanned network plus a final row for typing another network.
        assertEquals(2, networks.getCount());
        assertEquals("HomeNet", ((TextView) networks.getAdapter().getView(0, null, networks)).getText().toString());
        assertEquals(s(R.string.setup_input_ssid_other_button),
                ((TextView) networks.getAdapter().getView(1, null, networks)).getText().toString());
        // The last row leads to the manual SSID screen.
        networks.performItemClick(networks.getAdapter().getView(1, null, networks), 1, 1);
        click(R.id.nav_next);

        assertTrue(screen() instanceof ManualSsidFragment);
        assertEquals(s(R.string.setup_name_must_be_supplied), enter(R.id.text_field, ""));
        // Cabin is accepted and setup moves on to the password.
        assertEquals(null, enter(R.id.text_field, "Cabin"));

        assertTrue(screen() instanceof WifiPasswordFragment);
        assertEquals(s(R.string.setup_password_max_length), enter(R.id.wifi_password, TOO_LONG));
        // A 6-character password passes, and setup goes on to the reconnect guide.
        assertEquals(null, enter(R.id.wifi_password, "secret"));
        // On to the reconnect guide before saving.
        assertEquals(s(R.string.setup_ensure_blue), text(R.id.help_text));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void configuredThermostatOverviewEditsEachValue() throws Exception {
        // Setup recreated on the overview of a thermostat that already holds its names.
        Bundle saved = new Bundle();
        // SetupState is reached by name through reflection and a raw Enum.valueOf; setup stores
        // the state as its ordinal, so reordering the enum changes the saved value.
        Class states = Class.forName(SetupActivity.class.getName() + "$SetupState");
        saved.putInt("SetupActivity_ActiveSetupState", Enum.valueOf(states, "USER_CONFIGURED_OVERVIEW").ordinal());
        saved.putString("SetupActivity_roomName", "Office");
        // The SSID is saved as UTF-8 bytes, not as a string.
        saved.putByteArray("SetupActivity_wifiSsid", "HomeNet".getBytes("UTF-8"));
        // setup(saved) hands the bundle to the activity as its saved instance state, so it
        // restarts on the overview with these names.
        activity = Robolectric.buildActivity(SetupActivity.class).setup(saved).get();
        idle(400);
        assertEquals("Office", text(R.id.room_name));
        assertEquals("HomeNet", text(R.id.ssid));

        click(R.id.room_container);
        assertEquals(null, enter(R.id.room_name_field, "Bathroom"));
        assertEquals("Bathroom", text(R.id.room_name));

        click(R.id.house_container);
        // The house screen's add button opens a text field for a new house name, which then shows
        // on the overview.
        click(R.id.btn_add);
        assertEquals(null, enter(R.id.text_field, "Cabin"));
        assertEquals("Cabin", text(R.id.house));

        click(R.id.ssid_container);
        ListView networks = activity.findViewById(R.id.wifi_list);
        // The row for another network is always last, so its index is the count minus one.
        int other = networks.getCount() - 1;
        networks.performItemClick(networks.getAdapter().getView(other, null, networks), other, other);
        click(R.id.nav_next);
        assertEquals(null, enter(R.id.text_field, "Guest"));
        assertEquals(null, enter(R.id.wifi_password, "secret"));
        assertEquals("Guest", text(R.id.ssid));

        // Next from the overview leads to the reconnect guide.
        click(R.id.nav_next);
        assertEquals(s(R.string.setup_ensure_blue), text(R.id.help_text));
    }
}
