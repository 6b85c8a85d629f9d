/*
 * Static helpers that turn energy, durations, timestamps and minute-of-day schedule ranges into
 * display strings.
 */
package app.ui;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.dominion.mapping.ModeSchedule;

public class DisplayFormat {

	static private void appendPadded(long n, StringBuilder w) {
		if (n < 10)
			w.append("0");
		w.append(n);
	}

	public static String formatEnergy(long seconds, int watt) {
		NumberFormat format = DecimalFormat.getNumberInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		// Seconds over 3600 gives hours, times watts gives watt-hours, and over 1000 gives kWh:
		// 7200 s at 1500 W gives 3.00 kWh, with two decimals in the default locale's number
		// format.
		return format.format((seconds / 3600d * watt) / 1000d)
				+ " kWh";
	}

	public static String formatDecibels(int db) {
		return db + " db";
	}

	public static String formatDuration(long seconds) {
		// Splits the value into 365-day years, days, hours and minutes and drops leftover seconds:
		// 90061 s gives 00-01 01:01.
		long year = seconds / (365 * 24 * 60 * 60);
		seconds -= year * (365 * 24 * 60 * 60);
		long day = seconds / (24 * 60 * 60);
		seconds -= day * (24 * 60 * 60);
		long hour = seconds / (60 * 60);
		seconds -= hour * (60 * 60);
		long minute = seconds / 60;
		StringBuilder w = new StringBuilder();
		appendPadded(year, w);
		w.append("-");
		appendPadded(day, w);
		w.append(" ");
		appendPadded(hour, w);
		w.append(":");
		appendPadded(minute, w);
		return w.toString();
	}

    public static String formatDateTime(long millis, int tzOffset) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date(millis);
        // The date is formatted in the device's default time zone; tzOffset is taken as
        // milliseconds and shown in whole minutes, so 3600000 gives (60).
        return s.format(date).concat(" (" + tzOffset / 1000 / 60 + ")");
    }

	/**
	 * An empty list yields an empty string.
	 */
	public static String formatTimeRanges(List<ModeSchedule> schedules) {
		StringBuilder w = new StringBuilder();
		for (ModeSchedule schedule : schedules) {
			if (w.length() > 0)
				w.append(", ");
			w.append(formatTimeRange(schedule));
		}
		return w.toString();
	}

	public static String formatTimeRange(ModeSchedule schedule) {
		return formatMinutes(schedule.getStart(), false) + "-" + formatMinutes(schedule.getEnd(), true);
	}

	private static String formatMinutes(int minutes, boolean end) {
		final StringBuilder w = new StringBuilder();
		if (end && minutes == 0)
		    minutes = 24 * 60;    // Display 0 as 24:00 for end time instead of 0:00
		// A value of 570 gives 09:30; values are not wrapped at 24 hours.
		int hours = minutes / 60;
		minutes = minutes - hours * 60;
		if (hours < 10)
            w.append("0");
		w.append(hours);
        w.append(":");

        if (minutes < 10)
            w.append("0");
		w.append(minutes);
		return w.toString();
	}

}
