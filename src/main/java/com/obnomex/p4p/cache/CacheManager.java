/*
 * Keeps a single in-memory index of the app's external cache directory that maps file names to
 * files; load rebuilds it from what is on disk.
 */
package com.obnomex.p4p.cache;

import com.obnomex.p4p.App;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The files the app keeps in its cache folder (pictures and pages of articles), by name. load
 * takes in what an earlier run left there.
 */
public class CacheManager {
	private static final CacheManager instance = new CacheManager();

	private final Map<String, File> files = new HashMap<String, File>();

	public static CacheManager getInstance() {
		return instance;
	}

	public synchronized void load() {
		// Cleared first so that files deleted since the last load drop out.
		files.clear();
		File dir = App.getInstance().getExternalCacheDir();
		// Without an external cache directory, or if listing it fails, the index stays empty;
		// subdirectories are skipped.
		File[] list = dir != null ? dir.listFiles() : null;
		if (list != null) {
			for (File f : list) {
				if (f.isFile())
					files.put(f.getName(), f);
			}
		}
	}
}
