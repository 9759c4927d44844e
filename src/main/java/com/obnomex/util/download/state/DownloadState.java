/*
 * Tracks one download's status, progress and main file. When the object is built, a marker file
 * already in the folder restores it as finished. Later changes go through setStatus, which posts
 * an event. The folder is the manager's directory plus the id. The main file's name comes from the
 * last url, or from the marker text when there are no urls. A DownloadController is made lazily by
 * getTask(true), and remove stops it, deletes the folder and drops the state from the manager.
 */
package com.obnomex.util.download.state;

import com.obnomex.events.EventTracker;
import com.obnomex.util.download.core.DownloadController;
import com.obnomex.util.download.core.DownloadManager;

import java.io.File;

/**
 * One download of the DownloadManager: the files of one issue, fetched one after another into a
 * folder named by the download id. The last file is the main one (the issue itself); the ones
 * before it are side files such as its metadata.
 * <p>
 * Status: 0 not downloaded, 1 queued, 2 downloading, 3 finished. Every change is posted through
 * EventTracker under the download id, with this object as data.
 */
public class DownloadState {

	/** Marker file of a finished download; it holds the main file's name. */
	public static final String COMPLETE_MARKER = ".complete";

	private final DownloadManager manager;
	private final String id;
	/**
	 * Replaced by update and read by getUrls and getMainFileName, all synchronized on this object.
	 */
	private String[] urls;
	private String title;
	private long size;
	private boolean secure;
	/**
	 * Volatile because status and progress are read from threads other than the one that sets
	 * them, without the lock.
	 */
	private volatile int status;
	private volatile DownloadProgress progress;
	/**
	 * Only filled from the marker; getMainFileName uses it only when urls is null or empty.
	 */
	private String mainFileName;
	private DownloadController task;

	public DownloadState(DownloadManager manager, String id, String[] urls, String title, long size) {
		this.manager = manager;
		this.id = id;
		this.urls = urls;
		this.title = title;
		this.size = size;
		// A finished download found on disk gets status 3 here without setStatus, so no event is
		// posted for it.
		File marker = new File(getFolder(), COMPLETE_MARKER);
		if (marker.exists()) {
			this.mainFileName = DownloadManager.readText(marker);
			this.status = 3;
		}
	}

	public String getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	/** Null while nothing is known of the download's size. */
	public DownloadProgress getProgress() {
		return progress;
	}

	/** Secure downloads fetch their files over HTTPS. */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isSecure() {
		return secure;
	}

	/** The controller of this download; with create false, null until one was made. */
	public synchronized DownloadController getTask(boolean create) {
		// Creating under the lock ensures that two callers asking at once still get the same
		// single controller.
		if (task == null && create)
			task = new DownloadController(manager, this);
		return task;
	}

	public File getFile() {
		return new File(getFolder(), getMainFileName());
	}

	public String getPath() {
		return getFile().getAbsolutePath();
	}

	/** Stops the download and deletes its files. */
	public void remove() {
		// Passing false keeps remove from building a controller just to stop it.
		DownloadController controller = getTask(false);
		if (controller != null)
			controller.stop();
		// The files are deleted and the manager forgets the state before status 0 is posted, so
		// listeners see 0 only after both.
		DownloadManager.deleteTree(getFolder());
		manager.remove(this);
		setStatus(0, null);
	}

	public String getTitle() {
		return title;
	}

	public long getSize() {
		return size;
	}

	public synchronized String[] getUrls() {
		return urls;
	}

	/** A known download gets the urls it is asked for again (a download found on disk has none). */
	public synchronized void update(String[] urls, String title, long size) {
		// While queued (1) or downloading (2), the running fetch keeps the urls it started with
		// and the call changes nothing.
		if (status == 1 || status == 2)
			return;
		this.urls = urls;
		this.title = title;
		this.size = size;
	}

	public File getFolder() {
		return new File(manager.getDirectory(), id);
	}

	public synchronized String getMainFileName() {
		if (urls != null && urls.length > 0)
			return DownloadManager.fileName(urls[urls.length - 1], urls.length - 1);
		// Without urls, this is the marker's text, or null if no marker was read.
		return mainFileName;
	}

	/** Sets status and progress and posts the change under the download id. */
	public void setStatus(int status, DownloadProgress progress) {
		// Both fields are written before the event, so a listener that reads getStatus and
		// getProgress sees the new values.
		this.status = status;
		this.progress = progress;
		EventTracker.postEvent(id, this);
	}
}
