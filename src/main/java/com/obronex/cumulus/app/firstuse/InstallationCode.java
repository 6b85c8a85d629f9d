/*
 * Converts installer setup choices to and from a checksummed hex installation code, and maps each
 * setup enum to a string resource ID and back. encode packs the values into the low 32 bits of a
 * long via insertBits and returns 8 hex digits. decode goes through parseCode, which pads an
 * 8-digit code to 64 bits and checks checksum and preamble, then reads fields with extractBits at
 * the same offsets counted from the most significant bit. A 16-digit code also carries five
 * temperature fields from bit 28 on. SelectedSetupValues holds a result and round-trips through an
 * int array. The resource arrays and every values() lookup depend on enum declaration order.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Context;

import com.obronex.smartapp.R;

import java.nio.ByteBuffer;

import app.wifi.AppUtils;

/**
 * Encodes and decodes installation codes and maps setup values to string resources.
 */
public class InstallationCode {
    /**
     * Each resource array is indexed by the matching enum's ordinal, so its order must follow the
     * enum declaration, and the matching FromId switch must be kept in step when an entry is
     * added.
     */
    private static final int[] flooringTypeIds = {
            R.string.setup_installation_flooring_type_tiles,
            R.string.setup_installation_flooring_type_hardwood,
            R.string.setup_installation_flooring_type_laminate,
            R.string.setup_installation_flooring_type_carpet
    };

    private static final int[] roomTypeIds = {
            R.string.setup_installation_room_type_bathroom,
            R.string.setup_installation_room_type_kitchen,
            R.string.setup_installation_room_type_living_room,
            R.string.setup_installation_room_type_bedroom
    };

    /**
     * Nine entries for the nine SensorType constants; the 4-bit sensor field can hold 0 to 15, and
     * indexing values() with 9 to 15 throws.
     */
    private static final int[] sensorTypeIds = {
            R.string.setup_installation_floor_sensor_aube_10k,
            R.string.setup_installation_floor_sensor_devi_15k,
            R.string.setup_installation_floor_sensor_eberle_33k,
            R.string.setup_installation_floor_sensor_ensto_47k,
            R.string.setup_installation_floor_sensor_fenix_10k,
            R.string.setup_installation_floor_sensor_oj_12k,
            R.string.setup_installation_floor_sensor_raychem_10k,
            R.string.setup_installation_floor_sensor_teplolux_6k8,
            R.string.setup_installation_floor_sensor_warmup_12k
    };

    private static final int[] controlModeIds = {
            R.string.setup_installation_control_mode_room,
            R.string.setup_installation_control_mode_floor,
            R.string.setup_installation_control_mode_floor_room
    };

    private static final int[] timerIds = {
            R.string.setup_installation_timer_off,
            R.string.setup_installation_timer_on
    };

    /**
     * Uses the ordinal as the array index; a null mode throws NullPointerException.
     */
    public static int controlModeId(ControlMode mode) {
        return controlModeIds[mode.ordinal()];
    }

    /**
     * Inverse of controlModeId; any ID not in controlModeIds, including another setup string's ID,
     * throws IllegalArgumentException.
     */
    public static ControlMode controlModeFromId(int id) {
        switch (id) {
            case R.string.setup_installation_control_mode_room:
                return ControlMode.ROOM;
            case R.string.setup_installation_control_mode_floor:
                return ControlMode.FLOOR;
            case R.string.setup_installation_control_mode_floor_room:
                return ControlMode.ROOM_AND_FLOOR;
            default:
                throw new IllegalArgumentException("No such control mode: " + id);
        }
    }

    public static int flooringTypeId(FlooringType type) {
        return flooringTypeIds[type.ordinal()];
    }

    public static FlooringType flooringTypeFromId(int id) {
        switch (id) {
            case R.string.setup_installation_flooring_type_tiles:
                return FlooringType.TILES;
            case R.string.setup_installation_flooring_type_hardwood:
                return FlooringType.HARDWOOD;
            case R.string.setup_installation_flooring_type_laminate:
                return FlooringType.LAMINATE;
            case R.string.setup_installation_flooring_type_carpet:
                return FlooringType.CARPET;
            default:
                throw new IllegalArgumentException("No such floor type: " + id);
        }
    }

    public static int roomTypeId(RoomType type) {
        return roomTypeIds[type.ordinal()];
    }

    public static RoomType roomTypeFromId(int id) {
        switch (id) {
            case R.string.setup_installation_room_type_bathroom:
                return RoomType.BATHROOM;
            case R.string.setup_installation_room_type_kitchen:
                return RoomType.KITCHEN;
            case R.string.setup_installation_room_type_living_room:
                return RoomType.LIVINGROOM;
            case R.string.setup_installation_room_type_bedroom:
                return RoomType.BEDROOM;
            default:
                throw new IllegalArgumentException("No such room type: " + id);
        }
    }

    public static int sensorTypeId(SensorType type) {
        return sensorTypeIds[type.ordinal()];
    }

    public static SensorType sensorTypeFromId(int id) {
        switch (id) {
            case R.string.setup_installation_floor_sensor_aube_10k:
                return SensorType.AUBE_10K;
            case R.string.setup_installation_floor_sensor_devi_15k:
                return SensorType.DEVI_15K;
            case R.string.setup_installation_floor_sensor_eberle_33k:
                return SensorType.EBERLE_33K;
            case R.string.setup_installation_floor_sensor_ensto_47k:
                return SensorType.ENSTO_47K;
            case R.string.setup_installation_floor_sensor_fenix_10k:
                return SensorType.FENIX_10K;
            case R.string.setup_installation_floor_sensor_oj_12k:
                return SensorType.OJ_12K;
            case R.string.setup_installation_floor_sensor_raychem_10k:
                return SensorType.RAYCHEM_10K;
            case R.string.setup_installation_floor_sensor_teplolux_6k8:
                return SensorType.TEPLOLUX_6K8;
            case R.string.setup_installation_floor_sensor_warmup_12k:
                return SensorType.WARMUP_12K;
            default:
                throw new IllegalArgumentException("No such sensor type: " + id);
        }
    }

    public static int timerId(Timer timer) {
        return timerIds[timer.ordinal()];
    }

    public static Timer timerFromId(int id) {
        switch (id) {
            case R.string.setup_installation_timer_off:
                return Timer.OFF;
            case R.string.setup_installation_timer_on:
                return Timer.ON;
            default:
                throw new IllegalArgumentException("No such timer: " + id);
        }
    }

    /**
     * Returns null instead of throwing for any failure in decode, including a null string (its
     * length() call throws), a bad checksum or an ordinal beyond an enum's range.
     */
    public static SelectedSetupValues tryDecode(String installationCodeHex) {
        try {
            return decode(installationCodeHex);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads five bytes starting at i: sensor, control mode, flooring and room ordinals, then
     * output. The output byte is read unsigned and multiplied by 25, so 0x3C (60) gives 1500 W,
     * unlike the offset-by-100 scheme in decode. A negative or too-large ordinal byte, or fewer
     * than i + 5 bytes, throws ArrayIndexOutOfBoundsException.
     */
    static public SelectedSetupValues fromBytes(byte[] setupBytes, int i) {
        SensorType sensorType = SensorType.values()[setupBytes[i + 0]];
        ControlMode controlMode = ControlMode.values()[setupBytes[i + 1]];
        FlooringType flooringType = FlooringType.values()[setupBytes[i + 2]];
        RoomType roomType = RoomType.values()[setupBytes[i + 3]];
        int outputWatts = setupBytes[i + 4]&0xff;
        outputWatts *= 25;
        // The timer is not read from the bytes; it is ON for every result of this method.
        Timer timer = Timer.ON;

        return new SelectedSetupValues(timer, flooringType, roomType, sensorType, controlMode, outputWatts);
    }

    /**
     * Any out-of-range field throws, either IllegalArgumentException or
     * ArrayIndexOutOfBoundsException from values(), which tryDecode turns into null.
     */
    public static SelectedSetupValues decode(String installationCodeHex) {
        // Only the 16-character code carries the temperature fields.
        boolean shortCode = installationCodeHex.length() == 8;
        long installationCode = parseCode(installationCodeHex);
        // Bits 4-5 are a format version; only version 0 is accepted.
        int installationCodeType = extractBits(installationCode, 4, 2);
        if (installationCodeType != 0) {
            throw new IllegalArgumentException("installationCodeType=" + installationCodeType + " unsupported");
        }
        int timerOrdinal = extractBits(installationCode, 6, 1);
        Timer timer = Timer.values()[timerOrdinal];
        // Read here but used only to choose the temperature limits of a 16-digit code.
        int tempSection = extractBits(installationCode, 7, 1);
        int roomTypeOrdinal = extractBits(installationCode, 8,   2);
        RoomType roomType = RoomType.values()[roomTypeOrdinal];
        int flooringTypeOrdinal = extractBits(installationCode, 10, 2);
        FlooringType flooringType = FlooringType.values()[flooringTypeOrdinal];
        int sensorTypeOrdinal = extractBits(installationCode, 12, 4);
        SensorType sensorType = SensorType.values()[sensorTypeOrdinal];
        // Output byte at bits 16-23: 255 and 254 are marker values, the rest count 25 W steps
        // above 100 W.
        int outputCode = extractBits(installationCode, 16, 8);
        int outputWatts;
        if (outputCode == 255)
            outputWatts = 0;
        else if (outputCode == 254)
            outputWatts = 6375;
        else {
            // Example: outputCode 56 gives 100 + 56 * 25 = 1500 W. The largest accepted code is
            // 143 (3675 W); 144 and up reach 3700 and are rejected, so codes 144 to 253 never
            // decode.
            outputWatts = 100 + outputCode * 25;
            if (outputWatts >= 3700)
                throw new IllegalArgumentException("output=" + outputWatts + " unsupported");
        }

        int controlModeOrdinal;
        ControlMode controlMode;
        // Bits 24-25; ControlMode has three constants, so the value 3 throws from values().
        controlModeOrdinal = extractBits(installationCode, 24, 2);
        controlMode = ControlMode.values()[controlModeOrdinal];
        // Bit 27; bit 26 is not read by decode.
        int usedTempSection = extractBits(installationCode, 27, 1);

        // 8 character codes must have this bit cleared, 16 character codes set
        if (usedTempSection != (shortCode ? 0 : 1))
            throw new IllegalArgumentException("tempSection=" + usedTempSection + " unsupported");

        if (shortCode) {
            return new SelectedSetupValues(timer, flooringType, roomType, sensorType, controlMode, outputWatts);
        } else {
            // Six bits at 28-33 plus 10 give 10 to 73, capped at 70.
            int minFloor = extractBits(installationCode, 28, 6) + 10;
            if (minFloor > 70)
                throw new IllegalArgumentException("minFloor=" + minFloor + " unsupported");
            // Six bits at 34-39 plus 30 give 30 to 93; the cap is 35 * 2 = 70 when tempSection is
            // 0, else 45 * 2 = 90.
            int maxFloor = extractBits(installationCode, 34, 6) + 30;
            if (maxFloor > (tempSection == 0 ? 35 : 45) * 2)
                throw new IllegalArgumentException("maxFloor=" + maxFloor + " unsupported");
            // Four bits at 40-43 plus 8 give 8 to 23, capped at 18.
            int frostProtection = extractBits(installationCode, 40, 4) + 8;
            if (frostProtection > 18)
                throw new IllegalArgumentException("frostProtection=" + frostProtection + " unsupported");
            // Seven bits at 45-51 (bit 44 is skipped) plus 10 give 10 to 137; the cap is 90 only
            // with tempSection 1 and FLOOR control, otherwise 70. Example: raw 40 gives 50,
            // accepted under either cap.
            int comfort = extractBits(installationCode, 45, 7) + 10;
            if (comfort > (tempSection == 0 || controlMode != ControlMode.FLOOR ? 35 : 45) * 2)
                throw new IllegalArgumentException("comfort=" + comfort + " unsupported");
            // Same rule as comfort, read from bits 53-59 after skipping bit 52.
            int eco = extractBits(installationCode, 53, 7) + 10;
            if (eco > (tempSection == 0 || controlMode != ControlMode.FLOOR ? 35 : 45) * 2)
                throw new IllegalArgumentException("eco=" + eco + " unsupported");
            return new SelectedSetupValues(timer, flooringType, roomType, sensorType, controlMode, outputWatts, minFloor, maxFloor, frostProtection, comfort, eco);
        }
    }

    /**
     * 0 and 6375 are the two marker values decode produces for output codes 255 and 254; unboxing
     * a null outputWatts throws NullPointerException.
     */
    static public String outputWattsText(Context context, Integer outputWatts) {
        if (outputWatts == 0)
            return context.getString(R.string.setup_installation_output_unknown);
        else if (outputWatts == 6375)
            return context.getString(R.string.setup_installation_output_external);
        else
            return outputWatts + " W";
    }

    /**
     * Two hex digits per byte, high nibble first, so "1A" gives 0x1A. An odd-length string throws
     * StringIndexOutOfBoundsException on the last pair.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Needs both a successful decode and bit 7 (tempSection) set, so an 8-digit code that encode
     * built with extended false decodes but fails here. The && guarantees parseCode runs again
     * only after it already succeeded once, so it cannot throw.
     */
    public static boolean isValidCode(String value) {
        SelectedSetupValues selectedSetupValues = tryDecode(value);
        return selectedSetupValues != null && extractBits(parseCode(value), 7, 1) == 1;
    }

    /**
     * A value passes when its hex digits sum to a multiple of 16.
     */
    private static boolean checksumValid(long value) {
        return checksum(value) == 0;
    }

    /**
     * ByteBuffer writes big-endian by default, so the most significant byte comes first and the
     * low 32 bits end up in the last four bytes.
     */
    static public byte[] toBytes(long value) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putLong(value);
        return bb.array();
    }

    /**
     * Padding puts an 8-digit code in the upper 32 bits, so both lengths share the same bit
     * offsets.
     */
    private static long parseCode(String installationCodeHex) {
        // short codes are padded with zeros in the least significant end
        if (installationCodeHex.length() == 8)
            installationCodeHex += "00000000";
        if (installationCodeHex.length() != 16)
            throw new IllegalArgumentException("Wrong length for hex code: " + installationCodeHex.length());
        // parseLong rejects values above Long.MAX_VALUE, so a leading digit of 8 or higher throws
        // NumberFormatException; the preamble check below needs a leading 1 regardless.
        long installationCode = Long.parseLong(installationCodeHex, 16);
        if (!checksumValid(installationCode))
            throw new IllegalArgumentException("checksum is invalid.");
        // The top nibble must be 1.
        int preamble = extractBits(installationCode, 0, 4);
        if (preamble != 1) {
            throw new IllegalArgumentException("preamble=" + preamble + " unsupported");
        }
        return installationCode;
    }

    /**
     * Sums all 16 nibbles and keeps the low 4 bits; example: 0x12 gives 1 + 2 = 3. The unsigned
     * shift brings the value to 0 within 16 rounds even when it starts negative, which a
     * sign-extending shift would not.
     */
    private static int checksum(long value) {
        int sum = 0;
        while (value != 0) {
            int nibble = (int) (value & 15L);
            sum += nibble;
            value >>>= 4;
        }
        return sum & 15;
    }

    /**
     * The mask 255 >> (8 - length) has exactly length one-bits only for lengths 1 to 8, which
     * every caller uses. Example: offset 8, length 2 shifts right by 64 - 10 = 54 and masks with
     * 3.
     */
    public static int extractBits(long value, int offset, int length) {
        int shift = 64 - (offset + length);
        long maskBits = 255 >> (8 - length);
        return (int) ((value >> shift) & maskBits);
    }

    // offset counts from the most significant bit of a 32 bit code
    private static long insertBits(long value, int bits, int offset, int length) {
        // Together with the next line the shift is 32 - (offset + length); offset 0, length 4
        // lands in bits 28-31, the top nibble of the low 32 bits. bits is masked to length bits
        // before the OR, and OR only sets bits, so each field must start out 0.
        int shift = 34 - (offset + length);
        shift -=2;
        int valueMask = 255 >> (8 - length);
        return value | ((bits & valueMask) << shift);
    }

    /**
     * Result of decode or fromBytes; extended tells whether the five temperature fields were
     * supplied (they are 0 otherwise) and chooses the array form toArray returns.
     */
    public static class SelectedSetupValues {
        public final Timer timer;
        public final FlooringType flooringType;
        public final RoomType roomType;
        public final SensorType sensorType;
        public final ControlMode controlMode;
        public final int outputWatts;
        public final int minFloor;
        public final int maxFloor;
        public final int frostProtection;
        public final int comfort;
        public final int eco;
        public final boolean extended;

        public SelectedSetupValues(Timer timer, FlooringType flooringType, RoomType roomType, SensorType sensorType,
                                   ControlMode controlMode, int outputWatts) {
            this.timer = timer;
            this.flooringType = flooringType;
            this.roomType = roomType;
            this.sensorType = sensorType;
            this.controlMode = controlMode;
            this.outputWatts = outputWatts;
            minFloor = 0;
            maxFloor = 0;
            frostProtection = 0;
            comfort = 0;
            eco = 0;
            extended = false;
        }

        public SelectedSetupValues(Timer timer,  FlooringType flooringType, RoomType roomType, SensorType sensorType,
                                   ControlMode controlMode, int outputWatts,
                                   int minFloor, int maxFloor, int frostProtection, int comfort, int eco) {
            this.timer = timer;
            this.flooringType = flooringType;
            this.roomType = roomType;
            this.sensorType = sensorType;
            this.controlMode = controlMode;
            this.outputWatts = outputWatts;
            this.minFloor = minFloor;
            this.maxFloor = maxFloor;
            this.frostProtection = frostProtection;
            this.comfort = comfort;
            this.eco = eco;
            extended = true;
        }

        /**
         * Accepts only the 6- or 11-element layouts toArray produces: sensor, control, flooring
         * and room ordinals, watts, timer ordinal, then the five temperatures. null, any other
         * length or an out-of-range ordinal returns null.
         */
        public static SelectedSetupValues fromArray(int[] values) {
            try {
                if (values == null)
                    return null;
                if (values.length == 6) {
                    return new SelectedSetupValues(
                            Timer.values()[values[5]],
                            FlooringType.values()[values[2]],
                            RoomType.values()[values[3]],
                            SensorType.values()[values[0]],
                            ControlMode.values()[values[1]],
                            values[4]);
                }
                if (values.length == 11) {
                    return new SelectedSetupValues(
                            Timer.values()[values[5]],
                            FlooringType.values()[values[2]],
                            RoomType.values()[values[3]],
                            SensorType.values()[values[0]],
                            ControlMode.values()[values[1]],
                            values[4],
                            values[6],
                            values[7],
                            values[8],
                            values[9],
                            values[10]);
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
            return null;
        }

        /**
         * The entry order here must match the indices fromArray reads.
         */
        public int[] toArray() {
            if (extended)
                return new int[]{
                        sensorType.ordinal(),
                        controlMode.ordinal(),
                        flooringType.ordinal(),
                        roomType.ordinal(),
                        outputWatts,
                        timer.ordinal(),
                        minFloor,
                        maxFloor,
                        frostProtection,
                        comfort,
                        eco
                };
            else
                return new int[]{
                        sensorType.ordinal(),
                        controlMode.ordinal(),
                        flooringType.ordinal(),
                        roomType.ordinal(),
                        outputWatts,
                        timer.ordinal()
                };
        }

        @Override
        public String toString() {
            return "SelectedSetupValues{" +
                    "sensorType=" + sensorType +
                    ", controlMode=" + controlMode +
                    ", outputWatts=" + outputWatts +
                    ", flooringType=" + flooringType +
                    ", roomType=" + roomType +
                    ", timer=" + timer +
                    '}';
        }
    }

    /**
     * Returns null when outputWatts is negative or from 1 to 99, which have no output code. Fields
     * are written only up to control mode; extended sets only the tempSection bit, and the result
     * is an 8-digit code.
     */
    public static String encode(SelectedSetupValues values, boolean extended) {
        if (values.outputWatts >= 100 || values.outputWatts == 0) {
            long code = 0;
            code = insertBits(code, 1, 0, 4); // preamble
            code = insertBits(code, 0, 4, 2); // installationCodeType version 0
            code = insertBits(code, values.timer.ordinal(), 6, 1); // timer
            code = insertBits(code, extended ? 1 : 0, 7, 1); // tempSection - 0 to 35 and 1 to 45.
            code = insertBits(code, values.roomType.ordinal(), 8, 2); // room type
            code = insertBits(code, values.flooringType.ordinal(), 10, 2); // flooring type
            code = insertBits(code, values.sensorType.ordinal(), 12, 4); // sensor type
            // Inverse of decode's mapping: 1500 W gives (1500 - 100) / 25 = 56. Watts between 25 W
            // steps are rounded down by integer division.
            int outputCode = values.outputWatts == 0 ? 255: values.outputWatts == 6375 ? 254 : (values.outputWatts - 100) / 25;
            code = insertBits(code, outputCode, 16, 8); // output
            code = insertBits(code, values.controlMode.ordinal(), 24, 2); // control mode
            // The checksum is computed while bits 28-31 are still 0, and writing 16 minus it makes
            // the digit total a multiple of 16. Example: a digit sum of 37 has checksum 5, so 11
            // is written and the total becomes 48. A sum of 0 writes 16, which the 4-bit mask
            // turns into 0.
            int checksum = checksum(code);
            code = insertBits(code, 16 - checksum, 28, 4); // checksum
            // The code sits in the low four of toBytes' eight bytes; the upper four are zero.
            String hexFormatted = AppUtils.bytesToHex(toBytes(code));
            return String.valueOf(hexFormatted.toCharArray(), 8, 8);
        }
        return null;
    }

    /**
     * Ordinals of every enum below are stored in codes and int arrays, so constants must not be
     * reordered or removed.
     */
    public enum Timer {
        OFF,
        ON
    };

    public enum ControlMode {
        ROOM,
        FLOOR,
        ROOM_AND_FLOOR
    };

    /**
     * Stored in a 4-bit field, so at most 16 constants can be encoded.
     */
    public enum SensorType {
        AUBE_10K,
        DEVI_15K,
        EBERLE_33K,
        ENSTO_47K,
        FENIX_10K,
        OJ_12K,
        RAYCHEM_10K,
        TEPLOLUX_6K8,
        WARMUP_12K
    };

    public enum RoomType {
        BATHROOM,
        KITCHEN,
        LIVINGROOM,
        BEDROOM
    };

    public enum FlooringType {
        TILES,
        HARDWOOD,
        LAMINATE,
        CARPET
    };

}
