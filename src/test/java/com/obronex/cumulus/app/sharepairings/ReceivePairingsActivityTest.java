/*
 * Drives the receive-house wizard. openCodeStep goes from the welcome screen through the
 * phone-name step to the one-time code step. The tests check a refused code, a rotation, an empty
 * code and late connection events after the wizard closes. The last test feeds sent house data
 * straight into onSharedData and checks that the house is stored and selected. next idles the
 * looper around each step so the wizard's work finishes before the next assertion.
 */
package com.obronex.cumulus.app.sharepairings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.settings.RealHome;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.smartapp.R;
import com.obnefen.mdglib.MdgLib;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.client.MdgClient;
import app.db.HomeDatabase;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Thermostat;

@RunWith(RobolectricTestRunner.class)
public class ReceivePairingsActivityTest {

    private static void next(ReceivePairingsActivity wizard) {
        // One second on each side of the click lets both the current step and the next one finish
        // their work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        wizard.findViewById(R.id.nav_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Welcome › Receive house, on the code step after a refused empty name and a typed one. */
    private static ActivityController<ReceivePairingsActivity> openCodeStep() throws Exception {
        RealHome.reset();
        // After the reset the cloud connection is restarted so it runs on the fresh state; settle
        // waits until it is ready.
        CumulusApplication.getInstance().getAppState().stopCloudConnection();
        CumulusApplication.getInstance().getAppState().startCloudConnection();
        SendPairingsActivityTest.settle();

        FirstUseActivity welcome = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        welcome.findViewById(R.id.receive_house).performClick();
        // The wizard is built from the Intent that the welcome screen started, so it gets that
        // screen's extras.
        ActivityController<ReceivePairingsActivity> controller = Robolectric.buildActivity(ReceivePairingsActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup();
        ReceivePairingsActivity wizard = controller.get();

        ((EditText) wizard.findViewById(R.id.phone_name_field)).setText("");
        // An empty name keeps the wizard on the name step and shows a toast; the typed name is
        // then saved under SetupClientPhoneName.
        next(wizard);
        assertEquals(wizard.getString(R.string.setup_name_must_be_supplied), ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(R.id.phone_name_field)).setText("Anna's phone");
        next(wizard);
        assertEquals("Anna's phone", CumulusApplication.getPreferences().getString("SetupClientPhoneName", null));
        return controller;
    }

    private static void enterWrongCode(ReceivePairingsActivity wizard) throws Exception {
        ((EditText) wizard.findViewById(R.id.otp_field)).setText("000000");
        // The code 000000 is refused after the round trip that settle waits for.
        next(wizard);
        SendPairingsActivityTest.settle();
        assertEquals(wizard.getString(R.string.share_house_receive_error_wrong_otp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhoneNameThenAnOtpThatTheStandInRefuses() throws Exception {
        ReceivePairingsActivity wizard = openCodeStep().get();
        enterWrongCode(wizard);
        // A refused code also empties the field.
        assertEquals("", ((EditText) wizard.findViewById(R.id.otp_field)).getText().toString());
    }

    @Test
    public void theCodeStepSurvivesARotation() throws Exception {
        ActivityController<ReceivePairingsActivity> controller = openCodeStep();
        // recreate replaces the activity, so controller.get() returns the new instance, which must
        // still be on the code step.
        controller.recreate();
        enterWrongCode(controller.get());
    }

    @Test
    public void anEmptyCodeIsRefusedOnTheCodeStep() throws Exception {
        ReceivePairingsActivity wizard = openCodeStep().get();
        // Pressing next with no code typed shows the required-code toast and keeps the code field
        // on screen.
        next(wizard);
        assertEquals(wizard.getString(R.string.share_house_receive_otp_required), ShadowToast.getTextOfLatestToast());
        assertTrue(wizard.findViewById(R.id.otp_field).isShown());
    }

    @Test
    public void aClosedWizardTakesNoMoreConnectionEvents() throws Exception {
        ActivityController<ReceivePairingsActivity> controller = openCodeStep();
        ReceivePairingsActivity wizard = controller.get();
        enterWrongCode(wizard);
        wizard.onBackPressed();
        wizard.onBackPressed();
        // Two back presses are needed before the wizard finishes when it is on the code step.
        assertTrue(wizard.isFinishing());
        controller.pause().stop().destroy();

        // The library reports that the control connection dropped.
        MdgClient.getInstance(null).controlStateChanged(MdgLib.ControlState.mdg_control_failed);
        // The test passes only if delivering this event after destroy throws nothing.
        SendPairingsActivityTest.settle();
    }

    @Test
    public void theSentHouseIsStoredSelectedAndTheMainScreenOpens() throws Exception {
        RealHome.reset();
        // A house named Home already exists, so the received Home is stored as "Home (1)".
        RealHome.house("Home", "Kitchen");
        ReceivePairingsActivity wizard = Robolectric.buildActivity(ReceivePairingsActivity.class).setup().get();

        JSONArray rooms = new JSONArray();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            names.add("Room " + i);
            // The peer ids are hex and zero-padded to 64 digits; room 0's id ends in abc0.
            rooms.put(new JSONObject().put("roomName", "Room " + i).put("peerId", String.format("%064x", 0xabc0 + i))
                    .put("zone", "None").put("sortOrder", i));
        }
        byte[] house = new JSONObject().put("houseName", "Home").put("houseEditUsers", false).put("rooms", rooms)
                .toString().getBytes(StandardCharsets.UTF_8);
        // As the sender frames it: 8-byte header with the length, then 504 bytes; the rest follows.
        byte[] first = new byte[512];
        // The length goes little-endian into header bytes 4 and 5. The first 504 bytes of JSON
        // follow the header. Six rooms with 64-character ids make the JSON longer than 504 bytes,
        // which both copies need or they throw.
        first[4] = (byte) house.length;
        first[5] = (byte) (house.length >> 8);
        System.arraycopy(house, 0, first, 8, 504);
        wizard.onSharedData(first);
        wizard.onSharedData(Arrays.copyOfRange(house, 504, house.length));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        House selected = HouseManager.getInstance().getSelectedHouse();
        assertEquals("Home (1)", selected.getNameText());
        // houseEditUsers was sent as false, and the stored house keeps that.
        assertFalse(selected.canEditUsers());
        List<String> stored = new ArrayList<>();
        for (Thermostat room : HomeDatabase.getRepository().getPairings(selected.getId())) stored.add(room.getName());
        // The rooms are stored in the order they were sent.
        assertEquals(names, stored);
        assertEquals(wizard.getString(R.string.share_house_receive_setup_complete),
                ((TextView) wizard.findViewById(R.id.text)).getText().toString());

        // Next on the completion step opens the main screen.
        next(wizard);
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }
}
