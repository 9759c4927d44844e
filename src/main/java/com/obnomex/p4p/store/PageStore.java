package com.obnomex.p4p.store;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The saved pages of one issue: one PNG per page id in the store directory.
 */
public class PageStore {

	protected final File dir;

	public PageStore(File dir) {
		this.dir = dir;
		if (dir != null) dir.mkdirs();
	}

	protected File fileFor(int id) {
		return new File(dir, id + ".png");
	}

	/** Saves the bitmap as page id. */
	public StoredPage put(Bitmap bitmap, int id) {
		FileOutputStream out = null;
		try {
			File f = fileFor(id);
			out = new FileOutputStream(f);
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return null;
			return new StoredPage(id, f);
		} catch (Throwable t) {
			return null;
		} finally {
			try { if (out != null) out.close(); } catch (Throwable t) {}
		}
	}

	/** The store's place of page id; with a bitmap the page is saved there first. */
	public StoredPage find(Bitmap bitmap, int id) {
		if (bitmap != null) return put(bitmap, id);
		return new StoredPage(id, fileFor(id));
	}

	public boolean contains(int id) {
		return fileFor(id).exists();
	}

	public void remove(int id) {
		fileFor(id).delete();
	}
}
