/*
 * A process-wide registry that opens one PageStore per key under the app's files/pages directory
 * and caches it, so repeated opens of a key return the same store. init must run first; until then
 * getInstance returns null.
 */
package com.obnomex.p4p.store;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Opens the page stores of the issues, one directory per store key under files/pages. */
public class PageStoreManager {

	private static PageStoreManager instance;

	protected final File baseDir;
	protected final Map<String, PageStore> stores = new HashMap<String, PageStore>();

	protected PageStoreManager(File baseDir) {
		this.baseDir = baseDir;
	}

	public static synchronized void init(Context ctx) {
		if (instance == null) instance = new PageStoreManager(new File(ctx.getFilesDir(), "pages"));
	}

	public static PageStoreManager getInstance() {
		return instance;
	}

	public synchronized PageStore open(String key) {
		PageStore s = stores.get(key);
		// Characters other than letters, digits, _, . and - become _, so "a/b c" opens the
		// directory "a_b_c". Distinct keys can therefore share a directory while each still gets
		// its own PageStore object.
		if (s == null) stores.put(key, s = new PageStore(new File(baseDir, key.replaceAll("[^A-Za-z0-9_.-]", "_"))));
		return s;
	}
}
