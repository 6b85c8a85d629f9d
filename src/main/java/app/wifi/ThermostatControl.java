/*
 * Base for thermostat command senders: setSetpoint's default and checkSupported throw
 * UnsupportedOperationException when the application runs in restricted configuration and
 * otherwise do nothing. Subclasses implement the abstract setters for their device protocol and
 * call these for modes they do not map.
 */
package app.wifi;

import com.obronex.cumulus.app.CumulusApplication;

import java.util.List;

import app.dominion.mapping.ModeSchedule;
import app.dominion.mapping.SetpointMode;

public abstract class ThermostatControl {



	public void setSetpoint(SetpointMode mode, double value) {
		checkSupported();
	}

	/**
	 * Package-private, so only classes in this package can use it as their restriction guard.
	 */
	void checkSupported() {
		if (CumulusApplication.isRestrictedConfiguration()) {
			throw new UnsupportedOperationException("Not supported in this configuration.");
		}
	}

	public abstract void setFloorComfortEnabled(boolean isFloorComfortEnabled);

	public abstract void setForecastEnabled(boolean isForecastEnabled);

	public abstract void setOffState(boolean isOffState);

	public abstract void setTemporaryHome(boolean isTempHomeEnabled);

	public abstract void setWeeklySchedule(boolean isWeeklyScheduleEnabled);

	public abstract void setFrostProtection(boolean switchValue);

	public abstract void setRoomName(String roomName);

	public abstract void setUiSafetyLock(boolean switchValue);

	public abstract void setSchedule(List<ModeSchedule> dayScheduleVisual, List<Integer> indexesOfSelectedDays);

	public abstract void setSwitchEnabled(boolean enabled);

	public abstract void setZoneName(String zoneName);

	public abstract void setRelay(byte controlWord);

	public abstract void setWindowOpenDetection(boolean enabled);

	@SuppressWarnings("WeakerAccess")
	public abstract void updateWifiStrength();

}
