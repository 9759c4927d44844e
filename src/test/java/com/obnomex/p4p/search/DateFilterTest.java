/*
 * Parses a list of relative date ranges against fixed earliest and latest dates and checks the
 * first and last day of each range, then the German labels that two specs produce.
 */
package com.obnomex.p4p.search;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DateFilterTest {

	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

	@Test
	public void relativeRangesOnAFixedDate() throws Exception {
		Date earliest = DAY.parse("2026-01-01");
		Date latest = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-03-10 15:30");
		// Eight specs give seven filters, so the unrecognized "x" is dropped; "0" is the whole
		// span, while "0d" is today only.
		List<DateFilter> filters = DateFilter.parseList("0,0d,1d,7d,2w,1m,5y,x", earliest, latest);
		assertEquals(7, filters.size());
		// Ranges end on the latest day and reach back from it: 7d from 2026-03-10 starts on
		// 2026-03-03, 2w starts 14 days back on 2026-02-24, and 1m starts on the same day one
		// month earlier.
		String[][] expected = {
				{"2026-01-01", "2026-03-10"}, // all: the bounds as given (end keeps its time)
				{"2026-03-10", "2026-03-10"}, // today
				{"2026-03-09", "2026-03-09"}, // yesterday
				{"2026-03-03", "2026-03-10"}, // 7 days
				{"2026-02-24", "2026-03-10"}, // 2 weeks
				{"2026-02-10", "2026-03-10"}, // 1 month
				{"2026-01-01", "2026-03-10"}, // 5 years, clamped to the earliest date
		};
		for (int i = 0; i < expected.length; i++) {
			assertEquals("start " + i, expected[i][0], DAY.format(filters.get(i).getStartDate()));
			assertEquals("end " + i, expected[i][1], DAY.format(filters.get(i).getEndDate()));
		}
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Letzte Woche", DateFilter.parseList("1w", earliest, latest).get(0).getLabel(context));
		assertEquals("Letzte 3 Monate", DateFilter.parseList("3m", earliest, latest).get(0).getLabel(context));
	}
}
