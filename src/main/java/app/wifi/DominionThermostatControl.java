/*
 * Turns ThermostatControl commands for one thermostat into property writes through the
 * DeviceGateway singleton, each addressed by the thermostat's peer id, a device type (scheduler,
 * system, heating, software update or Wi-Fi) and a property id. Mode switches are sent as a
 * ControlMode ordinal in the scheduler's control-mode byte. Weekly schedules are copied, sorted
 * per day by start time, encoded with ScheduleEncoder and written as one or two byte properties.
 * On a restricted thermostat the temporary-home, weekly-schedule and frost-protection switches
 * only call checkSupported and send nothing.
 */
package app.wifi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.dominion.mapping.ControlSource;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.DominionMapping;
import app.dominion.mapping.ModeSchedule;
import app.dominion.mapping.PropertyId;
import app.dominion.mapping.SetpointMode;
import app.dominion.mapping.Thermostat;
import app.melreto.ui.SettingsHelper;
import app.wifi.DeviceGateway.ControlMode;

public class DominionThermostatControl extends ThermostatControl {

	private final Thermostat thermostat;
	/**
	 * The gateway singleton is fetched once per instance at construction.
	 */
	private DeviceGateway deviceWriter = DeviceGateway.getInstance();

	private final ScheduleEncoder scheduleEncoder = new ScheduleEncoder();

	public DominionThermostatControl(Thermostat thermostat) {
		super();
		this.thermostat = thermostat;
	}

	/**
	 * Each day's list is copied before sorting, so the caller's lists keep their order.
	 */
	void sendWeeklySchedule(List<List<ModeSchedule>> weekSchedulePortions) {

		// Sort each day's entries by start time before encoding

		List<List<ModeSchedule>> sortedSchedulePortions = new ArrayList<List<ModeSchedule>>(7);
		for (List<ModeSchedule> schedulePortion : weekSchedulePortions) {
			ArrayList<ModeSchedule> listCopy = new ArrayList<ModeSchedule>(schedulePortion);
			Collections.sort(listCopy, new Comparator<ModeSchedule>() {

				@Override
				public int compare(ModeSchedule lhs, ModeSchedule rhs) {
					// Ascending by start; Collections.sort is stable, so entries with equal starts
					// keep their relative order.
					return Integer.valueOf(lhs.getStart()).compareTo(rhs.getStart());
				}
			});
			sortedSchedulePortions.add(listCopy);
		}

		// Thermostats with five schedule periods also get a second block, encoded with different
		// arguments and written to SCHEDULER_WEEK_2 before the main block.
		if(thermostat.getMaxSchedulePeriods() == 5) {
			byte[] dominionSchedule = scheduleEncoder.encode(sortedSchedulePortions, 3, 2);
			deviceWriter.setBytesProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_WEEK_2, dominionSchedule);
		}

		// The main week block is sent for every thermostat.
		byte[] dominionSchedule = scheduleEncoder.encode(sortedSchedulePortions, 2, 0);
		deviceWriter.setBytesProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_WEEK, dominionSchedule);
	}

	@Override
	public void setFloorComfortEnabled(boolean enabled) {
		deviceWriter.setBooleanProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_SETPOINT_FLOOR_COMFORT_ENABLED, enabled);
	}

	@Override
	public void setForecastEnabled(boolean enabled) {
		deviceWriter.setBooleanProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_INFO_FORECAST_ENABLED, enabled);

	}

	@Override
	public void setOffState(boolean state) {
		// The byte sent is the enum ordinal, so reordering the ControlMode constants changes what
		// the device receives.
		byte controlWord = (byte) (state ? ControlMode.OFF_STATE_ON.ordinal() : ControlMode.OFF_STATE_OFF.ordinal());
		deviceWriter.setByteProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_CONTROL_MODE, controlWord);
	}

	@Override
	public void setTemporaryHome(boolean value) {
		if (thermostat.isRestricted()) {
			// checkSupported throws only in restricted configuration; otherwise this call returns
			// without writing anything.
			checkSupported();
		} else {
			// Before switching temporary home on, the temporary setpoint is first set to the
			// at-home temperature, so the device has it when the mode changes.
			if (value)
				setSetpoint(SetpointMode.TEMPORARY_AT_HOME, thermostat.getAtHomeTemp());

			ControlMode controlMode = value ? ControlMode.TEMPORARY_HOME_ON : ControlMode.TEMPORARY_HOME_OFF;
			deviceWriter.setByteProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_CONTROL_MODE, (byte) controlMode.ordinal());
		}
	}

	@Override
	public void setWeeklySchedule(boolean value) {
		if (thermostat.isRestricted()) {
			checkSupported();
		} else {
			// value true sends WEEKLY_SCHEDULE_OFF and false sends WEEKLY_SCHEDULE_ON.
			ControlMode controlMode = value ? ControlMode.WEEKLY_SCHEDULE_OFF : ControlMode.WEEKLY_SCHEDULE_ON;
			deviceWriter.setByteProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_CONTROL_MODE, (byte) controlMode.ordinal());
		}
	}

	@Override
	public void setFrostProtection(boolean value) {
		if (thermostat.isRestricted()) {
			checkSupported();
		} else {
			ControlMode controlMode = value ? ControlMode.FROST_PROTECTION_ON : ControlMode.FROST_PROTECTION_OFF;
			deviceWriter.setByteProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_CONTROL_MODE, (byte) controlMode.ordinal());
		}
	}

	@Override
	public void setRoomName(String name) {
		deviceWriter.setStringProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_ROOM_NAME, name);
	}

	@Override
	public void setUiSafetyLock(boolean value) {
		deviceWriter.setBooleanProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_UI_SAFETY_LOCK, value);
	}

	@Override
	public void setSchedule(List<ModeSchedule> dayScheduleVisual, List<Integer> indexesOfSelectedDays) {
		// With no stored schedule nothing is sent.
		List<List<ModeSchedule>> mixedWeekSchedule = thermostat.getSchedule();
		if (mixedWeekSchedule == null) {
			return;
		}

		// Shallow copy of the week; each selected index must be within the list or set throws
		// IndexOutOfBoundsException, and several days may share the same dayScheduleVisual list.
		List<List<ModeSchedule>> weekSchedule = new ArrayList<List<ModeSchedule>>(mixedWeekSchedule);
		for (Integer indexesOfDay : indexesOfSelectedDays) {
			weekSchedule.set(indexesOfDay, dayScheduleVisual);
		}

		this.sendWeeklySchedule(weekSchedule);
	}

	@Override
	public void setSetpoint(SetpointMode mode, double value) {
		PropertyId setpointPropertyId;
		// Every mode except TEMPERATURE_WARNING writes to the scheduler.
		DominionDeviceType dominionDeviceType = DominionDeviceType.DOMINION_SCHEDULER;
		switch (mode) {
			case AT_HOME:
                setpointPropertyId = PropertyId.SCHEDULER_SETPOINT_COMFORT;
                break;

            case TEMPORARY_AT_HOME:
                setpointPropertyId = PropertyId.SCHEDULER_SETPOINT_TEMPORARY;
                break;

            case AWAY:
                setpointPropertyId = PropertyId.SCHEDULER_SETPOINT_ECONOMY;
                break;

            case VACATION:
                setpointPropertyId = PropertyId.SCHEDULER_SETPOINT_AWAY;
                break;

            case PAUSE:
                setpointPropertyId = PropertyId.SCHEDULER_SETPOINT_FROST_PROTECTION;
                break;

			case TEMPERATURE_WARNING:
				setpointPropertyId = PropertyId.HEATING_LOW_TEMPERATURE_WARNING;
				// The low-temperature warning belongs to the heating device, not the scheduler.
				dominionDeviceType = DominionDeviceType.DOMINION_HEATING;
				break;

            case MANUAL:
                setpointPropertyId = PropertyId.SCHEDULER_SETPOINT_MANUAL;
                break;

			case MIN_FLOOR:
				setpointPropertyId = PropertyId.SCHEDULER_SETPOINT_FLOOR_COMFORT;
				break;

			case MAX_FLOOR:
				setpointPropertyId = PropertyId.SCHEDULER_SETPOINT_MAX_FLOOR;
				break;

            default:
                // Modes with no mapping go to the base class, which throws in restricted
                // configuration and otherwise writes nothing.
                super.setSetpoint(mode, value);
                return;
		}

		deviceWriter.setDoubleProperty(thermostat.getPeerId(), dominionDeviceType, setpointPropertyId, value);
	}

	@Override
	public void setSwitchEnabled(boolean enabled) {
		deviceWriter.setBooleanProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_SHOULD_BE_SWITCH, enabled);
		// After the switch flag, a software-update check is also requested.
		deviceWriter.setBooleanProperty(thermostat.getPeerId(), DominionDeviceType.SOFTWAREUPDATE, PropertyId.SOFTWAREUPDATE_CHECK_FOR_UPDATE, true);
	}

	@Override
	public void setRelay(byte controlWord) {

		// Under manual control the raw control word goes straight to the heating relay.
		if (thermostat.getControlSource() == ControlSource.Manual) {
			deviceWriter.setByteProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_HEATING, PropertyId.HEATING_RELAY, controlWord);
		} else {
			// Outside manual control the relay is switched through the scheduler control mode
			boolean isRelayOn = (controlWord == 1);
			ControlMode controlMode = isRelayOn ? ControlMode.RELAY_ON : ControlMode.RELAY_OFF;
			deviceWriter.setByteProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_CONTROL_MODE, (byte) controlMode.ordinal());
		}
	}

	@Override
	public void setWindowOpenDetection(boolean enabled) {
		deviceWriter.setBooleanProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_INFO_WINDOW_OPEN_DETECTION, enabled);

	}

	@Override
	public void setZoneName(String name) {
		// Case-sensitive match; a null name throws NullPointerException here.
		if (name.equals("Living")) {
			// The 29-byte buffer holds a leading 28 and then the default week bytes; more than 28
			// such bytes would overflow it.
			List<List<ModeSchedule>> defaultSchedule = DominionMapping.decodeWeek(ByteBuffer.allocate(29).put((byte) 28).put(SettingsHelper.createWeekSchedule()).array(), 2);
			if (defaultSchedule != null) {
				// The default schedule is sent before the zone name is written.
				sendWeeklySchedule(defaultSchedule);
			}
		}

		deviceWriter.setStringProperty(thermostat.getPeerId(), DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_ZONE_NAME, name);

	}

	@SuppressWarnings("WeakerAccess")
	@Override
	public void updateWifiStrength() {
		// Writing 1 asks the thermostat to refresh its connected Wi-Fi strength.
		deviceWriter.setByteProperty(thermostat.getPeerId(), DominionDeviceType.WIFI, PropertyId.WIFI_UPDATE_CONNECTED_STRENGTH, (byte) 1);

	}
}
