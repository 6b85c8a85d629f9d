/*
 * Builds the configuration message the setup wizard sends to a thermostat. buildConfig writes
 * system info, the current time and a daylight-saving offset table into one MessageWriter, then
 * optionally the setpoints and a fixed week schedule. Setpoints come either from the user's
 * extended values or from defaults chosen by control mode, room type and flooring type. The offset
 * table is computed once and cached in a static volatile field shared by all callers.
 * preloadOffsetTable can build it on a background thread so a later buildConfig does not wait for
 * the scan.
 */
package app.melreto.ui;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.PropertyId;
import app.client.MessageWriter;
import app.wifi.AppUtils;
import app.wifi.DeviceGateway;
import com.obronex.cumulus.app.firstuse.InstallationCode;

public class SettingsHelper {

    private static final String TAG = "SettingsHelper";

    /**
     * Packs a switch time into one byte: hour in bits 0-4 (must be below 32), minutes / 15 in bits
     * 5-6 (minutes must be below 60, partial quarters truncate), bit 7 set. Example: 22:30 gives
     * 0x16 | (2 << 5) | 0x80 = 0xD6.
     */
    private static byte encodeTimeSlot(int hour, int minutes) {
        byte data = 0;
        data |= hour;                        // hour   = bits 0-4
        data |= ((minutes / 15) << 5);       // minute = bit 5-6
        data |= 0x80;                        // bit 7 always set
        return data;
    }

    /**
     * ROOM and ROOM_AND_FLOOR pick by room type, FLOOR picks by flooring type, and anything else
     * falls back to 2100; for example FLOOR with TILES gives 2700. This is the same scale as the
     * extended path, where a user value of 42 becomes 42 * 100 / 2 = 2100.
     */
    private static int comfortSetpoint(InstallationCode.SelectedSetupValues settings) {
        switch (settings.controlMode) {
            case ROOM_AND_FLOOR:
            case ROOM:
                switch (settings.roomType) {
                    case BEDROOM:
                        return 1900;

                    case KITCHEN:
                        return 2000;

                    case BATHROOM:
                        return 2300;

                    default:
                        return 2100;
                }
            case FLOOR:
                switch (settings.flooringType) {
                    case CARPET:
                        return 2300;

                    case LAMINATE:
                        return 2400;

                    case HARDWOOD:
                        return 2500;

                    case TILES:
                        return 2700;

                    default:
                        return 2100;
                }
            default:
                break;
        }
        return 2100;
    }

    /**
     * Ignores control mode entirely and depends only on flooring type.
     */
    private static int maxFloorSetpoint(InstallationCode.SelectedSetupValues settings) {
        switch (settings.flooringType) {
            case TILES:
            case CARPET:
                return 3500;
            default:
                return 3300;
        }
    }

    /**
     * In FLOOR mode the result is 2300 whatever the flooring; only the room modes vary with
     * flooring type.
     */
    private static int floorComfortSetpoint(InstallationCode.SelectedSetupValues settings) {
        switch (settings.controlMode) {
            case ROOM_AND_FLOOR:
            case ROOM:
                switch (settings.flooringType) {
                    case TILES:
                        return 2300;
                    case HARDWOOD:
                        return 2200;
                    case CARPET:
                        return 2000;
                    default:
                        return 2100;
                }
            case FLOOR:
                return 2300;
            default:
                break;
        }
        return 2100;
    }

    private static int economySetpoint(InstallationCode.SelectedSetupValues settings) {
        switch (settings.controlMode) {
            case FLOOR:
                return 2000;
            default:
                return 1700;
        }
    }

    /**
     * Returns a new 28-byte array with four slot bytes per day for seven days, day i at offsets
     * i*4 to i*4+3. Weekend days get only two slots, so for day 5 bytes 20 and 21 are filled while
     * 22 and 23 stay 0, with bit 7 clear unlike every encoded slot.
     */
    public static byte[] createWeekSchedule() {
        byte[] weekSchedule = new byte[28];

        for (int i = 0; i < 5; i++) { // morning/noon/evening schedule for mon-fri
            weekSchedule[i * 4 + 0] = encodeTimeSlot(6, 0);
            weekSchedule[i * 4 + 1] = encodeTimeSlot(8, 0);
            weekSchedule[i * 4 + 2] = encodeTimeSlot(16, 0);
            weekSchedule[i * 4 + 3] = encodeTimeSlot(22, 30);
        }

        for (int i = 5; i < 7; i++) { // morning/evening schedule for sat-sun
            weekSchedule[i * 4 + 0] = encodeTimeSlot(7, 0);
            weekSchedule[i * 4 + 1] = encodeTimeSlot(22, 45);
        }
        return weekSchedule;
    }

    /**
     * Volatile so that the unlocked null check in getOffsetTable sees a table fully built by
     * createOffsetTable.
     */
    private static volatile byte[] offsetTable;
    /**
     * Synchronized with a re-check of the cache, so concurrent callers such as the preload thread
     * and buildConfig build the table once and the rest wait for it.
     */
    private static synchronized byte[] createOffsetTable() {
        if (offsetTable == null) {
            // Table format (5 bytes per entry):
            //  year since 2000 | month | day | UTC time of day in 15 min steps | offset in 15 min steps
            //
            // The year, month and day in each row is the start point in the interval.
            // The offset value is valid until the start point of the next row that applies.
            //
            // The first entry created is a fake entry with year 10 (i.e. 2010) holding the
            // current offset. Entries are written in reverse order, so the latest points in
            // time come first and the fake entry ends up at the bottom of the table.

            Log.d(TAG, "Creating offset table for use with thermostat");
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);

            Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            // Read once; every later entry adds the DST offset seen at its step to this same base.
            int baseOffsetMs = cal.get(Calendar.ZONE_OFFSET); // offset from UTC in millis

            final int MAX_YEARS = 15;
            final int MAX_ENTRIES = 32;
            final int MINUTES_AHEAD = 15;

            final int endYear = cal.get(Calendar.YEAR) + MAX_YEARS;
            int offsetMs = baseOffsetMs + cal.get(Calendar.DST_OFFSET);
            int lastDst = cal.get(Calendar.DST_OFFSET);

            List<byte[]> offsetTableEntries = new ArrayList<>();
            // Integer division truncates toward zero: 3,600,000 ms base plus 3,600,000 ms DST
            // gives 7,200,000 / 1000 / 60 / 15 = 8 quarters. Negative offsets are stored as
            // two's-complement bytes.
            int offsetQuarters = offsetMs / 1000 / 60 / 15;
            // The entry dated year 10 holds the offset in force now, covering the time before the
            // first transition found.
            offsetTableEntries.add(new byte[] { 10, 1, 1, 0, (byte) offsetQuarters });
            Log.d(TAG, "Offset table: init " +
                    " y="      + 10 +
                    " m="      + 1 +
                    " d="      + 1 +
                    " at-q="   + 0 +
                    " off-q="  + offsetQuarters);

            // Steps 15 minutes at a time until 32 entries exist or fifteen calendar years pass; at
            // about 35,000 steps per year this loop is the slow part.
            while (offsetTableEntries.size() < MAX_ENTRIES && cal.get(Calendar.YEAR) < endYear) {
                int currentDst = cal.get(Calendar.DST_OFFSET);

                // A DST change between steps marks a transition; the entry records the first step
                // after it, so its time can lag the actual change by up to 15 minutes.
                if (lastDst != currentDst) {

                    utcCal.setTimeInMillis(cal.getTimeInMillis());

                    int year = utcCal.get(Calendar.YEAR) - 2000;
                    int month = utcCal.get(Calendar.MONTH) + 1;
                    int day = utcCal.get(Calendar.DATE);
                    int hour = utcCal.get(Calendar.HOUR_OF_DAY);
                    int minute = utcCal.get(Calendar.MINUTE);
                    // hour * 4 + minute / 15, so 01:00 UTC gives 4 and 23:45 gives 95.
                    int atq = ((hour << 2) & 0xfc) | ((minute / 15) & 0x03);
                    int offq = (baseOffsetMs + currentDst) / 1000 / 60 / 15;

                    offsetTableEntries.add(new byte[]{(byte) year,
                            (byte) month,
                            (byte) day,
                            (byte) atq,
                            (byte) offq});

                    Log.d(TAG, "Offset table: added" +
                            " y="      + year +
                            " m="      + month +
                            " d="      + day +
                            " at-q="   + atq +
                            " off-q="  + offq);
                    lastDst = currentDst;
                }
                cal.add(Calendar.MINUTE, MINUTES_AHEAD);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream(MAX_ENTRIES * 5);
            // Written backwards so the newest transition comes first and the year-10 entry last: 5
            // bytes per entry, at most 160 bytes.
            for (int i = offsetTableEntries.size() - 1; i >= 0; --i) {
                stream.write(offsetTableEntries.get(i), 0, 5);
            }
            offsetTable = stream.toByteArray();

            Log.d(TAG, "Offset table successfully created.");
            Log.d(TAG, "OffsetTable: " + AppUtils.bytesToHex(offsetTable));
        }
        return offsetTable;
    }

    /**
     * Enum ordinals are sent, so reordering those enum constants changes the bytes. Output 1000 W
     * becomes 40; above 6375 W the quotient no longer fits an unsigned byte and wraps.
     */
    public static byte[] encodeSystemInfo(InstallationCode.SelectedSetupValues settings) {
        return new byte[] {
                (byte) settings.sensorType.ordinal(),
                (byte) settings.controlMode.ordinal(),
                (byte) settings.flooringType.ordinal(),
                (byte) settings.roomType.ordinal(),
                (byte) (settings.outputWatts / 25), // output in 25 W steps
                (byte) 1
        };
    }

    /**
     * Only a missing table goes through the synchronized builder.
     */
    public static byte[] getOffsetTable() {
        return offsetTable != null ? offsetTable : createOffsetTable();
    }

    /**
     * Each call starts a thread; it returns at once if the table exists, or waits on the lock if a
     * build is already running.
     */
    public static void preloadOffsetTable() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getOffsetTable();
            }
        }).start();
    }

    /**
     * The flag chooses whether setpoints and the week schedule are added after system info, time
     * and offset table.
     */
    public static MessageWriter createConfig(InstallationCode.SelectedSetupValues settings, boolean isSetpointSupported) {
        return buildConfig(settings, isSetpointSupported, PropertyId.SYSTEM_WIZARD_INFO,
                DominionDeviceType.DOMINION_SYSTEM);
    }

    /**
     * Build setpoint values, scheduler, and system info to send to the thermostat.
     *
     * @param settings The wizard settings
     * @param withSetpointInfo If true, also add setpoints and the week schedule. Otherwise
     *                         only add the system info, time and offset table.
     */
    public static MessageWriter buildConfig(InstallationCode.SelectedSetupValues settings,
                                            boolean withSetpointInfo,
                                            PropertyId systemInfoId,
                                            DominionDeviceType systemInfoDeviceType) {
        MessageWriter request = new MessageWriter();

        {
            byte[] data = SettingsHelper.encodeSystemInfo(settings);
            request.writeBytes(systemInfoDeviceType.code, systemInfoId.code, data);

            DominionDeviceType deviceType = DominionDeviceType.DOMINION_SYSTEM;
            request.writeDateTime(deviceType.code, PropertyId.SYSTEM_TIME.code,
                    new Date());
            // May run the whole offset scan on this thread if it has not been built yet; the time
            // above is captured before that wait.
            request.writeBytes(deviceType.code, PropertyId.SYSTEM_TIME_OFFSET_TABLE.code,
                    SettingsHelper.getOffsetTable());
        }

        if (withSetpointInfo) {
            applySetpoints(request, settings);

            DominionDeviceType deviceType = DominionDeviceType.DOMINION_SCHEDULER;

            {
                byte[] data = SettingsHelper.createWeekSchedule();
                request.writeBytes(deviceType.code, PropertyId.SCHEDULER_WEEK.code, data);
            }

            // The schedule is always sent with setpoints but only switched on when the timer is
            // ON; otherwise no control mode byte is written.
            if (settings.timer == InstallationCode.Timer.ON) {
                request.writeByte(deviceType.code,
                        PropertyId.SCHEDULER_CONTROL_MODE.code,
                        DeviceGateway.ControlMode.WEEKLY_SCHEDULE_ON.ordinal());
            }
        }
        return request;
    }

    /**
     * Writes eight 16-bit setpoints to the scheduler. Extended values are multiplied by 100 and
     * halved, so minFloor 40 becomes 2000 exactly; otherwise defaults come from the helpers above.
     * Away is fixed at 1500 and the temporary setpoint reuses comfort.
     */
    private static void applySetpoints(MessageWriter request, InstallationCode.SelectedSetupValues settings) {
        int comfort, economy, manual, frostProtection, floorComfort, maxFloor;

        if (settings.extended) {
            floorComfort = settings.minFloor * 100 / 2;
            maxFloor = settings.maxFloor * 100 / 2;
            comfort = settings.comfort * 100 / 2;
            // In extended mode manual follows comfort instead of the default 2000.
            manual = comfort;
            economy = settings.eco * 100 / 2;
            frostProtection = settings.frostProtection * 100 / 2;

        } else {
            comfort = SettingsHelper.comfortSetpoint(settings);
            economy = SettingsHelper.economySetpoint(settings);
            manual = 2000;
            floorComfort = SettingsHelper.floorComfortSetpoint(settings);
            maxFloor = SettingsHelper.maxFloorSetpoint(settings);
            frostProtection = 500;
        }
        int away = 1500;
        DominionDeviceType deviceType = DominionDeviceType.DOMINION_SCHEDULER;

        request.writeInt16(deviceType.code, PropertyId.SCHEDULER_SETPOINT_COMFORT.code, comfort);
        request.writeInt16(deviceType.code, PropertyId.SCHEDULER_SETPOINT_ECONOMY.code, economy);
        request.writeInt16(deviceType.code, PropertyId.SCHEDULER_SETPOINT_MANUAL.code, manual);
        request.writeInt16(deviceType.code, PropertyId.SCHEDULER_SETPOINT_FROST_PROTECTION.code, frostProtection);
        request.writeInt16(deviceType.code, PropertyId.SCHEDULER_SETPOINT_AWAY.code, away);
        request.writeInt16(deviceType.code, PropertyId.SCHEDULER_SETPOINT_FLOOR_COMFORT.code, floorComfort );
        request.writeInt16(deviceType.code, PropertyId.SCHEDULER_SETPOINT_TEMPORARY.code, comfort);
        request.writeInt16(deviceType.code, PropertyId.SCHEDULER_SETPOINT_MAX_FLOOR.code, maxFloor );
    }
}
