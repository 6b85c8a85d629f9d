/*
 * Callbacks a subclass implements to learn of thermostat changes: mode, floor comfort, whole-week
 * schedule, entries for chosen days, forecast, and vacation with its start and end.
 */
package app.wifi;

import java.util.Date;
import java.util.List;

import app.dominion.mapping.ModeSchedule;

public abstract class ThermostatListener {
	public abstract void onModeChanged(boolean isModeOn);
	public abstract void onFloorComfortChanged(boolean isFloorComfortEnabled);
	public abstract void onScheduleChanged(List<List<ModeSchedule>> newSchedule);
	public abstract void onScheduleEntriesChanged(List<ModeSchedule> newScheduleEntriesList, List<Integer> dayOfWeekList);
	public abstract void onForecastChanged(boolean isForecastEnabled);
	public abstract void onVacationChanged(boolean isVacationEnabled, Date vacationStart, Date vacationEnd);
}
