/*
 * Starts the demo from the welcome screen and opens the paired phones screen. It checks that each
 * room row is followed by its three demo phones. It then swipes one phone away and undoes it,
 * swipes it again and leaves, and reads the revoke request that reached that room's thermostat. A
 * second test fixes what Pairing equality means.
 */
package com.obronex.cumulus.app.settings;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.smartapp.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.client.ConnectManager;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.PropertyId;
import app.dominion.mapping.Thermostat;

@RunWith(RobolectricTestRunner.class)
public class SettingsShowPairingsActivityTest {

    @Test
    public void demoPhonesAreListedPerRoomAndARevokedOneComesBackOnUndo() {
        FirstUseActivity welcome = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        welcome.findViewById(R.id.demo).performClick();
        // Three seconds of looper time let the demo house connect and be selected before the
        // screen reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ActivityController<SettingsShowPairingsActivity> screen =
                Robolectric.buildActivity(SettingsShowPairingsActivity.class).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.list);
        List<String> rows = Swipe.rows(list);
        List<Thermostat> rooms = HouseManager.getInstance().getSelectedHouse().getThermostatsSorted();
        // There are four rows per room, the room's name followed by its three phones; the phones
        // are compared as sets because their order is not fixed.
        assertEquals(rows.toString(), rooms.size() * 4, rows.size());
        for (int i = 0; i < rooms.size(); i++) {
            assertEquals(rooms.get(i).getName(), rows.get(4 * i));
            assertEquals(new HashSet<>(asList("Jordan", "Casey", "Morgan")), new HashSet<>(rows.subList(4 * i + 1, 4 * i + 4)));
        }

        // The second room's first phone goes, not the same phone of the first room.
        assertTrue(list.getChildCount() > 5);
        // The first room is at 0 with phones at 1 to 3, and the second room is at 4, so position 5
        // is its first phone.
        Swipe.row(list, 5);
        List<String> expected = new ArrayList<>(rows);
        expected.remove(5);
        assertEquals(expected, Swipe.rows(list));
        assertEquals("Undo", Swipe.undoButton().getText().toString());
        Swipe.undoButton().performClick();
        assertEquals(rows, Swipe.rows(list));

        // Leaving the screen revokes the swiped phone by its own id.
        byte[] id = ((Pairing) list.getAdapter().getItem(5)).getId();
        Swipe.row(list, 5);
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The request is read from the second room's peer, the room whose phone was at position 5.
        byte[] sent = ConnectManager.getInstance().getPeerInfo(rooms.get(1).getPeerId()).getData()
                .getValue(DominionDeviceType.MDG.code, PropertyId.MDG_REVOKE_SPECIFIC_PAIRING.code);
        assertArrayEquals(id, Arrays.copyOfRange(sent, 1, sent.length)); // after the length byte
    }

    @Test
    public void aPairingIsTheSamePhoneOnTheSameThermostat() {
        Pairing jordan = new Pairing("Jordan", new byte[]{1, 1}, "peer-a", false);
        Pairing again = new Pairing("Jordan", new byte[]{1, 1}, "peer-a", false);
        // The two ids are separate arrays, so equality and hashCode must compare their bytes.
        assertEquals(jordan, again);
        assertEquals(jordan.hashCode(), again.hashCode());
        assertNotEquals(jordan, new Pairing("Jordan", new byte[]{1, 1}, "peer-b", false));
        assertNotEquals(jordan, new Pairing("Casey", new byte[]{1, 2}, "peer-a", false));
        // An entry with a null id differs from one with an id, and two entries with null ids
        // compare equal.
        assertTrue(!jordan.equals(new Pairing("Kitchen", null, "peer-a", true)));
        assertEquals(new Pairing("Kitchen", null, "peer-a", true), new Pairing("Kitchen", null, "peer-a", true));
    }
}
