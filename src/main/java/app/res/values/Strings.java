package app.res.values;

import de.sz.obnomex.R;

/** The string resources of com.obnomex.p4p.search. */
public final class Strings {
	public static final int filterAllDates = R.string.filterAllDates;
	public static final int filterToday = R.string.filterToday;
	public static final int filterYesterday = R.string.filterYesterday;
	public static final int filterXDays = R.string.filterXDays;
	public static final int filterOneWeek = R.string.filterOneWeek;
	public static final int filterXWeeks = R.string.filterXWeeks;
	public static final int filterOneMonth = R.string.filterOneMonth;
	public static final int filterXMonths = R.string.filterXMonths;
	public static final int filterOneYear = R.string.filterOneYear;
	public static final int filterXYears = R.string.filterXYears;
	public static final int pageNumberLabel = R.string.pageNumberLabel;
}
