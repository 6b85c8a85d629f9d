/*
 * Simulates a Transport for seven built-in devices, each backed by a register model stored under
 * the peer id "PEER_ID_<n>", with all work run on the main-looper Handler. openConnection adds a
 * peer record that, 200 ms later, reports the routing state and waits for its initial packet. The
 * self-rescheduling poll task then sends that peer a full register dump once. On every later
 * one-second tick it recomputes the heating mode, nudges the room temperature and sends only the
 * entries written since the last tick. Messages sent through a RoutingSession are parsed back into
 * the same model, so their writes are reported on the next tick.
 */
package app.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.setup.SetupActivity;

import app.melreto.ui.SettingsHelper;
import app.dominion.mapping.ControlSource;
import app.dominion.mapping.DeviceDataModel;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.DominionMapping;
import app.dominion.mapping.ModeSchedule;
import app.dominion.mapping.PropertyId;
import app.dominion.mapping.Thermostat;
import app.wifi.DeviceGateway.ControlMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static app.dominion.mapping.DominionDeviceType.*;
import static app.dominion.mapping.PropertyId.*;

public class DominionDemoClient implements Transport {

    private static DominionDemoClient instance;
    private Handler handler;
    private List<TransportListener> listeners;
    private Map<String, DeviceDataModel> registers;
    private Map<String, PeerRecord> peers;
    private List<Thermostat> devices;
    private Runnable pollTask;
    private HeatingController updater;


    /**
     * Field order matters here: registers and updater must exist before createDefaultDevices,
     * because each createDevice call stores its model in registers and runs updateHeatingMode,
     * which calls updater.
     */
    private DominionDemoClient() {
        new MdgLibInitializer();
        updater = new HeatingController();
        handler = new Handler(Looper.getMainLooper());
        registers = new HashMap<>();
        devices = createDefaultDevices();
        peers = new HashMap<>();
        listeners = new ArrayList<>();
        // One tick per second: UNCONNECTED peers wait for the openConnection callback,
        // AWAITING_INITIAL_PACKET peers get their full dump and become CONNECTED, and CONNECTED
        // peers get a change report.
        pollTask = new Runnable() {
            public void run() {
                for (final PeerRecord peer : peers.values()) {
                    if (ConnectionState.UNCONNECTED != peer.state) {
                        if (ConnectionState.AWAITING_INITIAL_PACKET == peer.state) {
                            sendInitialPacket(peer);
                        } else if (ConnectionState.CONNECTED == peer.state) {
                            final DeviceDataModel model = peer.registers;
                            // The mode and temperature update runs before serialising so its
                            // writes land in this tick's report rather than the next one.
                            updateHeatingMode(model);
                            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // forEachPresent followed by clear reports each written entry once;
                            // entries written afterwards, by the simulation or by sendMessage,
                            // appear on the next tick.
                            model.forEachPresent(createWriter(stream));
                            model.clear();
                            byte[] data = stream.toByteArray();
                            // A tick with no changes sends nothing to listeners.
                            if (data.length > 0) {
                                for (TransportListener listener : listeners) {
                                    listener.onDataReceived(peer.session, data);
                                }
                            }
                        }
                    }
                }
                // Reposting itself keeps the loop going until stop removes the callback.
                handler.postDelayed(this, 1000);
            }
        };
    }

    @Override
    public String getDeviceId() {
        // Returns the same fixed 32-character id on every call.
        return "01234567890123456789012345678901";
    }

    /**
     * Builds the Thermostat object kept in the device list and, separately, a register model
     * filled with the initial value of every register, stored in registers under "PEER_ID_" + id;
     * peers are served only from that model.
     */
    private Thermostat createDevice(final int id, final String title, final String zone, boolean breakout, boolean isSwitch) {
        final String peerId = "PEER_ID_" + id;
        final Thermostat device = new Thermostat(id, peerId, "");
        device.setName(title);
        device.setZone(zone);
        device.setSortOrder(id);
        // Random start temperature anywhere between the device's minimum and maximum.
        device.setTemperature(device.getMinTemperature() + (device.getMaxTemperature() - device.getMinTemperature()) * Math.random());
        device.setControlSource(ControlSource.Away);
        device.setMaxSetpoint(26.0);
        device.setMinSetpoint(17.0);
        device.setSetpoint(23.0);
        final ModeSchedule schedule = new ModeSchedule(ControlSource.AtHome, 60, 660);
        List<ModeSchedule> schedules = new ArrayList<>();
        schedules.add(schedule);
        final List<List<ModeSchedule>> week = new ArrayList<>();
        // All seven days share one list instance, so editing one day's list changes every day.
        for(int i = 0; i < 7 ; i++) week.add(schedules);
        device.setSchedule(week);
        final DeviceDataModel model = new DeviceDataModel();
        /** DEVICE GLOBAL **/
        model.putValue(DEVICEGLOBAL.code, GLOBAL_BRANDID.id, new byte[]{0}, 0, 1);
        /** MDG **/
        writeByte(model, MDG, PropertyId.MDG_PAIRING_COUNT, 0x4);
        // Length-prefixed entries here and below store a single length byte followed by the bytes,
        // e.g. "Casey" becomes 05 followed by its five bytes.
        writeLengthPrefixed(model, MDG, PropertyId.MDG_PAIRING_1_DESCRIPTION, "Jordan".getBytes(Charset.forName("UTF-8")));
        writeLengthPrefixed(model, MDG, PropertyId.MDG_PAIRING_2_DESCRIPTION, "Casey".getBytes(Charset.forName("UTF-8")));
        writeLengthPrefixed(model, MDG, PropertyId.MDG_PAIRING_3_DESCRIPTION, "Morgan".getBytes(Charset.forName("UTF-8")));
        writeLengthPrefixed(model, MDG, PropertyId.MDG_PAIRING_1_ID, new byte[]{0x1});
        writeLengthPrefixed(model, MDG, PropertyId.MDG_PAIRING_2_ID, new byte[]{0x2});
        writeLengthPrefixed(model, MDG, PropertyId.MDG_PAIRING_3_ID, new byte[]{0x3});
        /** DOMINION SYSTEM **/
        writeInt(model, DOMINION_SYSTEM, SYSTEM_RUNTIME_INFO_RELAY_COUNT, 741);
        writeInt(model, DOMINION_SYSTEM, SYSTEM_RUNTIME_INFO_RELAY_ON_TIME, 2575380);
        writeByte(model, DOMINION_SYSTEM, SYSTEM_TIME_ISVALID, 0x1);
        writeDate(model, DOMINION_SYSTEM, SYSTEM_TIME, new Date(System.currentTimeMillis()));
        Calendar cal = Calendar.getInstance();
        // Combined zone and daylight offset in minutes, e.g. UTC+1 with daylight saving gives
        // (3600000 + 3600000) / 1000 / 60 = 120, stored as a two-byte word.
        writeWord(model, DOMINION_SYSTEM, SYSTEM_TIME_OFFSET, (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000 / 60);
        writeLengthPrefixed(model, DOMINION_SYSTEM, SYSTEM_WIZARD_INFO, SettingsHelper.encodeSystemInfo(SetupActivity.defaultSettings));
        writeByte(model, DOMINION_SYSTEM, SYSTEM_HEATING_INFO, 0x0);
        writeByte(model, DOMINION_SYSTEM, SYSTEM_ALARM_INFO, 0x0);
        writeByte(model, DOMINION_SYSTEM, SYSTEM_WINDOW_OPEN, 0x0 /* Demo data: closed windows. */);
        writeByte(model, DOMINION_SYSTEM, SYSTEM_INFO_FORECAST_ENABLED, 0x0);
        // Breakout and switch flags come from the caller; createRoom passes false for both.
        writeByte(model, DOMINION_SYSTEM, SYSTEM_INFO_BREAKOUT, breakout ? 0x1 : 0x0);
        writeByte(model, DOMINION_SYSTEM, SYSTEM_INFO_WINDOW_OPEN_DETECTION, 0x0);
        writeByte(model, DOMINION_SYSTEM, SYSTEM_UI_SAFETY_LOCK, 0x0);
        writeByte(model, DOMINION_SYSTEM, SYSTEM_IS_SWITCH, isSwitch ? 0x1 : 0x0);
        writeByte(model, DOMINION_SYSTEM, SYSTEM_SHOULD_BE_SWITCH, isSwitch ? 0x1 : 0x0);
        writeByte(model, DOMINION_SYSTEM, SYSTEM_UI_BRIGTHNESS, 0x64 /* Brightness is 100% */);
        writeLengthPrefixed(model, DOMINION_SYSTEM, SYSTEM_ROOM_NAME, title.getBytes(Charset.forName("UTF-8")));
        writeLengthPrefixed(model, DOMINION_SYSTEM, SYSTEM_ZONE_NAME, zone.getBytes(Charset.forName("UTF-8")));
        /** DOMINION SCHEDULER **/
        writeByte(model, DOMINION_SCHEDULER, SCHEDULER_CONTROL_INFO, 0x2);
        writeByte(model, DOMINION_SCHEDULER, SCHEDULER_CONTROL_MODE, 0);
        // Multiplication runs before division, so this is 1500 + 50 * n for n in 0..9, giving 1500
        // to 1950; with n = 7 the value is 1850, i.e. 18.50 degrees, as temperatures are kept in
        // hundredths (adjustTemperature writes 100 * degrees).
        int temp = 1500 + 100 * new Random().nextInt(10) / 2;
        writeWord(model, DOMINION_HEATING, HEATING_TEMPERATURE_FLOOR, temp);
        writeWord(model, DOMINION_HEATING, HEATING_TEMPERATURE_ROOM, temp);
        // Setpoints also use hundredths of a degree, e.g. 2100 is 21.00; updateHeatingMode picks
        // one of these by mode.
        writeWord(model, DOMINION_SCHEDULER, SCHEDULER_SETPOINT_COMFORT, 2100);
        writeWord(model, DOMINION_SCHEDULER, SCHEDULER_SETPOINT_ECONOMY, 1800);
        writeWord(model, DOMINION_SCHEDULER, SCHEDULER_SETPOINT_MANUAL, 2200);
        writeWord(model, DOMINION_SCHEDULER, SCHEDULER_SETPOINT_AWAY, 1500);
        writeWord(model, DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FROST_PROTECTION, 700);
        writeWord(model, DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FLOOR_COMFORT, 2000);
        writeByte(model, DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FLOOR_COMFORT_ENABLED, 0x0 /* Floor setpoint not used. */);
        writeWord(model, DOMINION_SCHEDULER, SCHEDULER_SETPOINT_MAX_FLOOR, 3200);
        writeWord(model, DOMINION_SCHEDULER, SCHEDULER_SETPOINT_TEMPORARY, 2100);
        writeByte(model, DOMINION_SCHEDULER, SCHEDULER_AWAY_ISPLANNED, 0x0);
        // Fourteen zero bytes plus the length prefix make the 15-byte entry isAwayActive checks
        // for; zero enable bytes at offsets 1 and 8 leave both dates unset.
        writeLengthPrefixed(model, DOMINION_SCHEDULER, SCHEDULER_AWAY, new byte[14] /* Away disabled. */);
        /** LOGGING **/
        writeInt(model, DOMINION_LOGS, LOG_ENERGY_CONSUMPTION_TOTAL, 2575380);
        writeInt(model, DOMINION_LOGS, LOG_ENERGY_CONSUMPTION_30DAYS, 18420);
        writeInt(model, DOMINION_LOGS, LOG_ENERGY_CONSUMPTION_7DAYS, 4980);
        /** RUNNING SCHEDULE **/
        writeLengthPrefixed(model, DOMINION_SCHEDULER, SCHEDULER_WEEK, SettingsHelper.createWeekSchedule());
        writeLengthPrefixed(model, DOMINION_SCHEDULER, SCHEDULER_WEEK_2, new byte[42] /* No extra periods. */);
        /** WIFI **/
        writeWord(model, WIFI, WIFI_CONNECTED_STRENGTH, -60);

        // Clearing here means the first change report after connecting holds only later writes;
        // the full initial state goes out through buildFullUpdate instead.
        model.clear();
        registers.put(peerId, model);
        // Runs once at creation so the stored mode and heating flag already match the current time
        // and away state.
        updateHeatingMode(model);
        return device;
    }


    /**
     * A peer moves from UNCONNECTED to AWAITING_INITIAL_PACKET in the openConnection callback,
     * then to CONNECTED once sendInitialPacket has sent its dump.
     */
    private enum ConnectionState {UNCONNECTED, AWAITING_INITIAL_PACKET, CONNECTED}

    /**
     * registers is the same model instance held in the registers map, so device state persists
     * across connections to the same peer id.
     */
    private class PeerRecord {
        public RoutingSession session;
        public ConnectionState state;
        public DeviceDataModel registers;
    }

    /**
     * Its peerId stays null until the openConnection callback assigns it, and sendMessage looks up
     * the peer by that id.
     */
    private class RoutingSession implements PeerConnection {
        private String peerId;

        public RoutingSession(String peerId) {
            this.peerId = peerId;
        }

        @Override
        public String getPeerId() {
            return peerId;
        }

        @Override
        public void sendMessage(final MessageWriter writer) {
            // Simulate routing of a message into the peer.
            handler.post(new Runnable() {
                public void run() {
                    // Until the openConnection callback sets peerId this looks up a null key, so
                    // messages sent that early are normally dropped.
                    final PeerRecord peerRecord = peers.get(peerId);
                    if (peerRecord != null) {
                        final DeviceDataModel model = peerRecord.registers;
                        if (model != null) {
                            // The message is a sequence of commands, each starting with a code
                            // byte; parseEntry receives the index after the code and returns where
                            // the next command starts.
                            byte[] message = writer.toByteArray();
                            for (int i = 0; i < message.length; ) {
                                final int code = message[i] & 255;
                                // 0 writes entries, 1 stores a register again so that it is sent back.
                                switch (code) {
                                    case 0:
                                        i = model.parseEntry(message, ++i);
                                        break;
                                    case 1:
                                        final int type = message[i + 1] & 255;
                                        // Property ids are two bytes, low byte first: bytes 01 05
                                        // 34 12 read as type 5, property 0x1234.
                                        final int property = (message[i + 2] & 255) | ((message[i + 3] & 255) << 8);
                                        final byte[] value = model.getValue(type, property);
                                        if (null != value) {
                                            model.putValue(type, property, value, 0, value.length);
                                        }
                                        // Skips the code, type and two property bytes plus one
                                        // further byte that is not read.
                                        i += 5;
                                        break;
                                    default:
                                        Log.d("DominionClientDemo", "Illegal command: " + code);
                                        // An unknown code ends processing of the whole message;
                                        // entries parsed before it stay in the model.
                                        return;
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void sendBytes(byte[] bytes, int offset, int length) {
        }

        /**
         * Removing the record stops both polling and message handling for this peer. It is found
         * by session, as peerId is still null when closed before the delayed runnable.
         */
        @Override
        public void close() {
            peers.values().removeIf(record -> record.session == this);
        }
    }

    /**
     * Sends the full dump, then switches the peer to CONNECTED so later ticks send only changes.
     */
    private void sendInitialPacket(PeerRecord peer) {
        byte[] bytes = buildFullUpdate(peer);
        for (TransportListener listener : listeners) {
            listener.onDataReceived(peer.session, bytes);
        }
        peer.state = ConnectionState.CONNECTED;
    }

    /**
     * Stores the low 16 bits little-endian, e.g. 2100 (0x0834) becomes 34 08; larger values lose
     * their upper bits.
     */
    private void writeWord(final DeviceDataModel model, final DominionDeviceType type, final PropertyId property, int value) {
        byte[] bytes = new byte[]{
                (byte) (value & 255),
                (byte) ((value >> 8) & 255)
        };
        model.putValue(type.code, property.id, bytes, 0, bytes.length);
    }

    /**
     * Four bytes little-endian, e.g. 741 (0x2E5) becomes E5 02 00 00.
     */
    private void writeInt(final DeviceDataModel model, final DominionDeviceType type, final PropertyId property, int value) {
        byte[] bytes = new byte[]{
                (byte) (value & 255),
                (byte) ((value >> 8) & 255),
                (byte) ((value >> 16) & 255),
                (byte) ((value >> 24) & 255)
        };
        model.putValue(type.code, property.id, bytes, 0, bytes.length);
    }

    /**
     * Only the low eight bits are kept, e.g. 0x164 would store 0x64.
     */
    private void writeByte(final DeviceDataModel model, final DominionDeviceType type, final PropertyId property, int value) {
        byte[] bytes = new byte[]{(byte) (value & 255)};
        model.putValue(type.code, property.id, bytes, 0, bytes.length);
    }

    /**
     * The length is stored in one byte, so data must be at most 255 bytes to read back correctly.
     */
    private void writeLengthPrefixed(final DeviceDataModel model, final DominionDeviceType type, final PropertyId property, byte[] data) {
        final byte[] bytes = new byte[data.length + 1];
        bytes[0] = (byte) data.length;
        System.arraycopy(data, 0, bytes, 1, data.length);
        model.putValue(type.code, property.id, bytes, 0, bytes.length);
    }

    private void writeDate(final DeviceDataModel model, final DominionDeviceType type, final PropertyId property, final Date data) {
        byte[] value = DominionMapping.encodeDate(data);
        model.putValue(type.code, property.id, value, 0, value.length);
    }

    public class HeatingController {

        /**
         * Moves the stored room temperature a small random step toward target and sets the heating
         * flag from the result.
         */
        public void adjustTemperature(final DeviceDataModel model, final double target) {
            int code = DOMINION_HEATING.code;
            // Without a decodable room temperature nothing changes, including the heating flag.
            final Double current = DominionMapping.decodeTemperature(model.getValue(code, HEATING_TEMPERATURE_ROOM.id));
            if (current == null) {
                return;
            }
            double newTemp = current;
            double diff = target - current;
            // Moves on about 30% of calls, by at most 0.03 degrees: current 18.50 and target 21.00
            // give diff 2.50, so the new value is 18.53, written as 1853 to both room and floor
            // registers.
            if (diff != 0 && Math.random() > 0.7) {
                double changeDegrees = Math.min(Math.abs(diff), 0.03);
                double signum = Math.signum(diff);
                Log.d("DominionClientDemo", "update: changeDegrees=" + changeDegrees + ", signum=" + signum + ", diff=" + diff);
                newTemp =  current + changeDegrees * signum;
                writeWord(model, DOMINION_HEATING, HEATING_TEMPERATURE_ROOM, (int) (100 * newTemp));
                writeWord(model, DOMINION_HEATING, HEATING_TEMPERATURE_FLOOR, (int) (100 * newTemp));
            }
            // Heating is reported only when more than 0.1 degree below target: 20.95 against 21.00
            // leaves it off.
            boolean wantHeating = target - newTemp > 0.1;
            int heatingFlag = wantHeating ? 0x1 : 0x0;
            // Writing only on change keeps an unchanged flag out of the next change report.
            if (model.getValue(DOMINION_SYSTEM.code, SYSTEM_HEATING_INFO.id)[0] != heatingFlag) {
                writeByte(model, DOMINION_SYSTEM, SYSTEM_HEATING_INFO, heatingFlag);
            }

        }
    }

    /**
     * Resolves the current mode code and steers the temperature toward that mode's setpoint. Codes
     * used: 1 manual, 2 comfort, 3 economy, 4 away, 6 frost protection, 7 off, 8 temporary.
     */
    private void updateHeatingMode(final DeviceDataModel model) {
        try {
            int currentModeInt = model.getValue(DOMINION_SCHEDULER.code, SCHEDULER_CONTROL_INFO.id)[0];
            int newModeInt = currentModeInt;
            // A stored control mode overrides the current code; its byte is used as an index into
            // ControlMode.values(), and an index outside that array throws and is caught below.
            if (model.hasValue(DOMINION_SCHEDULER.code, SCHEDULER_CONTROL_MODE.id)) {
                final int controlModeInt = model.getValue(DOMINION_SCHEDULER.code, SCHEDULER_CONTROL_MODE.id)[0];
                final ControlMode controlMode = ControlMode.values()[controlModeInt];
                switch (controlMode) {
                    case OFF_STATE_ON:
                        newModeInt = 0x7 /* 7 Means off */;
                        break;
                    case WEEKLY_SCHEDULE_OFF:
                        newModeInt = 0x1 /* 1 Means manual mode*/;
                        break;
                    case TEMPORARY_HOME_ON:
                        newModeInt = 0x8 /* 8 means Temporary */;
                        break;
                    case FROST_PROTECTION_ON:
                        newModeInt = 0x6 /* 6 Means frost protection */;
                        break;
                    default:
                        newModeInt = 0x2 /* Undecided, based on scheduler */;
                        break;
                }
            }
            // Is the device set to weekly schedule on or away mode, compute what the mode should actually be?
            if ((newModeInt == 0x2) || (newModeInt == 0x3) || (newModeInt == 0x4)) {
                if (isAwayActive(model)) {
                    newModeInt  = 0x4;
                } else {
                    newModeInt = computeScheduledMode(model);
                }
            }
            if (currentModeInt != newModeInt) {
                // Mode has changed. Store back new mode, and compute new setpoint.
                writeByte(model, DOMINION_SCHEDULER, SCHEDULER_CONTROL_INFO, newModeInt);
            }
            // Off (7) and any unrecognised code pick no setpoint, so the temperature is left as it
            // is.
            final PropertyId setpointProperty;
            switch (newModeInt) {
                case 0x2:
                    setpointProperty = SCHEDULER_SETPOINT_COMFORT;
                    break;
                case 0x3:
                    setpointProperty = SCHEDULER_SETPOINT_ECONOMY;
                    break;
                case 0x4:
                    setpointProperty = SCHEDULER_SETPOINT_AWAY;
                    break;
                case 0x1:
                    setpointProperty = SCHEDULER_SETPOINT_MANUAL;
                    break;
                case 0x6:
                    setpointProperty = SCHEDULER_SETPOINT_FROST_PROTECTION;
                    break;
                case 0x7:
                    setpointProperty = null;
                    break;
                case 0x8:
                    setpointProperty = SCHEDULER_SETPOINT_TEMPORARY;
                    break;
                default:
                    setpointProperty = null;
            }
            if (setpointProperty != null) {
                final byte[] setpointData = model.getValue(DOMINION_SCHEDULER.code, setpointProperty.id);

                final Double target = DominionMapping.decodeTemperature(setpointData);
                if (target != null) {
                    updater.adjustTemperature(model, target);
                }
            }
        } catch (Exception e) {
            Log.d("DominionClientDemo", "Error while trying to do update. Ignoring.", e);
        }

    }

    /**
     * Starts with a 0 byte, the same code sendMessage treats as an entry command, followed by
     * every stored entry in createWriter's layout.
     */
    private byte[] buildFullUpdate(PeerRecord peer) {
        DeviceDataModel model = peer.registers;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0);
        model.forEachValue(createWriter(stream));
        return stream.toByteArray();
    }

    /**
     * Each entry becomes type byte, property low byte, property high byte, length byte, value;
     * type 3, property 0x0105 and value {02} give 03 05 01 01 02. write(int) keeps only the low
     * eight bits, so a type or length above 255 wraps.
     */
    private DeviceDataModel.ValueVisitor createWriter(final ByteArrayOutputStream stream) {
        return new DeviceDataModel.ValueVisitor() {
            public void accept(int type, int property, byte[] value) {
                stream.write(type);
                stream.write(property & 255);
                stream.write((property >> 8) & 255);
                stream.write(value.length);
                stream.write(value, 0, value.length);
            }
        };
    }

    /**
     * Returns comfort (2) when the current minute of day falls inside any period scheduled for
     * today, otherwise economy (3).
     */
    private byte computeScheduledMode(final DeviceDataModel model) {
        Calendar cal = Calendar.getInstance();
        // Minutes since midnight, e.g. 07:30 gives 450.
        final int currentTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // Shifts Calendar's Sunday=1 numbering so Monday is 0 and Sunday is 6: Sunday gives (1 - 2
        // + 7) % 7 = 6.
        final int day = (cal.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
        final byte[] weekData = model.getValue(DOMINION_SCHEDULER.code, SCHEDULER_WEEK.id);
        final List<List<ModeSchedule>> week = DominionMapping.decodeWeek(weekData, 2);
        for (ModeSchedule schedule : week.get(day)) {
            if (schedule.containsTime(currentTime)) {
                return 0x2 /* Comfort */;
            }
        }
        return 0x3 /* Economy */;
    }

    /**
     * Lazily creates the single instance; building it creates the devices, but polling waits for
     * start.
     */
    public static DominionDemoClient getInstance() {
        if (instance == null) {
            instance = new DominionDemoClient();
        }
        return instance;
    }

    @Override
    public void stop() {
        // Only the poll task is removed; already posted connection and message callbacks still
        // run.
        handler.removeCallbacks(pollTask);
    }


    @Override
    public void start() {
        // Listeners hear control_connected after 200 ms, before the first poll tick at 500 ms.
        handler.postDelayed(pollTask, 500);
        handler.postDelayed(new Runnable() {
            public void run() {
                for (TransportListener listener : listeners) {
                    listener.onControlStateChanged(ConnectionEvent.control_connected);
                }
            }
        }, 200);
    }

    @Override
    public void removeListener(TransportListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void enablePairingMode(int seconds) {
        // Pairing and local calls have no effect here beyond a log line.
        Log.d("DominionClientDemo", "Ignoring call to enable pairing mode");
    }

    @Override
    public void pairRemote(String otp) {
        Log.d("DominionClientDemo", "Ignoring remote pair");
    }

    @Override
    public void disablePairingMode() {
        Log.d("DominionClientDemo", "Ignoring call to disablePairingMode");
    }

    @Override
    public void addListener(TransportListener listener) {
        listeners.add(listener);
    }

    @Override
    public void placeLocalCall(String peerId, String protocol, String address, int port, int timeoutSeconds) {
        Log.d("DominionClientDemo", "Ignoring local call");
    }

    @Override
    public PeerConnection openConnection(final String peerId, final String protocol, final int timeoutSeconds) {
        final RoutingSession peer = new DominionDemoClient.RoutingSession(null);
        final DominionDemoClient.PeerRecord connection = new DominionDemoClient.PeerRecord();
        connection.session = peer;
        connection.state = ConnectionState.UNCONNECTED;
        // Null for any id other than PEER_ID_1 to PEER_ID_7, which the callback reports as
        // routing_peer_not_available.
        connection.registers = registers.get(peerId);
        // A second open for the same id replaces the earlier record, so the old session no longer
        // receives data.
        peers.put(peerId, connection);
        handler.postDelayed(new Runnable() {
            public void run() {
                RoutingState routingState = RoutingState.routing_connected;
                if (connection.registers == null) {
                    routingState = RoutingState.routing_peer_not_available;
                    peers.remove(peerId);
                }
                for (TransportListener listener : listeners) {
                    // Listeners are notified before peerId is set, so getPeerId on the session
                    // returns null during this call.
                    listener.onPeerStateChanged(peer, routingState);
                }
                peer.peerId = peerId;
                connection.state = DominionDemoClient.ConnectionState.AWAITING_INITIAL_PACKET;
            }
        }, 200);
        return peer;
    }

    /**
     * Away holds only when planned and the stored period has started and not ended; a period found
     * to have ended clears the planned flag.
     */
    private boolean isAwayActive(DeviceDataModel model) {
        final Date now = new Date(System.currentTimeMillis());
        boolean isAwayPlanned = model.getValue(DOMINION_SCHEDULER.code, SCHEDULER_AWAY_ISPLANNED.id)[0] == 0x1 /* 0x1 means away is planned */;
        boolean isAwayFromDate = true;
        boolean isAwayToDate = true;
        if (isAwayPlanned) {
            final byte[] entry = model.getValue(DOMINION_SCHEDULER.code, SCHEDULER_AWAY.id);
            // Entry byte 0 is the length prefix; byte 1 enables the start date at offset 2 and
            // byte 8 the end date at offset 9. A missing start counts as already started and a
            // missing end as never ending.
            if (entry.length == 15 /* Sanity check for length */) {
                final Date awayFrom = (entry[1]) == 0x0 ? null : DominionMapping.decodeDate(entry, 2);
                final Date awayTo = entry[8] == 0x0 ? null : DominionMapping.decodeDate(entry, 9);
                isAwayFromDate = awayFrom == null || now.after(awayFrom);
                isAwayToDate = awayTo != null && now.after(awayTo);
            }
            // When the length check fails both flags stay true, so the plan is cleared as if it
            // had ended.
            if (isAwayFromDate && !isAwayToDate) {
                return true;
            } else if (isAwayFromDate && isAwayToDate) {
                writeByte(model, DOMINION_SCHEDULER, SCHEDULER_AWAY_ISPLANNED, 0x0);
            }
        }
        return false;
    }

    /**
     * Five rooms with both flags off, then two devices with breakout set, of which only "Outdoor
     * lights" is a switch; ids 1 to 7 become peer ids PEER_ID_1 to PEER_ID_7.
     */
    private ArrayList<Thermostat> createDefaultDevices() {
        ArrayList<Thermostat> list = new ArrayList<>();
        list.add(createRoom(1, "Living room", "Living"));
        list.add(createRoom(2, "Kitchen", "Living"));
        list.add(createRoom(3, "Dining room", "Living"));
        list.add(createRoom(4, "Conservatory", "None"));
        list.add(createRoom(5, "Master bedroom", "None"));
        list.add(createDevice(6, "Outdoor lights", "None", true, true));
        list.add(createDevice(7, "Entrance lamp", "None", true, false));
        return list;
    }

    private Thermostat createRoom(int id, String title, String zone) {
        return createDevice(id, title, zone, false, false);
    }

    /**
     * Copies carry only id, peer id, name and zone, and changing them does not touch the simulated
     * devices.
     */
    public List<Thermostat> getDeviceSnapshots() {
        ArrayList<Thermostat> devices = new ArrayList<>(this.devices.size());
        for (Thermostat origDevice : this.devices) {
            Thermostat device = new Thermostat(origDevice.getId(), origDevice.getPeerId(), origDevice.getName());
            device.setZone(origDevice.getZone());
            devices.add(device);
        }
        return devices;
    }

}
