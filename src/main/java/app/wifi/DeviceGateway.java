/*
 * Singleton plus static helpers that build a MessageWriter record for one device property and hand
 * it to ConnectManager. The instance setters target one peer by id, while the static send and
 * startSoftwareUpdate broadcast to all connected peers. The boolean and string setters reduce to
 * the byte and byte-array setters, and each call sends its own message.
 */
package app.wifi;

import app.client.ConnectManager;
import app.client.MessageWriter;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.PropertyId;

import com.obronex.cumulus.logging.Logger;

/**
 * Writes single device properties: each write is one MessageWriter record sent to the peer.
 */
public class DeviceGateway {

    /**
     * The commands of SCHEDULER_CONTROL_MODE; the ordinal is the byte on the wire.
     */
    public enum ControlMode {
        /**
         * Order matters: moving or inserting a constant changes the byte sent for every later one.
         * For example, RELAY_ON is 8 and RELAY_OFF is 9.
         */
        WEEKLY_SCHEDULE_ON,
        WEEKLY_SCHEDULE_OFF,
        OFF_STATE_ON,
        OFF_STATE_OFF,
        TEMPORARY_HOME_ON,
        TEMPORARY_HOME_OFF,
        FROST_PROTECTION_ON,
        FROST_PROTECTION_OFF,
        RELAY_ON,
        RELAY_OFF
    }

    private static final DeviceGateway INSTANCE = new DeviceGateway();

    public static DeviceGateway getInstance() {
        return INSTANCE;
    }

    /**
     * Sends a prepared message to every connected thermostat.
     */
    public static void send(MessageWriter writer) {
        ConnectManager.getInstance().broadcast(writer);
    }

    /**
     * Marks the start of a batch of writes in the log.
     */
    public static void beginUpdate() {
        Logger.log("Sending pending adjustments");
    }

    public static void setLogging(int minutes) {
        Logger.setLogging(minutes);
    }

    /**
     * Asks every connected thermostat to check for a software update.
     */
    public static void startSoftwareUpdate() {
        MessageWriter writer = new MessageWriter();
        // Writes value 1 to the check-for-update property and broadcasts it to every connected
        // peer, not to a single one.
        writer.writeByte(DominionDeviceType.SOFTWAREUPDATE.code, PropertyId.SOFTWAREUPDATE_CHECK_FOR_UPDATE.code, 1);
        send(writer);
    }

    public void setByteProperty(String peerId, DominionDeviceType device, PropertyId property, byte value) {
        MessageWriter writer = new MessageWriter();
        writer.writeByte(device.code, property.code, value);
        ConnectManager.getInstance().sendToPeer(peerId, writer);
    }

    public void setBooleanProperty(String peerId, DominionDeviceType device, PropertyId property, boolean value) {
        // True is sent as byte 1 and false as 0.
        setByteProperty(peerId, device, property, (byte) (value ? 1 : 0));
    }

    /**
     * Temperatures go out as signed hundredths of a degree, as DominionMapping reads them.
     */
    public void setDoubleProperty(String peerId, DominionDeviceType device, PropertyId property, double value) {
        MessageWriter writer = new MessageWriter();
        // Example: 21.456 gives Math.round(2145.6) = 2146, and -5.5 gives -550.
        writer.writeInt16(device.code, property.code, (int) Math.round(value * 100));
        ConnectManager.getInstance().sendToPeer(peerId, writer);
    }

    public void setStringProperty(String peerId, DominionDeviceType device, PropertyId property, String value) {
        // value must not be null; it is encoded as UTF-8 and sent as a byte-array property.
        setBytesProperty(peerId, device, property, value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public void setBytesProperty(String peerId, DominionDeviceType device, PropertyId property, byte[] value) {
        MessageWriter writer = new MessageWriter();
        writer.writeBytes(device.code, property.code, value);
        ConnectManager.getInstance().sendToPeer(peerId, writer);
    }
}
