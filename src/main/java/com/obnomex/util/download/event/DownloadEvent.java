/*
 * Value object pointing at the controller whose download changed; listeners get its details
 * through getTask.
 */
package com.obnomex.util.download.event;

import com.obnomex.util.download.core.DownloadController;

/**
 * A change of a download (started, progress, finished, stopped or failed), sent to the
 * controller's listeners.
 */
public class DownloadEvent {

	private final DownloadController task;

	public DownloadEvent(DownloadController task) {
		this.task = task;
	}

	public DownloadController getTask() {
		return task;
	}
}
