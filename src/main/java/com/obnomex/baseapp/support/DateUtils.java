/*
 * Tests whether a date lies within 24 hours of now, on either side.
 */
package com.obnomex.baseapp.support;

import java.util.Date;

public class DateUtils {
	
	public static boolean isWithinLastDay(Date date) {
		return Math.abs(new Date().getTime()-date.getTime())<=86400000L;
	}

}
