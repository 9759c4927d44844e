/*
 * Value pair of start and end dates for one paid stretch, plus a helper that cuts a span into
 * back-to-back stretches of a fixed number of days.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One paid period of an abo.
 */
public class AboPeriod {

	public final Date start;
	public final Date end;

	public AboPeriod(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Splits start..until into consecutive periods of the given days. The last period ends after
	 * until; a start after until, or a period of no days, gives an empty list.
	 */
	public static List<AboPeriod> split(Date start, Date until, int days) {
		// Zero or negative lengths return at once; otherwise the loop would never advance.
		List<AboPeriod> result = new ArrayList<AboPeriod>();
		if (days <= 0)
			return result;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);
		Date from = start;
		// Runs while from is not after until, so a start equal to until still gives one period;
		// from day 0 to day 20 with 7 days gives 0–7, 7–14 and 14–21, then 21 stops it.
		while (!from.after(until)) {
			calendar.add(Calendar.DAY_OF_YEAR, days);
			Date to = calendar.getTime();
			result.add(new AboPeriod(from, to));
			// Each period's end object becomes the next start, so periods touch without gaps or
			// overlap.
			from = to;
		}
		return result;
	}
}
