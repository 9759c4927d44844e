/*
 * Static holder of the cache folder, which init sets.
 */
package com.obnomex.util.cache;

import android.content.Context;

import java.io.File;

/**
 * Cache of downloaded files (covers, previews) in a folder of the app's cache.
 */
public class FileCache {

	private static File dir;

	/**
	 * Uses "files" in the given cache folder, or in the internal cache where it is null (no
	 * external storage mounted).
	 */
	public static void init(Context context, File cacheDir) {
		// Each call replaces the folder; a null cacheDir falls back to the internal cache, with
		// "files" inside either way.
		dir = new File(cacheDir != null ? cacheDir : context.getCacheDir(), "files");
		dir.mkdirs();
	}
}
