// Stand-in for the publisher's stats tracking library (stats.tracking.core), which reports
// article reads to the stats server. It takes the events and sends nothing.
package stats.tracking.core;

public class StatsTracker {

	private static final StatsTracker instance = new StatsTracker();

	public static StatsTracker getInstance() {
		return instance;
	}

	public void track(String event, String key, int documentId, String resort, String title, long startSeconds,
			String durationMillis, int pageCount, int local, String extra1, String extra2, String url) {
	}
}
