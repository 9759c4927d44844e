package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic for the search filters.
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
}
