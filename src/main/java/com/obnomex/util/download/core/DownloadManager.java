/*
 * Singleton registry of DownloadState objects by id, kept in insertion order, plus static file
 * helpers that DownloadController uses. init picks the storage root and scans it. Every subfolder
 * becomes a state with no urls, title or size, so it cannot start until createMultiDownload
 * supplies urls for that id. Access to the map is synchronized on the manager, and getInstance
 * returns null until init has run.
 */
package com.obnomex.util.download.core;

import android.content.Context;
import android.net.Uri;

import com.obnomex.util.download.state.DownloadState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the app's downloads, one folder each under "downloads" in the app's storage. Finished
 * downloads found there at start are known again, so they count as stored.
 */
public class DownloadManager {

	/** Where downloads are stored. */
	public static class Config {
		/** In the app's external files folder (when mounted), else in its internal one. */
		public boolean external = true;
	}

	private static DownloadManager instance;

	private final File directory;
	private final Map<String, DownloadState> downloads = new LinkedHashMap<String, DownloadState>();

	private DownloadManager(File directory) {
		this.directory = directory;
		// listFiles gives null when the folder cannot be listed, which leaves the map empty.
		File[] folders = directory.listFiles();
		if (folders != null) {
			for (File folder : folders) {
				// Plain files in the folder are skipped; only folders stand for downloads.
				if (folder.isDirectory())
					downloads.put(folder.getName(),
							new DownloadState(this, folder.getName(), null, null, 0L));
			}
		}
	}

	public static synchronized void init(Context context, Config config) {
		// Falls back to the internal files folder when external is off or getExternalFilesDir
		// gives null.
		File base = config.external ? context.getExternalFilesDir(null) : null;
		File directory = new File(base != null ? base : context.getFilesDir(), "downloads");
		directory.mkdirs();
		// Each init replaces the singleton and rescans the folder; states held by the previous
		// instance are not carried over.
		instance = new DownloadManager(directory);
	}

	public static DownloadManager getInstance() {
		return instance;
	}

	/** The download of one file; a known id gives the known download. */
	public DownloadState createDownload(String id, String url, String title, long size) {
		return createMultiDownload(id, new String[] {url}, title, size);
	}

	/** The download of several files, the last being the main one; size 0 if unknown. */
	public synchronized DownloadState createMultiDownload(String id, String[] urls, String title,
			long size) {
		// One id always maps to one state object, which callers and controllers share; a known id
		// gets its urls, title and size updated.
		DownloadState item = downloads.get(id);
		if (item == null) {
			item = new DownloadState(this, id, urls, title, size);
			downloads.put(id, item);
		} else {
			item.update(urls, title, size);
		}
		return item;
	}

	public synchronized Collection<DownloadState> getDownloads() {
		// Returns a copy, so callers can iterate while downloads are added or removed.
		return new ArrayList<DownloadState>(downloads.values());
	}

	public File getDirectory() {
		return directory;
	}

	public synchronized void remove(DownloadState item) {
		// Removes the entry only when this very object is registered, so a stale state cannot
		// remove a newer one under the same id; the folder stays on disk.
		if (downloads.get(item.getId()) == item)
			downloads.remove(item.getId());
	}

	/** Downloads queued or running. */
	public synchronized int getActiveCount() {
		int count = 0;
		for (DownloadState item : downloads.values()) {
			if (item.getStatus() == 1 || item.getStatus() == 2)
				count++;
		}
		return count;
	}

	/** The file name a url is stored under: its last path segment. */
	public static String fileName(String url, int index) {
		String name = Uri.parse(url).getLastPathSegment();
		return name == null || name.length() == 0 || name.startsWith(".") ? "file" + index : name;
	}

	public static void deleteTree(File file) {
		// listFiles is null for a plain file or a missing path, which ends the recursion; children
		// are deleted first because a folder is deleted only when empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteTree(child);
		}
		file.delete();
	}

	public static String readText(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				// The buffer is sized from file.length() and read until it is full or the stream
				// ends, so a file that shrinks while being read returns what was there.
				byte[] data = new byte[(int) file.length()];
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0)
						break;
					read += n;
				}
				return new String(data, 0, read, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing or unreadable file gives null rather than an exception.
			return null;
		}
	}

	/**
	 * Overwrites any existing file; the parent folder must already exist.
	 */
	public static void writeText(File file, String text) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
