/*
 * Implements the house-level ThermostatListener callbacks by fanning each change out to the
 * Living-zone thermostats that are connected right now, then calling LivingZoneSync.scheduleSync
 * once. Most changes go through each thermostat's createControl. The weekly schedule uses
 * DominionThermostatControl, and the vacation window writes SCHEDULER_AWAY bytes directly through
 * DeviceGateway.
 */
package app.wifi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.DominionMapping;
import app.dominion.mapping.HomeImpl;
import app.dominion.mapping.LivingZoneSync;
import app.dominion.mapping.ModeSchedule;
import app.dominion.mapping.PropertyId;
import app.dominion.mapping.Thermostat;

/**
 * House-wide settings: each change goes to every connected thermostat of the Living zone, then
 * the zone is checked again.
 */
public class HomeViewAdapter extends ThermostatListener {

	private final HomeImpl house;

	public HomeViewAdapter(HomeImpl house) {
		this.house = house;
	}

	/**
	 * Rebuilt on every callback, so thermostats that connect or drop between changes are picked
	 * up. Thermostats that are disconnected at that moment are skipped for that change.
	 */
	private List<Thermostat> livingThermostats() {
		List<Thermostat> result = new ArrayList<>();
		for (Thermostat t : house.getThermostatsSorted()) {
			if (t.isLivingRoom() && t.isConnectedNow()) {
				result.add(t);
			}
		}
		return result;
	}

	@Override
	public void onModeChanged(boolean isModeOn) {
		for (Thermostat t : livingThermostats()) {
			t.createControl().setTemporaryHome(isModeOn);
		}
		// The sync is scheduled even when no thermostat matched.
		LivingZoneSync.scheduleSync();
	}

	@Override
	public void onFloorComfortChanged(boolean isFloorComfortEnabled) {
		for (Thermostat t : livingThermostats()) {
			t.createControl().setFloorComfortEnabled(isFloorComfortEnabled);
		}
		LivingZoneSync.scheduleSync();
	}

	@Override
	public void onScheduleChanged(List<List<ModeSchedule>> newSchedule) {
		for (Thermostat t : livingThermostats()) {
			new DominionThermostatControl(t).sendWeeklySchedule(newSchedule);
		}
		LivingZoneSync.scheduleSync();
	}

	@Override
	public void onScheduleEntriesChanged(List<ModeSchedule> newScheduleEntriesList, List<Integer> dayOfWeekList) {
		for (Thermostat t : livingThermostats()) {
			t.createControl().setSchedule(newScheduleEntriesList, dayOfWeekList);
		}
		LivingZoneSync.scheduleSync();
	}

	@Override
	public void onForecastChanged(boolean isForecastEnabled) {
		for (Thermostat t : livingThermostats()) {
			t.createControl().setForecastEnabled(isForecastEnabled);
		}
		LivingZoneSync.scheduleSync();
	}

	/**
	 * SCHEDULER_AWAY holds a flag and a date for the start, then a flag and a date for the end; a
	 * null date leaves its flag 0. The planned flag follows it.
	 */
	@Override
	public void onVacationChanged(boolean isVacationEnabled, Date vacationStart, Date vacationEnd) {
		// Layout: byte 0 is the start flag, bytes 1-6 the start date, byte 7 the end flag and
		// bytes 8-13 the end date, leaving six bytes for each date.
		byte[] away = new byte[14];
		// When vacation is disabled, all 14 bytes stay 0, which clears both flags and both dates.
		if (isVacationEnabled) {
			if (vacationStart != null) {
				away[0] = 1;
				DominionMapping.writeDate(vacationStart, away, 1);
			}
			if (vacationEnd != null) {
				away[7] = 1;
				DominionMapping.writeDate(vacationEnd, away, 8);
			}
		}
		DeviceGateway gateway = DeviceGateway.getInstance();
		for (Thermostat t : livingThermostats()) {
			gateway.setBytesProperty(t.getPeerId(), DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_AWAY, away);
			// The planned flag is sent after the window, as a separate message to the same peer.
			gateway.setBooleanProperty(t.getPeerId(), DominionDeviceType.DOMINION_SCHEDULER, PropertyId.SCHEDULER_AWAY_ISPLANNED, isVacationEnabled);
		}
		LivingZoneSync.scheduleSync();
	}
}
