/*
 * Robolectric test that takes a thermostat in real mode from its advanced settings through a
 * factory reset to its removal from the house. It creates a house and a pairing in HomeDatabase,
 * restarts the cloud connection and learns the MDG connection id through a TransportListener. It
 * then plays the thermostat by feeding raw bytes into MdgLib.incomingDataCallback under that id.
 * The reset runs from the intro through the guide, a timeout, a retry and a recreated activity
 * until it completes. The listener and the house are removed at the end.
 */
package com.obronex.cumulus.app.individualroom.factoryreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.individualroom.AdvancedReadingsFragment;
import com.obronex.cumulus.app.individualroom.IndividualRoomActivity;
import com.obronex.cumulus.app.individualroom.reset.CompleteFragment;
import com.obronex.cumulus.app.individualroom.reset.IntroFragment;
import com.obronex.cumulus.app.individualroom.reset.TimedOutFragment;
import com.obronex.smartapp.R;

import app.client.PeerConnection;
import app.client.RoutingState;
import app.client.Transport;
import app.client.MdgProxy;
import app.client.MessageWriter;
import app.melreto.ui.SettingsHelper;
import com.obnefen.mdglib.MdgLib;
import app.db.HomeDatabase;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.HomeImpl;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.PropertyId;
import app.setup.phaseone.GuideFragment;

/** Factory reset of a real-mode thermostat (over the MDG stand-in), from the advanced screen to the room's removal. */
@RunWith(RobolectricTestRunner.class)
public class FactoryResetTest {

    /**
     * Peer id of the paired thermostat. It keys the database pairing and picks its connection out
     * of the listener's events.
     */
    private static final String PEER = "2222222222222222222222222222222222222222222222222222222222222222";

    /**
     * The real sleep gives work that runs outside the main looper time to finish, then one virtual
     * second runs the main-looper tasks that were posted meanwhile.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Stays -1 until the listener sees PEER reach routing_connected, and a later connect for PEER
     * overwrites it.
     */
    private int connection = -1;

    /** Notes the MDG connection the app opens to the thermostat. */
    private final Transport.TransportListener connections = new Transport.TransportListener() {
        @Override
        public void onPeerStateChanged(PeerConnection pc, RoutingState state) {
            if (PEER.equals(pc.getPeerId()) && state == RoutingState.routing_connected) {
                connection = pc.hashCode(); // MdgPeerConnection: its MDG connection id
            }
        }
    };

    /** Bytes from the thermostat, handed to the MDG library's incoming-data entry as its native part does. */
    private void thermostatSends(byte... data) {
        // After the library has taken the bytes, one virtual second lets the app's handling reach
        // the screens.
        MdgLib.getInstance(null).incomingDataCallback(connection, data);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The thermostat's confirm-response register (1 in progress, 2 confirmed, -2 timed out). */
    private void thermostatAnswers(int state) {
        // The message is the device type code, then the property id as two bytes with the low byte
        // first, then a byte 1, then the state. For example, an id of 0x0123 would go as 0x23,
        // 0x01.
        thermostatSends((byte) DominionDeviceType.DOMINION_SYSTEM.code, (byte) PropertyId.SYSTEM_LOCAL_CONFIRM_RESPONSE.id,
                (byte) (PropertyId.SYSTEM_LOCAL_CONFIRM_RESPONSE.id >> 8), (byte) 1, (byte) state);
    }

    @Test
    public void resetIsOfferedInRealModeAndRemovesTheRoomOnceConfirmed() throws Exception {
        MdgProxy.activateRealMode();
        HomeDatabase db = HomeDatabase.getInstance();
        int house = db.addHouse("Real house", true);
        int roomId = db.addPairing(PEER);
        db.setPeerHouse(PEER, house);
        HouseManager.getInstance().selectHouse(house);
        // The listener is registered before the connection restarts so the connected event for
        // PEER is not missed.
        MdgProxy.addListener(connections);
        CumulusApplication.getInstance().getAppState().stopCloudConnection();
        CumulusApplication.getInstance().getAppState().startCloudConnection();
        settle();
        settle();
        MessageWriter firstMessage = new MessageWriter(); // protocol version 0, then its week schedule
        firstMessage.writeBytes(DominionDeviceType.DOMINION_SCHEDULER.code, PropertyId.SCHEDULER_WEEK.id, SettingsHelper.createWeekSchedule());
        // This first message gives the app the thermostat's data over the recorded connection, but
        // no installation settings.
        thermostatSends(firstMessage.toByteArray());

        Intent open = new Intent(RuntimeEnvironment.getApplication(), IndividualRoomActivity.class).putExtra("id", roomId);
        IndividualRoomActivity room = Robolectric.buildActivity(IndividualRoomActivity.class, open).setup().visible().get();
        room.findViewById(R.id.moreInformation).performClick(); // no installation settings reported
        settle();
        ListView readings = room.findViewById(R.id.list);
        for (int i = 0; i < readings.getAdapter().getCount(); i++) {
            String title = ((AdvancedReadingsFragment.ReadingItem) readings.getAdapter().getItem(i)).getTitle();
            assertFalse(title.equals(room.getString(R.string.setup_input_regulation_header)));
        }
        // A fresh room activity is built from the same intent rather than going back from the
        // readings.
        room = Robolectric.buildActivity(IndividualRoomActivity.class, open).setup().visible().get();
        room.findViewById(R.id.goto_advanced).performClick();
        settle();
        assertEquals(View.VISIBLE, room.findViewById(R.id.factory_reset).getVisibility());
        room.findViewById(R.id.factory_reset).performClick();
        // The reset button only starts an activity, so the test builds FactoryResetActivity itself
        // from the captured intent.
        Intent reset = shadowOf(room).getNextStartedActivity();
        assertEquals(PEER, reset.getStringExtra("roomPeerId"));

        ActivityController<FactoryResetActivity> screen = Robolectric.buildActivity(FactoryResetActivity.class, reset).setup().visible();
        FactoryResetActivity activity = screen.get();
        assertTrue(current(activity) instanceof IntroFragment);
        activity.findViewById(R.id.step_action).performClick();
        settle();
        assertTrue(current(activity) instanceof GuideFragment);
        // In progress followed by timed out must bring up the timed-out step.
        thermostatAnswers(1);
        thermostatAnswers(-2);
        assertTrue(current(activity) instanceof TimedOutFragment);
        activity.findViewById(R.id.step_action).performClick();  // retry
        settle();
        activity = screen.recreate().get();                      // the phone is turned while waiting
        thermostatAnswers(1);
        // The confirmation arrives at the recreated activity, which must still reach the complete
        // step.
        thermostatAnswers(2);
        assertTrue(current(activity) instanceof CompleteFragment);
        // A confirmed reset removes the room from the selected house model and the pairing from
        // the database.
        assertNull(((HomeImpl) HouseManager.getInstance().getSelectedHouse()).getRoomByPeerId(PEER));
        assertTrue(db.getPairings(house).isEmpty());

        activity.findViewById(R.id.step_action).performClick();  // done
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity(); // first use, once no thermostat is left at all
        // First use must be started exactly when the database has no pairings left, so the check
        // holds whether or not other pairings remain.
        assertEquals(!db.hasPairings(), next != null && FirstUseActivity.class.getName().equals(next.getComponent().getClassName()));
        MdgProxy.removeListener(connections);
        db.deleteHouse(house);
    }

    private static android.app.Fragment current(FactoryResetActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }
}
