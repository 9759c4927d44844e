/*
 * Implements Tracker by writing each shown article index and each leaving of the article view to
 * the debug log, and reports them nowhere else.
 */
package com.obnomex.p4p.tracking;

import android.util.Log;

/**
 * The article view's tracker when the app sets none: it logs the article views under the tag
 * "Tracker" and reports them nowhere else.
 */
public class DefaultTracker implements Tracker {

	public static final String TAG = "Tracker";

	@Override
	public void trackArticle(int articleIdx) {
		Log.d(TAG, "article " + articleIdx + " shown");
	}

	@Override
	public void pauseTracking() {
		Log.d(TAG, "article view left");
	}
}
