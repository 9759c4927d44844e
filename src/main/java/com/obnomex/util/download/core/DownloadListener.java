/*
 * Callbacks that DownloadController posts to its listeners through its main-thread Handler.
 */
package com.obnomex.util.download.core;

import com.obnomex.util.download.event.DownloadEvent;

/**
 * Hears of a download's changes. Called on the main thread.
 */
public interface DownloadListener {

	/**
	 * Posted once for each successful start, after the status has moved to 1.
	 */
	void onDownloadStarted(DownloadController controller);

	/**
	 * A download ended: changed is true when it finished (a new issue is stored) and false when it
	 * was stopped or failed; count is the number of downloads still queued or running.
	 */
	void onDownloadStateChanged(boolean changed, int count);

	/** Every change of the download, its progress included. */
	void onDownloadEvent(DownloadEvent event);
}
