/*
 * Builds the start of a log line as a StringBuilder: a byte-1 control character, fixed package and
 * app fields, the network type, the local peer id, the phone's Wi-Fi signal when on Wi-Fi, and,
 * for a thermostat peer id, that id plus the thermostat's Wi-Fi signal. The network type is cached
 * in a static field read at class load and read again only after resetNetworkType clears it.
 */
package app.wifi;

import com.obronex.cumulus.app.CumulusApplication;

import java.io.UnsupportedEncodingException;

import app.client.MdgProxy;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.HomeImpl;
import app.dominion.mapping.Thermostat;
import app.setup.phaseone.NetworkSignal;

public class LogMessageBuilder {

	private static String networkType = AppUtils.getNetworkType();

	public static StringBuilder newLogMessage(String tag) {
		return buildLogMessage(null, tag);

	}

	public static StringBuilder buildLogMessage(String thermostatPeerId, String tag) {
		StringBuilder logMessage = new StringBuilder();
		try {
			// UTF-8 is always supported on the JVM, so the catch is never reached.
			logMessage.append(new String(new byte[] { (byte) 1 }, "UTF-8"));
		} catch (UnsupportedEncodingException e) {

		}

		String currentNetworkType = networkType;
		// Null only after resetNetworkType, in which case the type is read again and cached.
		if (currentNetworkType == null) {
			currentNetworkType = AppUtils.getNetworkType();
			networkType = currentNetworkType;
		}

		logMessage.append("PKG=");
		logMessage.append("com.example.heating");
		logMessage.append(" TAG=");
		logMessage.append(tag);
		logMessage.append(" APP=A12417");
		logMessage.append(" NT=");
		logMessage.append(currentNetworkType);

		logMessage.append(" devicePeerId=");
		logMessage.append(MdgProxy.getLocalId());

		if (currentNetworkType.equals("WIFI")) {
			int deviceWifiSignal = NetworkSignal.getWifiSignal(CumulusApplication.getContext());

			logMessage.append(" deviceWifiSignal=");
			logMessage.append(deviceWifiSignal);
		} else if (currentNetworkType.equals("2G")
				|| currentNetworkType.equals("3G")) {
			NetworkSignal.getMobileSignal(CumulusApplication.getContext());
		}

		if (thermostatPeerId != null) {
			logMessage.append(" thermostatPeerId=");
			logMessage.append(thermostatPeerId);

			HomeImpl myHouse = (HomeImpl) (HouseManager.getInstance().getSelectedHouse());
			Thermostat thermostat = myHouse.getRoomByPeerId(thermostatPeerId);

			// A peer id not found in the selected house adds no thermostat signal field.
			if (thermostat != null) {

				int wifiSignal = thermostat.getWifiSignalStrength();

				// Zero is not logged
				if (wifiSignal != 0) {
					logMessage.append(" thermostatWifiSignal=");
					logMessage.append(wifiSignal);
				}
			}

		}

		return logMessage;
	}

	public static void resetNetworkType() {
		networkType = null;
	}
}
