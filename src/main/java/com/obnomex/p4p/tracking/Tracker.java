/*
 * Callback pair for article tracking: trackArticle is called with each shown article's index, and
 * pauseTracking when the reader leaves.
 */
package com.obnomex.p4p.tracking;

/**
 * Reports which article of a page the reader is looking at, and when the reader leaves.
 */
public interface Tracker {

	void trackArticle(int articleIdx);

	void pauseTracking();
}
