/*
 * Builds configuration messages from chosen setup values, splits them into records keyed by device
 * and property code, and checks single records byte by byte. One test uses a timer-on bedroom on
 * room control, the other a timer-off bathroom on floor control.
 */
package app.melreto.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obronex.cumulus.app.firstuse.InstallationCode.ControlMode;
import com.obronex.cumulus.app.firstuse.InstallationCode.FlooringType;
import com.obronex.cumulus.app.firstuse.InstallationCode.RoomType;
import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.cumulus.app.firstuse.InstallationCode.SensorType;
import com.obronex.cumulus.app.firstuse.InstallationCode.Timer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.PropertyId;

/** The configuration message written to a new thermostat, record by record. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {

    /** Records: marker, device, property (2 bytes, little-endian), length, data. */
    private static Map<String, byte[]> records(byte[] message) {
        // Expects a well-formed message; a truncated header throws ArrayIndexOutOfBoundsException
        // and fails the test.
        Map<String, byte[]> records = new HashMap<>();
        for (int i = 0; i < message.length; ) {
            // The marker byte at i is skipped, and the key is built from the decimal codes, e.g.
            // device 5 and property 258 give "5/258".
            int device = message[i + 1] & 0xff;
            // Little-endian: bytes 0x02 then 0x01 give 0x0102 = 258.
            int property = (message[i + 2] & 0xff) | (message[i + 3] & 0xff) << 8;
            int length = message[i + 4] & 0xff;
            byte[] data = new byte[length];
            // A length that runs past the end of the message makes arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(message, i + 5, data, 0, length);
            // A repeated device/property pair keeps only its last record.
            records.put(device + "/" + property, data);
            // Skips the five header bytes and the data, landing on the next marker.
            i += 5 + length;
        }
        return records;
    }

    private static byte[] record(Map<String, byte[]> records, DominionDeviceType device, PropertyId property) {
        return records.get(device.code + "/" + property.code);
    }

    @Test
    public void theMessageCarriesTheChoicesSetpointsScheduleAndTimer() {
        SelectedSetupValues values = new SelectedSetupValues(Timer.ON, FlooringType.HARDWOOD, RoomType.BEDROOM,
                SensorType.FENIX_10K, ControlMode.ROOM, 2000);
        // 2000 W divided by 25 gives the 80 expected in the wizard-info record, so the value fits
        // in one byte.
        Map<String, byte[]> records = records(SettingsHelper.createConfig(values, true).toByteArray());

        // Length prefix, then sensor, control mode, flooring, room, watts / 25, completed.
        assertArrayEquals(new byte[]{6, 4, 0, 1, 3, 80, 1},
                record(records, DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_WIZARD_INFO));
        assertEquals(6, record(records, DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_TIME).length);
        // Bedroom comfort 19.00 degrees, economy 17.00, both little-endian hundredths.
        assertArrayEquals(new byte[]{(byte) 0x6c, 0x07},
                record(records, DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_SETPOINT_COMFORT));
        // Little-endian hundredths: 0x076c = 1900 for comfort and 0x06a4 = 1700 for economy.
        assertArrayEquals(new byte[]{(byte) 0xa4, 0x06},
                record(records, DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_SETPOINT_ECONOMY));
        // Byte 0 of the week record is the length prefix 28, so the first day's four slots are
        // bytes 1 to 4.
        byte[] week = record(records, DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_WEEK);
        // Monday 06:00, 08:00, 16:00, 22:30; Saturday 07:00, 22:45 and two empty slots.
        assertArrayEquals(new byte[]{28, (byte) 0x86, (byte) 0x88, (byte) 0x90, (byte) 0xd6},
                java.util.Arrays.copyOfRange(week, 0, 5));
        // Day d, counting from 0, starts at byte 1 + 4d, so Saturday (d = 5) is bytes 21 to 24.
        assertArrayEquals(new byte[]{(byte) 0x87, (byte) 0xf6, 0, 0}, java.util.Arrays.copyOfRange(week, 21, 25));
        // With the timer on, a control-mode record holding 0 is expected.
        assertArrayEquals(new byte[]{0},
                record(records, DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_CONTROL_MODE));
    }

    @Test
    public void withTheTimerOffTheScheduleIsNotSwitchedOn() {
        SelectedSetupValues values = new SelectedSetupValues(Timer.OFF, FlooringType.TILES, RoomType.BATHROOM,
                SensorType.DEVI_15K, ControlMode.FLOOR, 100);
        Map<String, byte[]> records = records(SettingsHelper.createConfig(values, true).toByteArray());
        // With the timer off, no control-mode record is written at all. The comfort bytes 0x8c,
        // 0x0a below read as 0x0a8c = 2700 hundredths.
        assertFalse(records.containsKey(DominionDeviceType.DOMINION_SCHEDULER.code + "/" + PropertyId.SCHEDULER_CONTROL_MODE.code));
        // Floor control on tiles: comfort 27.00 degrees.
        assertArrayEquals(new byte[]{(byte) 0x8c, 0x0a},
                record(records, DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_SETPOINT_COMFORT));
    }
}
