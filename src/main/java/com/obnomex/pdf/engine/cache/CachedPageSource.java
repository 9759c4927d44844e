/*
 * Stores rendered pages as PNG files in a folder of the cache dir named after the hex of the
 * document path's hash code, one file per page and pixel size, so a page drawn at two sizes is
 * stored twice.
 */
package com.obnomex.pdf.engine.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.pdf.engine.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Disk cache of drawn pages of one document: PNG files named by page and size in a directory
 * of the cache dir named after the document.
 */
public class CachedPageSource {

	protected final File dir;
	protected final PdfDocument document;

	public CachedPageSource(File cacheDir, PdfDocument document) {
		this.document = document;
		this.dir = new File(cacheDir, "pages-" + Integer.toHexString(document.getPath().hashCode()));
	}

	public boolean isAvailable() {
		// Creates the folder on first use; false when it cannot be made or written to.
		return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}

	public PdfDocument getDocument() {
		return document;
	}

	protected File fileFor(int page, int w, int h) {
		return new File(dir, page + "_" + w + "x" + h + ".png");
	}

	public Bitmap get(int page, int w, int h) {
		File f = fileFor(page, w, h);
		return f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
	}

	public void put(int page, int w, int h, Bitmap b) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileFor(page, w, h));
			// Errors are swallowed, so a failed write just leaves the page uncached.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Throwable t) {
		} finally {
			try { if (out != null) out.close(); } catch (Throwable t) {}
		}
	}
}
