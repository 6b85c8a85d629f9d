/*
 * Turns raw register values reported by a device into state on a Thermostat room. A static table
 * pairs each device type and register with an applier that checks the byte length, decodes the
 * bytes and calls the matching setter. The decoded forms are little-endian integers, signed
 * hundredths of a degree, length-prefixed strings, packed dates and weekly schedules.
 * applyMappings looks up the room in the selected house on every call and sends each present value
 * through the first matching binding. If any applier reports a change, it asks the
 * HeatingController to update its mode and refresh, and then clears the data model. A per-instance
 * list of pending register codes is drained as values arrive, and InitialSync.complete() is called
 * whenever a value is visited while that list is empty.
 */
package app.dominion.mapping;

import android.util.Log;

import app.db.HomeDatabase;
import app.sync.InitialSync;

import com.obronex.cumulus.app.firstuse.InstallationCode;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static app.dominion.mapping.PropertyId.*;

public class DominionMapping extends DataListener
{
    /**
     * Only the id is kept, and the room object is fetched again from the selected house on each
     * applyMappings call, so a replaced or removed room is noticed.
     */
    private final int roomId;

    /**
     * Register codes still awaited for the initial sync; values are removed by register code
     * alone, whatever entity they arrived on.
     */
    private List<Integer> pendingIds = new ArrayList<Integer>();

    /**
     * Each applier returns true only when it accepted the value, and that result decides whether
     * the controller is refreshed. A register listed twice would only ever reach its first entry,
     * because the lookup stops at the first match.
     */
    private static final Binding[] BINDINGS = {
            new Binding(DominionDeviceType.DOMINION_HEATING, HEATING_TEMPERATURE_ROOM, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    // A null result means the payload was not exactly two bytes, so the room is
                    // left unchanged and the binding reports no change.
                    Double temp = decodeTemperature(value);
                    if (temp != null)
                    {
                        room.setRoomTemperature(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_HEATING, HEATING_TEMPERATURE_FLOOR, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    Double temp = decodeTemperature(value);
                    if (temp != null)
                    {
                        room.setFloorTemperature(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_HEATING, HEATING_LOW_TEMPERATURE_WARNING, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    Double temp = decodeTemperature(value);
                    if (temp != null)
                    {
                        room.setTemperatureWarning(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_HEATING_INFO, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    // Boolean registers carry one byte; only the value 1 counts as true, so 2 or
                    // 0xFF read as false.
                    if (value != null && value.length == 1)
                    {
                        room.setHeating(value[0] == 1);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_INFO_BREAKOUT, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    if (value != null && value.length == 1)
                    {
                        room.setBoostActive(value[0] == 1);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_WIZARD_INFO, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    // The payload is exactly seven bytes, and InstallationCode.fromBytes is handed
                    // the array with offset 1.
                    if (value != null && value.length == 7)
                    {
                        room.setFirstUseConfig(InstallationCode.fromBytes(value, 1));
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_ECONOMY, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    Double temp = decodeTemperature(value);
                    if (temp != null)
                    {
                        room.setAwayTemp(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_COMFORT, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    Double temp = decodeTemperature(value);
                    if (temp != null)
                    {
                        room.setAtHomeTempValue(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_MANUAL, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    Double temp = decodeTemperature(value);
                    if (temp != null)
                    {
                        room.setManualTemp(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_AWAY, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    Double temp = decodeTemperature(value);
                    if (temp != null)
                    {
                        room.setVacationTemp(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FROST_PROTECTION, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    Double temp = decodeTemperature(value);
                    if (temp != null)
                    {
                        room.setPauseTemp(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_TEMPORARY, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    Double temp = decodeTemperature(value);
                    if (temp != null)
                    {
                        room.setTemporaryAtHomeTemp(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FLOOR_COMFORT, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    Double temp = decodeTemperature(value);
                    if (temp != null)
                    {
                        room.setMinFloorTemp(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_MAX_FLOOR, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    Double temp = decodeTemperature(value);
                    if (temp != null)
                    {
                        room.setMaxFloorTemp(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FLOOR_COMFORT_ENABLED, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    if (value != null && value.length == 1)
                    {
                        room.setFloorLimitEnabled(value[0] == 1);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_WEEK, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    // Two slots per day, so the payload needs at least 1 + 7 * 4 = 29 bytes or it
                    // is rejected.
                    List<List<ModeSchedule>> schedule = decodeWeek(value, 2);
                    if (schedule != null) {
                        room.setPrimarySchedule(schedule);
                        // Weekly schedule changes also queue a living-zone sync, unlike most of
                        // the plain setting registers.
                        LivingZoneSync.scheduleSync();
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_WEEK_2, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    // Three slots per day, so at least 1 + 7 * 6 = 43 bytes are required.
                    List<List<ModeSchedule>> schedule = decodeWeek(value, 3);
                    if (schedule != null) {
                        room.setSecondarySchedule(schedule);
                        LivingZoneSync.scheduleSync();
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_UI_BRIGTHNESS, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    // readUint8 accepts exactly one byte, giving 0 to 255.
                    Integer intValue = readUint8(value);
                    if (intValue != null) {
                        room.setBrightness(intValue);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_HEATING, HEATING_RELAY, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    Integer intValue = readUint8(value);
                    if (intValue != null) {
                        room.setRelayMode(intValue);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER,SCHEDULER_CONTROL_INFO, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    // Any value outside 0..10 leaves the control source as it was, but the sync is
                    // still queued and the binding still returns true.
                    Integer intValue = readUint8(value);
                    if (intValue != null) {
                        switch (intValue)
                        {
                            case 0:
                                room.setControlSource(ControlSource.Configuring);
                            break;
                            case 1:
                                room.setControlSource(ControlSource.Manual);
                            break;
                            case 2:
                                room.setControlSource(ControlSource.AtHome);
                            break;
                            case 3:
                                room.setControlSource(ControlSource.Away);
                            break;
                            case 4:
                                room.setControlSource(ControlSource.Vacation);
                            break;
                            case 5:
                                room.setControlSource(ControlSource.Fatal);
                            break;
                            case 6:
                                room.setControlSource(ControlSource.Pause);
                            break;
                            case 7:
                                room.setControlSource(ControlSource.Off);
                            break;
                            case 8:
                                room.setControlSource(ControlSource.AtHomeOverride);
                            break;
                            case 9:
                                room.setControlSource(ControlSource.ManualOn);
                            break;
                            case 10:
                                room.setControlSource(ControlSource.ManualOff);
                            break;
                        }
                        // Runs for every one-byte payload, including ones that matched no case
                        // above.
                        LivingZoneSync.scheduleSync();
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_AWAY, new Applier<Thermostat>() {
                @Override
                public boolean apply(Thermostat room, byte[] value) {
                    // Layout: byte 0 is not read; byte 1 flags the start and bytes 2..7 hold it;
                    // byte 8 flags the end and bytes 9..14 hold it, giving 1 + 1 + 6 + 1 + 6 = 15
                    // bytes.
                    if (value != null && value.length == 15) {
                        // A zero flag turns that end of the window into null rather than decoding
                        // its six bytes.
                        room.setOverrideWindow(value[1] == 0 ? null : decodeDate(value, 2), value[8] == 0 ? null : decodeDate(value, 9)); LivingZoneSync.scheduleSync(); return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SCHEDULER, SCHEDULER_AWAY_ISPLANNED, new Applier<Thermostat>() {
                @Override
                public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 1) {
                        room.setTimedOverride(value[0] == 1);
                        LivingZoneSync.scheduleSync();
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_INFO_WINDOW_OPEN_DETECTION, new Applier<Thermostat>()
            {
                @Override
                public boolean apply(Thermostat room, byte[] value)
                {
                    if (value != null && value.length == 1)
                    {
                        room.setWindowOpenDetection(value[0] == 1);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_WINDOW_OPEN, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 1) {
                        room.setWindowOpen(value[0] == 1);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_INFO_FORECAST_ENABLED, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 1) {
                        room.setForecastEnabled(value[0] == 1);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_UI_SAFETY_LOCK, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 1) {
                        room.setSafetyLock(value[0] == 1);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_TIME, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    // The device clock is stored when six bytes arrive, but this applier returns
                    // false in every case, so on its own it never triggers a controller refresh.
                    if (value != null && value.length == 6) {
                        room.setDeviceTime(decodeDate(value, 0));
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_TIME_OFFSET, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 2) {
                        // The offset is a signed 16-bit count of minutes; for example raw 0xFFC4 =
                        // 65476 becomes 65476 - 65536 = -60.
                        int minutes = 0, raw = readUint16(value);
                        if (raw > 32767){
                            minutes = raw - 65536;
                        } else {
                            minutes = raw;
                        }
                        room.setTimeZoneOffset(minutes); LivingZoneSync.scheduleSync(); return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DEVICEGLOBAL, GLOBAL_REVISION, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 4) {
                        // Each version is built as high byte, a dot, then low byte; for example
                        // {5, 2, 0, 1} gives firmware "2.5" and hardware "1.0".
                        room.setFirmwareVersion((value[1] & 0xff) + "." + (value[0] & 0xff));
                        room.setHardwareVersion((value[3] & 0xff) + "." + (value[2] & 0xff)); return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DEVICEGLOBAL, GLOBAL_SOFTWAREBUILDREVISION, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 2) {
                        room.setBuildNumber(readUint16(value)); return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DEVICEGLOBAL, GLOBAL_SERIALNUMBER, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 4) {
                        // The unsigned 32-bit reading is kept in a long, so values at or above
                        // 2^31 stay positive.
                        room.setSerialNumber(readUint32(value)); return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_LOGS, LOG_ENERGY_CONSUMPTION_7DAYS, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 4) {
                        room.setEnergyConsumption7Days(readUint32(value)); return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_LOGS, LOG_ENERGY_CONSUMPTION_30DAYS, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 4) {
                        room.setEnergyConsumption30Days(readUint32(value)); return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_RUNTIME_INFO_RELAY_COUNT, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 4) {
                        room.setRelayCount(readUint32(value)); return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_RUNTIME_INFO_RELAY_ON_TIME, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 4) {
                        // The same counter value is written both as relay on-time and as sync
                        // time.
                        long uint32 = readUint32(value);
                        room.setRelayOnTime(uint32);
                        room.setSyncTime(uint32);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_RUNTIME_INFO_SYSTEM_RUNTIME, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 4) {
                        room.setSystemRuntime(readUint32(value)); return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_ALARM_INFO, new Applier<Thermostat>()
            {
                @Override public boolean apply(Thermostat room, byte[] bytes)
                {
                    if (bytes != null && bytes.length == 1)
                    {
                        // Each set bit n of the byte selects the DeviceAlarm with ordinal n; only
                        // ordinals 0..7 can ever be reported. For example, 0x05 selects ordinals 0
                        // and 2.
                        if (bytes[0] != 0) {
                            // Masking with 0xff stops a byte such as 0x80 from sign-extending into
                            // a negative long before the shifts.
                            long val = 0xff & bytes[0];
                            List<Room.DeviceAlarm> alarms = new ArrayList<Room.DeviceAlarm>();
                            for(Room.DeviceAlarm alarm : Room.DeviceAlarm.values()) {
                                if (((val >> alarm.ordinal()) & 1) == 1) {
                                    alarms.add(alarm);
                                }
                            }
                            room.setAlarmList(alarms.toArray(new Room.DeviceAlarm[alarms.size()]));
                        } else {
                            room.setAlarmList(new Room.DeviceAlarm[0]);
                        }
                      return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_LOCAL_CONFIRM_RESPONSE, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 1) {
                        // An unrecognised byte makes fromByte return null here; the state is then
                        // left as is and false is returned.
                        Thermostat.RequestState requestState = Thermostat.RequestState.fromByte(value[0]);
                        if (requestState != null) {
                            room.setRequestState(requestState);
                            return true;
                        }
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_ZONE_NAME, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    String name = decodeString(value);
                    // Only "Living" or "None" (any case) is stored and persisted; other names, or
                    // an undecodable payload giving null, are ignored.
                    if ("Living".equalsIgnoreCase(name) || "None".equalsIgnoreCase(name)) {
                        room.setZone(name);
                        HomeDatabase.getRepository().updatePairing(room);
                    }
                    // The sync is queued and true is returned for every value of this register,
                    // even when the name was not stored.
                    LivingZoneSync.scheduleSync();
                    return true;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_ROOM_NAME, new Applier<Thermostat>() {
                @Override
                public boolean apply(Thermostat room, byte[] value) {
                    final String name = decodeString(value);
                    // Persisting only when the decoded name is non-empty and differs from the
                    // current name avoids a repository write for every repeated report.
                    if (name != null && !name.isEmpty() && !name.equals(room.getName())) {
                        room.setName(name);
                        HomeDatabase.getRepository().updatePairing(room);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.WIFI, WIFI_CONNECTED_STRENGTH, new Applier<Thermostat>() {
                @Override public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 2) {
                        // Signal strength uses the same signed 16-bit conversion as the time
                        // offset, so raw 0xFFB0 = 65456 becomes -80.
                        int strength = 0, raw = readUint16(value);
                        if (raw > 32767) {
                            strength = raw - 65536;
                        } else {
                            strength = raw;
                        }
                        room.setWifiSignalStrength(strength);
                        return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_IS_SWITCH, new Applier<Thermostat>() {
                @Override
                public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 1) {
                        room.setLivingZone(value[0] == 1); return true;
                    }
                    return false;
                }
            }),
            new Binding(DominionDeviceType.DOMINION_SYSTEM, SYSTEM_SHOULD_BE_SWITCH, new Applier<Thermostat>() {
                @Override
                public boolean apply(Thermostat room, byte[] value) {
                    if (value != null && value.length == 1) {
                        room.setOverrideActive(value[0] == 1); return true;
                    }
                    return false;
                }
            }),
    };

    /**
     * The four seeded register codes must all be seen before the initial sync is marked complete.
     */
    public DominionMapping(Thermostat room)
    {
        pendingIds.add(SCHEDULER_WEEK.code);
        pendingIds.add(SCHEDULER_WEEK_2.code);
        pendingIds.add(SCHEDULER_CONTROL_INFO.code);
        pendingIds.add(WIFI_CONNECTED_STRENGTH.code);

        roomId = room.getId();
    }

    /**
     * Little-endian unsigned 32-bit read; for example {0x01, 0x02, 0x03, 0x04} gives 0x04030201 =
     * 67305985. The caller must supply at least four bytes.
     */
    private static long readUint32(byte[] data)
    {
        long byte0 = (0xFF & data[0]);
        long byte1 = (0xFF & data[1]) << 8;
        long byte2 = (0xFF & data[2]) << 16;
        // The long mask 0xFFL makes the top byte shift in long arithmetic; an int shift of 0x80 <<
        // 24 would be negative and sign-extend into the result.
        long byte3 = (0xFFL & data[3]) << 24;
        return byte0 | byte1 | byte2 | byte3;
    }

    /**
     * Little-endian unsigned 16-bit read, 0..65535; for example {0x34, 0x12} gives 0x1234 = 4660.
     * At least two bytes are required.
     */
    private static int readUint16(byte[] data)
    {
        int byte0 = (0xFF & data[0]);
        int byte1 = (0xFF & data[1]) << 8;
        return byte0 | byte1;
    }

    /**
     * Temperatures are signed 16-bit hundredths of a degree; for example {0x2A, 0x08} is 2090,
     * giving 20.9. Any length other than two gives null.
     */
    private static Double readTemperature(byte[] data)
    {
        if (data != null && data.length == 2)
        {
            int rawTemp = readUint16(data);

            // Two's-complement conversion: {0x18, 0xFC} reads 64536, which becomes 64536 - 65536 =
            // -1000, giving -10.0.
            if (rawTemp > 32767) {
                rawTemp = rawTemp - 65536;
            }
            return rawTemp / 100.0;
        }

        return null;
    }

    /**
     * Returns the byte as 0..255 rather than a signed -128..127, or null for any length other than
     * one.
     */
    private static Integer readUint8(byte[] data) {
        if (data != null && data.length == 1) {
            return data[0] & 0xFF;
        }
        return null;
    }

    /**
     * Byte 0 of the payload is skipped. Each day then takes timeslotsPerDay pairs of start and end
     * bytes, in order from index 0 to 6. Longer payloads are accepted and their extra bytes
     * ignored. A count of 0 yields seven empty days, and a negative count gives null.
     */
    public static List<List<ModeSchedule>> decodeWeek(byte[] data, int timeslotsPerDay)
    {
        int bytesPerDay = timeslotsPerDay * 2;
        // The length check ensures every later data[i + 1] read stays inside the array.
        if (data == null || timeslotsPerDay < 0 || data.length < 1 + (bytesPerDay * 7))
        {
            return null;
        }
        List<List<ModeSchedule>> weeks = new ArrayList<List<ModeSchedule>>(7);
        for (int dayOfWeek = 0; dayOfWeek < 7; ++dayOfWeek)
        {
            // For example, with 2 slots per day, day 3 starts at 1 + 4 * 3 = 13.
            int index = 1 + (bytesPerDay * dayOfWeek);

            // DAY
            List<ModeSchedule> day = new ArrayList<ModeSchedule>(timeslotsPerDay);
            for (int timeslot = 0; timeslot < timeslotsPerDay; ++timeslot)
            {
                int i = index + (timeslot * 2);

                // SLOT
                int start = decodeTimeSlot(data[i]);
                int end = decodeTimeSlot(data[i + 1]);
                // A slot is kept only when its end is active (non-zero) and after its start. An
                // inactive start decodes to 0 and so is treated as midnight. Every kept slot gets
                // the AtHome mode.
                if (end != 0 && start < end)
                {
                    day.add(new ModeSchedule(ControlSource.AtHome, start, end));
                }
            }
            // Days with no valid slot share the immutable empty list, so callers must not add to a
            // returned day.
            if (day.isEmpty())
            {
                day = Collections.emptyList();
            }
            weeks.add(dayOfWeek, day);
        }

        return weeks;
    }

    /**
     * Returns minutes since midnight; for example 0xC7 has the active bit set, hours 7 and quarter
     * 2, giving 7 * 60 + 2 * 15 = 450. An inactive byte gives 0.
     */
    private static int decodeTimeSlot(byte data)
    {
        // The byte is sign-extended before shifting, so the mask to one bit is what isolates the
        // top bit.
        int active = (data >> 7) & 0x1;
        if (active == 1)
        {
            int hours = data & 0x1F; // last five bits
            int quarter = (data >> 5) & 0x3; // bit 6 and 5
            return (hours * 60) + (quarter * 15);
        }
        return 0;
    }

    /**
     * Decodes a one-byte unsigned length followed by that many UTF-8 bytes; for example {3, 'A',
     * 'b', 'c'} gives "Abc". Bytes past the stated length are ignored.
     */
    public static String decodeString(byte[] value)
    {
        if (value != null && value.length > 1)
        {
            // First byte contains the length
            if (value[0] != 0 && value[1] != 0)
            {
                // A payload is rejected when it has fewer than two bytes, a zero length, or a zero
                // first character.
                int size = value[0] & 0xff;

                // Guards against a length byte that claims more bytes than were received, which
                // would otherwise make the String constructor throw.
                if (value.length >= size + 1)
                {
                    return new String(value, 1, size, Charset.forName("UTF-8"));
                }
            }
        }
        return null;
    }

    /**
     * Public entry point for the same signed-hundredths decoding that the bindings use.
     */
    public static Double decodeTemperature(byte[] value)
    {
        return readTemperature(value);
    }

    /**
     * For example, Calendar.SUNDAY (1) gives ((1 - 2 + 7) % 7) + 1 = 7, and MONDAY (2) gives 1.
     */
    private static int toDayOfWeekIndex(int dow)
    {
        // cal: 1=su | 2=mo | .. | 6=fr | 7=sa
        // device: 1=mo | 2=tu | .. | 5=fr | 6=sa | 7=su
        return ((dow - 2 + 7) % 7) + 1;
    }

    /**
     * Writes six bytes starting at offset: second, minute, hour, weekday together with day of
     * month, month 1..12, and year minus 2000. The buffer must have room for offset + 6 bytes.
     */
    public static void writeDate(Date instance, byte[] buffer, int offset)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(instance);
        // Calendar fields are computed when first read, so the zone change takes effect before the
        // get calls and every field is in UTC.
        c.setTimeZone(TimeZone.getTimeZone("UTC"));

        int year = c.get(Calendar.YEAR) - 2000;
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DATE);
        int day = toDayOfWeekIndex(c.get(Calendar.DAY_OF_WEEK));
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        // Byte order matches what decodeDate reads back.
        buffer[offset + 0] = (byte) second;
        buffer[offset + 1] = (byte) minute;
        buffer[offset + 2] = (byte) (0 | (hour & 0x3F));
        // The weekday (1..7) goes in bits 5..7 and the day of month in bits 0..4; for example
        // weekday 3 with date 15 gives (3 << 5) | 15 = 0x6F.
        buffer[offset + 3] = (byte) ((day << 5) | (date & 0x1F));
        buffer[offset + 4] = (byte) (month + 1);
        buffer[offset + 5] = (byte) year;
    }

    /**
     * Returns a fresh six-byte array in the layout written by writeDate.
     */
    public static byte[] encodeDate(Date date)
    {
        byte[] buffer = new byte[6];
        writeDate(date, buffer, 0);
        return buffer;
    }

    /**
     * Returns null when fewer than offset + 6 bytes are available. Otherwise it rebuilds a UTC
     * time from the six-byte layout with no milliseconds.
     */
    public static Date decodeDate(byte[] buffer, int offset)
    {
        if (buffer == null || buffer.length < offset + 6)
        {
            return null;
        }

        int second = buffer[offset + 0] & 0xFF;
        int minute = buffer[offset + 1] & 0xFF;
        int hour = buffer[offset + 2] & 0xFF;
        int day = buffer[offset + 3] & 0xFF;
        int month = buffer[offset + 4] & 0xFF;
        // The year byte is read unsigned, so years 2000..2255 can be expressed.
        int year = 2000 + (buffer[offset + 5] & 0xFF);

        Calendar c = Calendar.getInstance();

        // Ensure no milliseconds are included
        c.clear();

        // The zone must be set before the fields, so the values are read as UTC rather than as the
        // default zone.
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Masking drops the weekday bits from the date byte and the top bits of the hour byte; for
        // example 0x6F gives date 15. The month is converted to Calendar's 0-based form.
        c.set(year, month - 1, day & 0x1F, hour & 0x3F, minute, second);
        return c.getTime();
    }

    /**
     * Both early returns skip dataModel.clear(), so the values stay in the model when no house is
     * selected or the room is missing or not a Thermostat.
     */
    @Override
    public void applyMappings(DeviceDataModel dataModel)
    {
        House house = HouseManager.getInstance().getSelectedHouse();
        if (house == null)
        {
            Log.d("DominionMapping", "Ignoring mapping call since no house is selected");
            return;
        }

        final Room room = house.getDevice(roomId);
        if (room == null || !(room instanceof Thermostat))
        {
            Log.d("DominionMapping", "Ignoring mapping call since room wasn't found, roomId=" + roomId);
            return;
        }

        // A one-element array is used because the anonymous visitor can only capture an
        // effectively final local, yet must record changes.
        final boolean[] hasChanged = new boolean[1];

        dataModel.forEachPresent(new DeviceDataModel.ValueVisitor()
        {
            @Override
            public void accept(int entityId, int registerId, byte[] value)
            {
                // Linear scan over the table; the first binding whose entity code and register
                // code both match handles the value.
                for (int i = 0; i < BINDINGS.length; ++i)
                {
                    Binding binding = BINDINGS[i];
                    if (entityId == binding.deviceType.code && registerId == binding.register.code)
                    {
                        // The OR keeps the flag set once any applier has reported a change.
                        hasChanged[0] |= binding.parser.apply((Thermostat) room, value);
                        break;
                    }
                }
                // Integer.valueOf selects remove(Object); a plain int would call remove(int index)
                // and remove by position or throw.
                pendingIds.remove(Integer.valueOf(registerId));
            // Once the list is empty this call repeats for every later visited value, including on
            // later applyMappings calls.
            if (pendingIds.size() == 0) { InitialSync.complete(); }
            }
        });

        // The controller refresh runs once per batch, after all values are applied, and only when
        // at least one applier returned true.
        if (hasChanged[0])
        {
            HeatingController controller = HeatingController.getInstance();
            controller.updateMode();
            controller.refresh();
        }
        // Clearing the model after the values are applied means they are not applied again on the
        // next call.
        dataModel.clear();
    }

    /**
     * One row of the lookup table: the entity type and register that identify an incoming value,
     * and the applier that decodes it into the room.
     */
    private static class Binding
    {
        final DominionDeviceType deviceType;
        final PropertyId register;
        final Applier<Thermostat> parser;

        public Binding(DominionDeviceType deviceType, PropertyId register, Applier<Thermostat> parser)
        {
            this.deviceType = deviceType;
            this.register = register;
            this.parser = parser;
        }
    }
}
