/*
 * Static helpers on java.util.Calendar in the default zone; isSameDay builds on startOfDay, which
 * builds on resetTime.
 */
package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic for the search filters, the kiosk and the purchase log. Days are those of the
 * default time zone.
 */
public class DateUtil {

	/** Sets the time of day to midnight. */
	public static void resetTime(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/** The first moment of the given date's day. */
	public static Date startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		resetTime(calendar);
		return calendar.getTime();
	}

	/** Whether both dates fall on the same calendar day. */
	public static boolean isSameDay(Date a, Date b) {
		// Compares the two midnights: 23:59 of one day and 00:01 of the next give different
		// midnights and so false.
		return startOfDay(a).equals(startOfDay(b));
	}

	/** The date moved by the given number of calendar days, keeping the time of day. */
	public static Date addDays(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar rolls the month and year as needed: Jan 31 10:00 plus 1 gives Feb 1 10:00, and
		// negative days go back.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}
}
