/*
 * Feeds hand-built register packets to a DeviceSession and checks the room they update. It also
 * round-trips a week schedule through decodeWeek and the encoder, and checks how
 * SetpointMode.fromControlSource maps each source. entry writes one register record; unlike the
 * configuration message records, these have no leading marker byte.
 */
package app.dominion.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.client.ConnectManager;
import app.client.MdgProxy;
import app.db.HomeDatabase;
import app.melreto.ui.SettingsHelper;
import app.wifi.ScheduleEncoder;

@RunWith(RobolectricTestRunner.class)
public class DominionMappingTest {

    /**
     * Writes the device type, the property id low byte then high byte, a one-byte length, then the
     * data. ByteArrayOutputStream.write keeps only the low 8 bits, so data longer than 255 bytes
     * gets a wrong length.
     */
    private static void entry(ByteArrayOutputStream out, DominionDeviceType type, PropertyId id, int... data) {
        out.write(type.code);
        out.write(id.code & 0xff);
        out.write(id.code >> 8);
        out.write(data.length);
        for (int b : data) out.write(b);
    }

    @Test
    public void registerPacketUpdatesTheRoomAndAShortScheduleIsSkipped() {
        MdgProxy.activateRealMode();
        HomeDatabase db = HomeDatabase.getInstance();
        int houseId = db.addHouse("Mapping house", true);
        String peer = "2222222222222222222222222222222222222222222222222222222222222222";
        db.addPairing(peer);
        db.setPeerHouse(peer, houseId);
        HouseManager.getInstance().selectHouse(houseId);
        House house = HouseManager.getInstance().getSelectedHouse();
        house.applyRequest(ConnectManager.getInstance());
        Thermostat room = house.getThermostatsSorted().get(0);

        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The week register here carries only two slot bytes after its first byte, well short of a
        // full week, and the assertion below expects the schedule to stay null.
        entry(packet, DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_WEEK, 3, 0x86, 0x88);
        // Little-endian 0x0866 = 2150 hundredths, asserted below as 21.5 degrees.
        entry(packet, DominionDeviceType.DOMINION_HEATING, PropertyId.HEATING_TEMPERATURE_ROOM, 0x66, 0x08);
        entry(packet, DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_CONTROL_INFO, 3);
        // 0xFFBF read as a signed little-endian 16-bit value is -65, as asserted below.
        entry(packet, DominionDeviceType.WIFI, PropertyId.WIFI_CONNECTED_STRENGTH, 0xBF, 0xFF);
        // Text data: a length byte of 7, then the seven characters.
        entry(packet, DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_ROOM_NAME, 7, 'B', 'e', 'd', 'r', 'o', 'o', 'm');
        // The room name in the packet must reach the database too, which the last assertion checks
        // through getPairings.
        new DeviceSession(peer, new DominionMapping(room)).receive(packet.toByteArray(), false);

        assertEquals(21.5, room.getCurrentTemperature(), 0.001);
        assertEquals(ControlSource.Away, room.getControlSource());
        assertEquals(-65, room.getWifiSignalStrength());
        assertNull(room.getSchedule());
        assertEquals("Bedroom", db.getPairings(houseId).get(0).getName());

        house.removeDevice(room);
        assertFalse("a removed room is not in the house", house.hasDevice(room));
    }

    @Test
    public void scheduleEncodingIsTheInverseOfDecoding() {
        byte[] week = SettingsHelper.createWeekSchedule();
        byte[] register = new byte[29];
        // Length prefix 28, then the 28 schedule bytes, the same layout the configuration
        // message's week record has.
        register[0] = 28;
        System.arraycopy(week, 0, register, 1, 28);

        List<List<ModeSchedule>> decoded = DominionMapping.decodeWeek(register, 2);

        // Minutes since midnight: 16*60 = 960 and 22*60+30 = 1350, the first day's second slot.
        assertEquals(new ModeSchedule(ControlSource.AtHome, 16 * 60, 22 * 60 + 30), decoded.get(0).get(1));
        // Encoding the decoded week must give back the original 28 bytes exactly.
        assertTrue(Arrays.equals(week, new ScheduleEncoder().encode(decoded, 2, 0)));
    }

    @Test
    public void setpointModeFollowsTheControlSource() {
        assertEquals(SetpointMode.AT_HOME, SetpointMode.fromControlSource(ControlSource.AtHome));
        assertEquals(SetpointMode.TEMPORARY_AT_HOME, SetpointMode.fromControlSource(ControlSource.AtHomeOverride));
        assertEquals(SetpointMode.AWAY, SetpointMode.fromControlSource(ControlSource.Away));
        assertEquals(SetpointMode.VACATION, SetpointMode.fromControlSource(ControlSource.Vacation));
        // Off has no setpoint mode, so the mapping gives null.
        assertNull(SetpointMode.fromControlSource(ControlSource.Off));
    }
}
