/*
 * Round-trips setup values through InstallationCode's static encode and decode, and checks which
 * codes tryDecode and isValidCode refuse. decode is used where a code must parse, and tryDecode
 * where null is the expected answer for a bad code. Decoded values are compared through toString,
 * so every field that toString shows must survive the trip.
 */
package com.obronex.cumulus.app.firstuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obronex.cumulus.app.firstuse.InstallationCode.ControlMode;
import com.obronex.cumulus.app.firstuse.InstallationCode.FlooringType;
import com.obronex.cumulus.app.firstuse.InstallationCode.RoomType;
import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.cumulus.app.firstuse.InstallationCode.SensorType;
import com.obronex.cumulus.app.firstuse.InstallationCode.Timer;

import org.junit.Test;

/** The installation code's format: fields, checksum, length and the restricted bit. */
public class InstallationCodeTest {
    /**
     * Shared values for the tests that don't probe edge cases; the last argument is what comes
     * back as outputWatts.
     */
    private static final SelectedSetupValues VALUES = new SelectedSetupValues(Timer.OFF, FlooringType.LAMINATE,
            RoomType.BEDROOM, SensorType.OJ_12K, ControlMode.FLOOR, 1500);

    @Test
    public void aCodeDecodesToTheValuesItWasMadeFrom() {
        // Encoded with false as the second argument, so the decoded extended field must come back
        // false.
        String code = InstallationCode.encode(VALUES, false);
        assertEquals(8, code.length());
        // Decoding the upper-cased code must give the same values, so upper case is accepted.
        SelectedSetupValues decoded = InstallationCode.decode(code.toUpperCase());
        assertEquals(VALUES.toString(), decoded.toString());
        assertFalse(decoded.extended);
    }

    @Test
    public void aMistypedDigitOrWrongLengthIsRefused() {
        String code = InstallationCode.encode(VALUES, false);
        char last = code.charAt(7);
        // Replaces the last character with a different one, '1' when it was '0' and '0' otherwise,
        // so the code always changes in exactly one place.
        String mistyped = code.substring(0, 7) + (last == '0' ? '1' : '0');
        assertNull(InstallationCode.tryDecode(mistyped));
        // Seven characters, one short, are refused as well.
        assertNull(InstallationCode.tryDecode(code.substring(0, 7)));
    }

    @Test
    public void outputBeyondTheRangeIsRefusedAndTheEndsMeanUnknownAndExternal() {
        assertEquals(0, InstallationCode.decode(InstallationCode.encode(
                new SelectedSetupValues(Timer.ON, FlooringType.TILES, RoomType.BATHROOM, SensorType.AUBE_10K, ControlMode.ROOM, 0), false)).outputWatts);
        assertEquals(6375, InstallationCode.decode(InstallationCode.encode(
                new SelectedSetupValues(Timer.ON, FlooringType.TILES, RoomType.BATHROOM, SensorType.AUBE_10K, ControlMode.ROOM, 6375), false)).outputWatts);
        // An output of 3700 is expected to give a code that tryDecode refuses, while 0 and 6375
        // come back unchanged.
        assertNull(InstallationCode.tryDecode(InstallationCode.encode(
                new SelectedSetupValues(Timer.ON, FlooringType.TILES, RoomType.BATHROOM, SensorType.AUBE_10K, ControlMode.ROOM, 3700), false)));
    }

    @Test
    public void onlyBreakoutCodesAreRestricted() {
        // Only the second argument of encode differs: true gives a code isValidCode accepts, false
        // a code it refuses.
        assertTrue(InstallationCode.isValidCode(InstallationCode.encode(VALUES, true)));
        assertFalse(InstallationCode.isValidCode(InstallationCode.encode(VALUES, false)));
    }
}
