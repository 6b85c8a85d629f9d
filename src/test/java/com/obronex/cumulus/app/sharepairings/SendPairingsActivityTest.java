/*
 * Robolectric tests of the share-house wizard, opened the way a user would: openShareHouse clicks
 * the fourth row of the settings list and builds SendPairingsActivity from the intent that click
 * started. One test selects a house, restarts the cloud connection and waits for it to settle. It
 * then makes the privileges choice, advances the wizard and expects a six-digit OTP. The other
 * test stops the connection and selects a house that also holds Kitchen. It expects the
 * unconnected-thermostat error when the wizard opens and again after phone info arrives.
 */
package com.obronex.cumulus.app.sharepairings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.settings.RealHome;
import com.obronex.cumulus.app.settings.SettingsActivity;
import com.obronex.cumulus.app.sharepairings.send.SendPairingsActivity;
import com.obronex.smartapp.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.client.ConnectManager;

@RunWith(RobolectricTestRunner.class)
public class SendPairingsActivityTest {

    /**
     * Lets work running on other threads finish: 300 ms of real sleep, then the paused main
     * looper's clock moves ahead one second and every main-thread task due in that time runs.
     */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static SendPairingsActivity openShareHouse() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ListView list = (ListView) settings.findViewById(R.id.list);
        // populateItems makes the ListView build its rows from its adapter; without it
        // performItemClick has no row at position 3 to click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(3);
        // getNextStartedActivity takes the intent the click recorded, so the wizard gets exactly
        // what the settings screen sent; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(SendPairingsActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void thePrivilegesChoiceLeadsToTheOtpThatPairingModeGave() throws Exception {
        // The stand-in library sends no thermostat data, so no thermostat counts as connected:
        // the house shared here has none yet.
        RealHome.reset();
        RealHome.select(RealHome.house("Home"));
        // Stopping and then starting the connection makes it start again after the reset and
        // selection above.
        CumulusApplication.getInstance().getAppState().stopCloudConnection();
        CumulusApplication.getInstance().getAppState().startCloudConnection();
        // Settled twice, about 600 ms of real time and two seconds of looper time, before the
        // connection state is checked.
        settle();
        settle();
        // Checks the condition the test name relies on: no disconnected peer before the wizard
        // opens.
        assertFalse(ConnectManager.getInstance().hasDisconnectedPeer());

        SendPairingsActivity wizard = openShareHouse();
        // Chooses edit-users privileges and moves on; the OTP text is read only after settle lets
        // that step's work finish.
        wizard.findViewById(R.id.edit_users).performClick();
        wizard.findViewById(R.id.nav_next).performClick();
        settle();
        String otp = ((TextView) wizard.findViewById(R.id.otp_text)).getText().toString();
        // Exactly six digits, e.g. 042917; the text is also the failure message, so a wrong value
        // shows in the report.
        assertTrue(otp, otp.matches("\\d{6}"));
    }

    @Test
    public void anUnconnectedThermostatShowsTheErrorInstead() throws Exception {
        RealHome.reset();
        // Stopped and not started again before the house with Kitchen is selected and the wizard
        // opens.
        CumulusApplication.getInstance().getAppState().stopCloudConnection();
        RealHome.select(RealHome.house("Home", "Kitchen"));

        SendPairingsActivity wizard = openShareHouse();
        // Read straight after setup, without settling: the error is expected on the first page the
        // wizard shows.
        assertEquals(wizard.getString(R.string.share_house_send_error_unconnected_thermostats),
                ((TextView) wizard.findViewById(R.id.text)).getText().toString());

        // A receiver's phone info gets the same error, not the house.
        wizard.onSharedData("{\"phoneName\":\"Anna\",\"phonePublicKey\":\"00\"}".getBytes(StandardCharsets.UTF_8));
        // idle() runs the main-thread tasks already queued without moving the clock, so whatever
        // onSharedData posted has run before the text is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wizard.getString(R.string.share_house_send_error_unconnected_thermostats),
                ((TextView) wizard.findViewById(R.id.text)).getText().toString());
    }
}
