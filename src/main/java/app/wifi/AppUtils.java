/*
 * Static helpers that format dates and times for the default locale, classify the active
 * connection as WIFI, 2G, 3G or "?", render byte arrays as lowercase hex, and turn a Wi-Fi RSSI
 * into a percentage and then into one of four signal icons. The percent from signalToPercent is
 * the input that wifiSignalIcon and wifiSignalIconDark band into icons. No state is shared, and
 * getNetworkType is synchronized on the class.
 */
package app.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.smartapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

	@SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat createDateFormat() {
        // The skeleton asks for day, abbreviated standalone month and four-digit year, and the
        // platform reorders and punctuates those fields to suit the default locale.
        String bestDateTimePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd LLL yyyy");
        return new SimpleDateFormat(bestDateTimePattern);
    }

    public static String formatDate(Date date, Context context) {

        // getDateFormat builds a new SimpleDateFormat on every call, so no formatter instance is
        // shared between threads.
        java.text.DateFormat dateFormatter = getDateFormat(context);
        return dateFormatter.format(date);
    }


	public static synchronized String getNetworkType() {
		// Uses the application-wide context, not one passed in by the caller.
		ConnectivityManager cm = (ConnectivityManager)CumulusApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// With no active network the method falls through to "?".
		if (networkInfo != null) {
			if( networkInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
				return "WIFI";
			}
			if( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {
				int networkType = networkInfo.getSubtype();
				// Only unknown and the listed older mobile subtypes count as 2G; every other
				// subtype, including any newer one, reports "3G".
				switch( networkType ){
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						return "2G";
					case TelephonyManager.NETWORK_TYPE_GPRS:
						return "2G";
					case TelephonyManager.NETWORK_TYPE_EDGE:
						return "2G";
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return "2G";
					case TelephonyManager.NETWORK_TYPE_IDEN:
						return "2G";
					default:
						return "3G";
				}
			}
		}
		// Also returned for an active network that is neither Wi-Fi nor mobile.
		return "?";
	}

    /**
     * Builds a fresh locale-based formatter each time instead of using the context's date
     * settings.
     */
    public static java.text.DateFormat getDateFormat(Context context) {
        return createDateFormat();
    }

	public static java.text.DateFormat getTimeFormat(Context context) {
		// The platform formatter follows the device's 12- or 24-hour setting.
		return DateFormat.getTimeFormat(context);
	}

	/**
	 * Returns the bytes of the array as a string of hex characters.
	 */
	public static String bytesToHex(byte[] bytes) {
		// A null array gives the four-character text "null", not an empty string.
		if (bytes == null) {
			return "null";
		}
		// Two hex characters per byte.
		StringBuilder sb = new StringBuilder(bytes.length*2);
		for (int i=0; i<bytes.length; ++i) {
			// Masking makes a negative byte 0..255, so (byte) -1 gives 255 and then "f" and "f";
			// writing each nibble separately keeps leading zeros, so 10 gives "0a".
			final int ch=bytes[i] & 0xFF;
			sb.append(Integer.toHexString(ch>>4));
			sb.append(Integer.toHexString(ch&0x0F));
		}
		return sb.toString();
	}


	/**
	 * Returns len bytes of the array, starting at start, as a string of hex characters.
	 */
	public static String bytesToHexRange(byte[] bytes, int start, int len) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// start + len must stay within the array or an ArrayIndexOutOfBoundsException is thrown;
		// len 0 gives an empty string.
		for (int i = start; i < start + len; ++i) {
			final int ch = bytes[i] & 0xFF;
			sb.append(Integer.toHexString(ch >> 4));
			sb.append(Integer.toHexString(ch & 0x0F));
		}
		return sb.toString();
	}

	///////////////////////////////////////////////////////////////////////////
	/// WiFi
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Maps an RSSI between -100 dBm and -50 dBm linearly to 0..100 percent.
	 */
	public static int signalToPercent(int rssi) {
	    int level;
	    if (rssi <= -100) {
	        level = 0;
	    } else if (-50 <= rssi) {
	        level = 100;
	    } else {
	        // Each dBm above -100 adds two percent, so -75 dBm gives 2 * 25 = 50.
	        level = (2 * (rssi + 100));
	    }
	    return level;
	}

	public static int wifiSignalIcon(int signalPercent) {
		int wifiIcon;
		// Bands are 0-39, 40-59, 60-79 and 80 up; for example 50 percent selects strength_1.
		if (signalPercent < 40) {
			wifiIcon = R.drawable.wifi_signal_strength_0;
		} else if (signalPercent < 60) {
			wifiIcon = R.drawable.wifi_signal_strength_1;
		} else if (signalPercent < 80) {
			wifiIcon = R.drawable.wifi_signal_strength_2;
		} else {
			wifiIcon = R.drawable.wifi_signal_strength_3;
		}
		return wifiIcon;
	}

	/**
	 * Same bands as wifiSignalIcon, picking the dark drawables.
	 */
	public static int wifiSignalIconDark(int signalPercent) {
		int wifiIcon;
		if (signalPercent < 40) {
			wifiIcon = R.drawable.wifi_signal_strength_0_dark;
		} else if (signalPercent < 60) {
			wifiIcon = R.drawable.wifi_signal_strength_1_dark;
		} else if (signalPercent < 80) {
			wifiIcon = R.drawable.wifi_signal_strength_2_dark;
		} else {
			wifiIcon = R.drawable.wifi_signal_strength_3_dark;
		}
		return wifiIcon;
	}

}
