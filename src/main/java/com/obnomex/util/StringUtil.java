/*
 * Formats byte counts with binary units for display.
 */
package com.obnomex.util;

import java.util.Locale;

/**
 * Texts for the reader.
 */
public class StringUtil {

	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	/** A size in bytes as the reader reads it, e.g. 1536 as "1,5 KB" (German decimal comma). */
	public static String formatFileSize(long size) {
		if (size < 1024)
			return size + " " + UNITS[0];
		double value = size;
		int unit = 0;
		// Divides by 1024 until the value is under 1024 or the unit is TB: 5,000,000 gives 4.77
		// and "4,8 MB", and 2^51 bytes stays at "2048,0 TB".
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.GERMANY, "%.1f %s", value, UNITS[unit]);
	}
}
