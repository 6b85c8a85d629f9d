/*
 * Holds the last known state of one thermostat as a Room: temperatures for each mode, floor
 * limits, schedules, the override window, relay and energy counters, and the setup chosen at first
 * use. Getters turn this state into setpoint limits, the current target and measured temperature,
 * and the mode for a quarter-hour slot. Time-dependent answers use the device time captured by
 * setDeviceTime, not the phone clock. Setting either stored weekly schedule merges both into the
 * Room schedule.
 */
package app.dominion.mapping;

import app.wifi.DominionThermostatControl;
import app.wifi.ThermostatControl;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import app.control.OverrideSource;
import app.control.SetpointSource;
import app.control.TemperatureSource;
import app.capability.HeatingSource;
import app.capability.WindowSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Thermostat extends Room implements SetpointSource, OverrideSource, TemperatureSource, OverrideWindow, HeatingSource, WindowSource {
    private double atHomeTemp;
    private double awayTemp;

    public void setChildLock(boolean childLock) {
        this.childLock = childLock;
    }

    public boolean isChildLock() {
        return childLock;
    }

    private boolean childLock;

    private double manualTemp;
    private double vacationTemp;
    private double pauseTemp;
    private double temporaryAtHomeTemp;
    private double temperatureWarning;
    private double roomTemperature;
    private double floorTemperature;
    private double minFloorTemp;
    private double maxFloorTemp;
    private List<List<ModeSchedule>> primarySchedule;
    private List<List<ModeSchedule>> secondarySchedule;

    private int buildNumber;

    private String hardwareVersion;

    private boolean livingZone;
    private boolean timedOverride;
    private boolean overrideActive;
    private boolean windowOpen;
    /**
     * Holds the array passed to setAlarmList as it is, so getAlarms returns that same array.
     */
    private DeviceAlarm[] alarms;
    private long energyConsumption7Days;
    public boolean isSafetyLock() {
        return safetyLock;
    }
    private boolean safetyLock;
    private long systemRuntime;
    private long syncTime;
    private HomeImpl house;
    private RequestState requestState;
    public void setSafetyLock(boolean safetyLock) {
        this.safetyLock = safetyLock;
    }

    public void setHeating(boolean heating) {
        this.heating = heating;
    }

    private boolean heating;

    public long getRelayCount() {
        return relayCount;
    }

    private long relayCount;

    public long getRelayOnTime() {
        return relayOnTime;
    }

    private long relayOnTime;
    private int relayMode;

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSystemRuntime(long systemRuntime) {
        this.systemRuntime = systemRuntime;
    }

    public long getSystemRuntime() {
        return systemRuntime;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    private String firmwareVersion;

    public String getFirmwareVersion() {
        // Callers get "" instead of null. getMaxSchedulePeriods reads the field directly, so an
        // unset version falls through to the higher limit there.
        if (firmwareVersion == null) {
            return "";
        }
        return firmwareVersion;
    }

    /**
     * Firmware 0.x and firmware 1.0 before build 89 get the lower limit.
     */
    public int getMaxSchedulePeriods() {
        // Examples: "0.9" gives 2; "1.0" with build 88 gives 2 and with build 89 gives 5; "1.1" or
        // no version gives 5.
        String firmwareVersion = this.firmwareVersion;
        if (firmwareVersion != null) {
            if (firmwareVersion.startsWith("0.")) {
                return 2;
            }
            if ("1.0".equals(this.firmwareVersion) && buildNumber < 89) {
                return 2;
            }
        }
        return 5;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public int getWifiSignalStrength() {
        return wifiSignalStrength;
    }

    public void setWifiSignalStrength(int wifiSignalStrength) {
        this.wifiSignalStrength = wifiSignalStrength;
    }

    private int wifiSignalStrength;

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setEnergyConsumption7Days(long energyConsumption7Days) {
        this.energyConsumption7Days = energyConsumption7Days;
    }

    /**
     * Set only by setDeviceTime and never advanced. The override checks and currentDayIndex use
     * this last reported device time, not the current time.
     */
    private Calendar calendar = Calendar.getInstance();

    public long getEnergyConsumption7Days() {
        return energyConsumption7Days;
    }

    public Room.DeviceAlarm[] getAlarms() {
        return alarms;
    }

    public void setAlarmList(Room.DeviceAlarm[] alarms) {
        this.alarms = alarms;
    }

    public boolean isScheduleEnabled() {
        return windowOpen;
    }

    public void setWindowOpen(boolean windowOpen) {
        this.windowOpen = windowOpen;
    }

    public void setRelayCount(long relayCount) {
        this.relayCount = relayCount;
    }

    public void setRelayOnTime(long relayOnTime) {
        this.relayOnTime = relayOnTime;
    }

    /**
     * The index counts quarter hours from midnight, so index 30 is 450 minutes, or 07:30. Any
     * period of today's schedule that contains that minute gives AtHome, whatever mode the period
     * stores. Otherwise, or with no schedule, the result is Away. The schedule must have an entry
     * for each day index from 0 to 6.
     */
    public ControlSource getModeAt(int index) {
        int mins = index * 15;

        List<List<ModeSchedule>> scheduleList = getSchedule();
        if (scheduleList != null) {
            int day = currentDayIndex();
            for (ModeSchedule modeSchedule : scheduleList.get(day)) {
                if (modeSchedule.containsTime(mins)) {
                    return ControlSource.AtHome;
                }
            }
        }
        return ControlSource.Away;
    }

    /**
     * Boxed, so it stays null until setSerialNumber is called.
     */
    private Long serialNumber;

    public Long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    private long clockSkewMillis = 0;
    /**
     * Starts at GMT-08:00. setTimeZoneOffset changes this same object, so any caller holding the
     * result of getTimeZone sees later offsets.
     */
    private TimeZone timeZone = TimeZone.getTimeZone("GMT-08:00");
    private InstallationCode.SelectedSetupValues firstUseConfig;

    public long getEnergyConsumption30Days() {
        return energyConsumption30Days;
    }

    public void setEnergyConsumption30Days(long energyConsumption30Days) {
        this.energyConsumption30Days = energyConsumption30Days;
    }

    private long energyConsumption30Days;

    private boolean floorLimitEnabled;
    private boolean boostActive;
    private Date overrideStart;
    private Date overrideEnd;

    public int getActiveSlot() {
        return activeSlot;
    }

    public void setActiveSlot(int activeSlot) {
        this.activeSlot = activeSlot;
    }

    private int activeSlot;

    public long getClockMillis() {
        // The skew comes from the last setDeviceTime. Example: a device 1000 ms ahead gives now
        // plus 1000.
        return System.currentTimeMillis() + clockSkewMillis;
    }

    /**
     * Sets the device clock; the skew to the local clock is kept for {@link #getClockMillis()}.
     */
    public void setDeviceTime(Date date) {
        clockSkewMillis = date.getTime() - System.currentTimeMillis();
        calendar.setTimeInMillis(date.getTime());
    }

    public void setTimeZoneOffset(int minutes) {
        // Minutes become milliseconds, so 60 gives 3600000 and -480 gives -28800000.
        timeZone.setRawOffset(minutes * 60 * 1000);
    }

    public void setHouse(HomeImpl house) {
        this.house = house;
    }

    @Override
    public HomeImpl getHouse() {
        return house;
    }

    public void setRequestState(RequestState requestState) {
        this.requestState = requestState;
    }

    public RequestState getRequestState() {
        return requestState;
    }

    public void setRelayMode(int mask) {
        this.relayMode = mask;
    }

    public int getRelayMode() {
        return relayMode;
    }

    public boolean isForecastEnabled() {
        return forecastEnabled;
    }

    public void setForecastEnabled(boolean forecastEnabled) {
        this.forecastEnabled = forecastEnabled;
    }

    private boolean forecastEnabled;

    private int brightness;
    private boolean windowOpenDetection;

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public boolean isWindowOpenDetectionEnabled() {
        return windowOpenDetection;
    }

    public void setWindowOpenDetection(boolean windowOpenDetection) {
        this.windowOpenDetection = windowOpenDetection;
    }

    public boolean isLivingZone() {
        return livingZone;
    }

    public void setLivingZone(boolean livingZone) {
        this.livingZone = livingZone;
    }

    public void setOverrideWindow(Date startTime, Date endTime) {
        this.overrideStart = startTime;
        this.overrideEnd = endTime;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public Date getOverrideStartTime() {
        // The start time is only reported while the device time is before the end. No end time, or
        // a device time at or after it, gives null, even when a start is stored.
        if (overrideEnd != null && calendar != null) {
            if (calendar.getTime().before(overrideEnd)) {
                return overrideStart;
            }
        }

        return null;
    }

    @Override
    public Date getOverrideEndTime() {
        // Follows the same rule as getOverrideStartTime, so the pair is either both available or
        // both null together.
        if (overrideEnd != null && calendar != null) {
            if (calendar.getTime().before(overrideEnd)) {
                return overrideEnd;
            }
        }

        return null;
    }

    public void setTimedOverride(boolean override) {
        this.timedOverride = override;
    }

    public boolean isFloorLimitEnabled() {
        return floorLimitEnabled;
    }

    public void setFloorLimitEnabled(boolean floorLimitEnabled) {
        this.floorLimitEnabled = floorLimitEnabled;
    }

    public void setBoostActive(boolean activated) {
        this.boostActive = activated;
    }

    public boolean isBoostActive() {
        return boostActive;
    }

    public double getRoomTemperature() {
        return roomTemperature;
    }

    public void setRoomTemperature(double temperature) {
        this.roomTemperature = temperature;
    }

    /**
     * Returns true if this living zone thermostat is scheduled to be heating now.
     * @return True if this device is scheduled to be heating now.
     */
    public boolean isHeatingScheduled() {
        // Relay mode 1 forces true and 2 forces false. Mode 0, or any other value, falls back to
        // the heating flag. A thermostat outside the living zone is always false.
        if (isLivingZone()) {
            switch (getRelayMode()) {
                case 1: // always on
                    return true;

                case 2: // always off
                    return false;

                default:
                case 0:
                    return heating;
            }
        }

        return false;
    }

    public void setTemperatureWarning(double temperature) {
        this.temperatureWarning = temperature;
    }

    public double getAtHomeTemp() {
        return atHomeTemp;
    }

    public void setFirstUseConfig(InstallationCode.SelectedSetupValues config) {
        this.firstUseConfig = config;
    }

    public InstallationCode.SelectedSetupValues getFirstUseConfig() {
        return firstUseConfig;
    }

    /**
     * Installed without a timer: the schedule-driven modes are not offered.
     */
    public boolean isRestricted() {
        return firstUseConfig != null && firstUseConfig.timer == InstallationCode.Timer.OFF;
    }

    public void setAtHomeTempValue(double at_home_temp) {
        this.atHomeTemp = at_home_temp;
    }

    public void setPauseTemp(double temperature) {
        this.pauseTemp = temperature;
    }

    public void setManualTemp(double temperature) {
        this.manualTemp = temperature;
    }

    public void setVacationTemp(double temperature) {
        this.vacationTemp = temperature;
    }

    public double getVacationTemp() {
        return vacationTemp;
    }

    public void setTemporaryAtHomeTemp(double temperature) {
        this.temporaryAtHomeTemp = temperature;
    }

    public void setPrimarySchedule(List<List<ModeSchedule>> schedule) {
        // Collections.unmodifiableList rejects null, so each schedule can only be replaced, never
        // cleared. Only the outer list is wrapped, and the day lists are not.
        this.primarySchedule = Collections.unmodifiableList(schedule);

        mergeSchedules();
    }

    public void setSecondarySchedule(List<List<ModeSchedule>> schedule) {
        this.secondarySchedule = Collections.unmodifiableList(schedule);

        mergeSchedules();
    }

    /**
     * With one schedule missing, the other is used unchanged. With both present, each of the 7
     * days becomes primary periods followed by secondary ones, for example 2 + 1 gives 3 entries.
     * Both must have at least 7 days. The capacity of 5 is only a starting size.
     */
    private void mergeSchedules() {
        if (primarySchedule == null) {
            setSchedule(secondarySchedule);
        } else if (secondarySchedule == null) {
            setSchedule(primarySchedule);
        } else {
            List<List<ModeSchedule>> schedule = new ArrayList<>(7);

            for (int i = 0; i < 7; i++) {
                List<ModeSchedule> scheduleTop = primarySchedule.get(i);
                List<ModeSchedule> scheduleBottom = secondarySchedule.get(i);

                List<ModeSchedule> scheduleCombined = new ArrayList<>(5);
                scheduleCombined.addAll(scheduleTop);
                scheduleCombined.addAll(scheduleBottom);

                schedule.add(scheduleCombined);
            }

            setSchedule(schedule);
        }
    }

    public void setFloorTemperature(double temperature) {
        this.floorTemperature = temperature;
    }

    public double getFloorTemperature() {
        return floorTemperature;
    }

    public void setMinFloorTemp(double temperature) {
        this.minFloorTemp = temperature;
    }

    public void setMaxFloorTemp(double temperature) {
        this.maxFloorTemp = temperature;
    }

    public double getMinFloorTemp() {
        return minFloorTemp;
    }

    public double getMaxFloorTemp() {
        return maxFloorTemp;
    }

    public void setAwayTemp(double temperature) {
        this.awayTemp = temperature;
    }

    public double getAwayTemp() {
        return awayTemp;
    }

    public double getPauseTemp() {
        return pauseTemp;
    }

    /**
     * A living zone thermostat is never reported as connected on its own.
     */
    @Override
    public boolean isConnectedNow() {
        return super.isConnectedNow() && !isLivingZone();
    }

    @Override
    public ThermostatControl createControl() {
        return new DominionThermostatControl(this);
    }

    public static enum RequestState {
        UNKNOWN_REQUEST,
        TIMED_OUT,
        INTERRUPTED,
        IDLE,
        IN_PROGRESS,
        CONFIRMED;

        /**
         * Shifts the byte by 3 onto the six constants: -3 gives UNKNOWN_REQUEST, 0 gives IDLE and
         * 2 gives CONFIRMED. Anything below -3 or above 2 gives null.
         */
        public static RequestState fromByte(byte b) {
            int index = b + 3;
            if (index < 0 || index >= values().length) {
                return null;
            }

            return values()[index];
        }
    }

    @Override
    public double getCurrentSetpoint() {
        // A control source with no SetpointMode falls back to the fixed limit 33.0, matching
        // getSetpointFor without setup data.
        SetpointMode mode = SetpointMode.fromControlSource(getControlSource());

        if (mode != null) {
            return getSetpointFor(mode);
        }

        return 33.0;
    }

    @Override
    public double getCurrentMinimum() {
        // A control source with no SetpointMode gets the default minimum 5.0, the same value
        // getMinimumFor returns for unlisted modes.
        SetpointMode mode = SetpointMode.fromControlSource(getControlSource());

        if (mode != null) {
            return getMinimumFor(mode);
        }

        return 5.0;
    }

    @Override
    public Double getModeTemperature() {
        // A control source not listed here gives null, which is why the return type is a boxed
        // Double.
        switch (getControlSource()) {
            case AtHome:
                return getAtHomeTemp();
            case AtHomeOverride:
                return temporaryAtHomeTemp;
            case Away:
                return getAwayTemp();
            case Manual:
                return manualTemp;
            case Vacation:
                return getVacationTemp();
            case Pause:
                return getPauseTemp();
        }

        return null;
    }

    private int currentDayIndex() {
        // Calendar numbers Sunday as 1 and Monday as 2, so this maps Monday to 0 and Sunday to 6.
        // Sunday: (1 - 2 + 7) % 7 = 6.
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);
        return (calendarDay - 2 + 7) % 7;
    }

    @Override
    public double getSetpointFor(SetpointMode mode) {
        // PAUSE and TEMPERATURE_WARNING have fixed values that do not depend on setup, boost or
        // control mode.
        if (mode == SetpointMode.PAUSE) {
            return 9.0;
        } else if (mode == SetpointMode.TEMPERATURE_WARNING) {
            return 10.0;
        }

        InstallationCode.SelectedSetupValues firstUseConfig = getFirstUseConfig();
        if (firstUseConfig == null) {
            return 33.0;
        }

        InstallationCode.FlooringType flooringType = firstUseConfig.flooringType;
        // The base cap is 33 for hardwood or laminate and 35 for any other flooring. Boost
        // replaces it with 45.
        double maxTemp = (flooringType == InstallationCode.FlooringType.HARDWOOD || flooringType == InstallationCode.FlooringType.LAMINATE) ? 33 : 35;

        if (isBoostActive()) {
            maxTemp = 45;
        }
        InstallationCode.ControlMode controlMode = firstUseConfig.controlMode;
        // Under floor control, MAX_FLOOR gets the cap and every other mode gets the smaller of the
        // cap and maxFloorTemp. Example: flooring other than hardwood or laminate, boost off,
        // maxFloorTemp 28 gives 28 for AT_HOME.
        if (controlMode == InstallationCode.ControlMode.FLOOR) {
            if (mode == SetpointMode.MAX_FLOOR) {
                return maxTemp;
            } else {
                double setpointTemp = getMaxFloorTemp();
                if (setpointTemp < maxTemp) {
                    maxTemp = setpointTemp;
                }
            }
        } else {
            // Under any other control mode the comfort modes get a flat 35. Boost only reaches the
            // MAX_FLOOR result here.
            switch (mode) {
                case AT_HOME:
                case TEMPORARY_AT_HOME:
                case AWAY:
                case VACATION:
                case MANUAL:
                    return 35.0;
                case MIN_FLOOR:
                    return getMaxFloorTemp();
                case MAX_FLOOR:
                    return maxTemp;
                default:
                    return 33.0;
            }
        }

        return maxTemp;
    }

    @Override
    public double getMinimumFor(SetpointMode mode) {
        // Examples: VACATION gives 10, MIN_FLOOR gives 7, MAX_FLOOR gives minFloorTemp with the
        // floor limit enabled and 7 without it, and unlisted modes give 5.
        switch (mode) {
            case TEMPERATURE_WARNING:
                return 0.0;
            case VACATION:
                return 10.0;
            case MIN_FLOOR:
                break;
            case MAX_FLOOR:
                if (isFloorLimitEnabled()) {
                    return getMinFloorTemp();
                }
                break;
            default:
                return 5.0;
        }

        return 7.0;
    }

    @Override
    public double getTemperatureFor(SetpointMode mode) {
        switch (mode) {
            case TEMPERATURE_WARNING:
                return temperatureWarning;
            case AT_HOME:
                return getAtHomeTemp();
            case TEMPORARY_AT_HOME:
                return temporaryAtHomeTemp;
            case AWAY:
                return getAwayTemp();
            case PAUSE:
                return getPauseTemp();
            case VACATION:
                return getVacationTemp();
            case MANUAL:
                return manualTemp;
            case MIN_FLOOR:
                return getMinFloorTemp();
            case MAX_FLOOR:
                return getMaxFloorTemp();
        }

        // Not supported
        return 0.0;
    }

    @Override
    public boolean isLockedOverride() {
        return heating;
    }

    @Override
    public boolean isHeating() {
        return heating;
    }

    @Override
    public boolean isWindowOpen() {
        return windowOpen;
    }

    @Override
    public boolean isOverrideActive() {
        return overrideActive;
    }
    
    public void setOverrideActive(boolean overrideActive) {
        this.overrideActive = overrideActive;
    }

    @Override
    public double getCurrentTemperature() {
        // Floor control uses the floor temperature; any other control mode, or missing setup, uses
        // roomTemperature.
        if (firstUseConfig != null && firstUseConfig.controlMode == InstallationCode.ControlMode.FLOOR) {
            return floorTemperature;
        }

        return roomTemperature;
    }

    public boolean isTimedOverrideActive() {
        // An active timed override with no end time counts as active indefinitely. Otherwise it is
        // active only while the last device time is before the end.
        if (timedOverride) {
            if (overrideEnd == null) {
                return true;
            }

            if (calendar != null) {
                return calendar.getTime().before(overrideEnd);
            }
        }

        return false;
    }

    public String getPeerId() {
        return peerId;
    }

    private final String peerId;

    /**
     * The peer id is fixed at construction. LivingZoneSync uses it to address messages to this
     * thermostat.
     */
    public Thermostat(int id, String peerId, String deviceName) {
        super(id, deviceName);
        this.peerId = peerId;
    }
}
