/*
 * Declares what the rest of the app can ask of a home: its rooms and thermostats, its id and name,
 * its notification mask, its clock and time zone, and a way to push its state through a
 * ConnectManager. HouseManager and LivingZoneSync reach the selected house only through these
 * methods.
 */
package app.dominion.mapping;

import app.client.ConnectManager;
import app.schedule.QuarterHourSlot;
import app.wifi.ThermostatListener;

import java.util.List;
import java.util.TimeZone;

public interface House {
    void updateRoom(Room device);
    /**
     * HouseManager.clearSelection calls this after dropping every connection and choosing a house
     * again.
     */
    void applyRequest(ConnectManager connectManager);
    void removeDevice(Room device);
    void setName(String name);
    void setNotificationMask(int mask);
    boolean hasDevice(Room device);
    boolean canEditUsers();

    int getId();
    int getNotificationMask();

    long getClockMillis();

    Room getDevice(int index);
    List<QuarterHourSlot> getAlarmSources();
    List<Thermostat> getThermostatList();
    List<Thermostat> getThermostats();
    List<Thermostat> getThermostatsSorted();
    boolean isDeviceOwned(Room device);

    String getNameText();

    ControlSource getModeAt(int index);
    ThermostatListener getSettings();
    TimeZone getTimeZone();
}
