// Stand-in for Google Analytics v4 (com.google.android.gms.analytics, from
// play-services-analytics), which no registry reached here serves. Hits go nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private boolean appOptOut;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}

	public void setAppOptOut(boolean optOut) {
		this.appOptOut = optOut;
	}

	/** A tracker configured from an XML resource. */
	public Tracker newTracker(int configResId) {
		// Ignores the resource, while the library reads the tracker's settings from it.
		return new Tracker();
	}
}
