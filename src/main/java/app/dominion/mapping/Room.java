/*
 * Abstract base holding one room's stored values; subclasses supply the peer id, the owning house
 * and the control writer. The value fields have plain setters with no checks, while isConnectedNow
 * asks the shared ConnectManager about the subclass's peer id on every call. Equality and hashing
 * use only the id, so a renamed or re-zoned room stays equal to its earlier form.
 */
package app.dominion.mapping;

import app.client.ConnectManager;
import app.wifi.ThermostatControl;

import java.util.List;

/**
 * A room of a house: the paired device's row (id, name, zone, sort order) and the state the
 * screens share (control source, week schedule, connection). Equal by id.
 */
public abstract class Room {

    /**
     * Device alarms in the bit order of SYSTEM_ALARM_INFO: bit n is values()[n].
     */
    public enum DeviceAlarm {
        /**
         * Bit n of the alarm mask is values()[n], so a mask of 5 (bits 0 and 2) means DISCONNECTED
         * and OVERHEAT; reordering these changes decoding.
         */
        DISCONNECTED,
        SHORT_CIRCUITED,
        OVERHEAT,
        UNRECOVERABLE
    }

    /**
     * Compared ignoring case, so "living" also matches; a null zone gives false.
     */
    private static final String LIVING_ZONE = "Living";

    private final int id;
    private String name;
    private String zone;
    private int sortOrder;
    /** Configuring until the device reports its control source. */
    private ControlSource controlSource = ControlSource.Configuring;
    /**
     * Null until setSchedule runs; the list is kept as passed.
     */
    private List<List<ModeSchedule>> schedule;
    private double temperature;
    private double setpoint;
    private double minSetpoint;
    private double maxSetpoint;

    public Room(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public boolean isLivingRoom() {
        return LIVING_ZONE.equalsIgnoreCase(zone);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public ControlSource getControlSource() {
        return controlSource;
    }

    public void setControlSource(ControlSource controlSource) {
        this.controlSource = controlSource;
    }

    /**
     * Seven day lists, Monday first; null until a schedule is known.
     */
    public List<List<ModeSchedule>> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<List<ModeSchedule>> schedule) {
        this.schedule = schedule;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getSetpoint() {
        return setpoint;
    }

    public void setSetpoint(double setpoint) {
        this.setpoint = setpoint;
    }

    public void setMinSetpoint(double minSetpoint) {
        this.minSetpoint = minSetpoint;
    }

    public void setMaxSetpoint(double maxSetpoint) {
        this.maxSetpoint = maxSetpoint;
    }

    /**
     * Return the limits set by setMinSetpoint and setMaxSetpoint; both are 0.0 until set.
     */
    public double getMinTemperature() {
        return minSetpoint;
    }

    public double getMaxTemperature() {
        return maxSetpoint;
    }

    /**
     * True while the room's device has a live peer connection.
     */
    public boolean isConnectedNow() {
        // Checked live on each call; nothing is cached here.
        return ConnectManager.getInstance().isPeerConnected(getPeerId());
    }

    public abstract String getPeerId();

    public abstract House getHouse();

    /**
     * The writer that sends this room's settings to its device.
     */
    public abstract ThermostatControl createControl();

    @Override
    public boolean equals(Object obj) {
        // Only the id counts; name, zone and other state are ignored, matching hashCode.
        return obj instanceof Room && ((Room) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
