// Stand-in for Google Analytics v4's Tracker (see GoogleAnalytics): sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	/**
	 * Drops the hit, unlike the library, which sends it.
	 */
	public void send(Map<String, String> hit) {
	}

	public void setScreenName(String screenName) {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}
}
