/*
 * Renders pages on one single-thread executor, so requests run one at a time in the order made.
 * Page bitmaps come from the reader's render cache when it has one, else straight from the
 * document. Thumbnails sit in a byte-sized LRU map that resume empties whenever it finds another
 * document. File exports compress a rendered page and report through either callback. Listeners
 * are called on the worker thread, so receivers must post to the UI themselves. resume and every
 * request make a new worker when there is none or the old one was shut down.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.obnomex.pdf.FileWriteCallback;
import com.obnomex.pdf.PageBitmapListener;
import com.obnomex.pdf.PageExportListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.cache.PageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Draws pages of the reader's current document on one worker thread: thumbnails (kept in memory
 * up to the bitmap cache limit), page bitmaps for the page views and page images written to
 * files. Results come back to the listener on the worker thread.
 */
public class PageRenderer {

	/**
	 * Thumbnail box in pixels; a double page gets twice the width, 320 x 220, and the drawn bitmap
	 * keeps the page's ratio inside it.
	 */
	public static final int THUMB_WIDTH = 160, THUMB_HEIGHT = 220;

	public static class RenderResult {
		private final Bitmap bitmap;
		private final int pageIndex;

		public RenderResult(Bitmap bitmap, int pageIndex) {
			this.bitmap = bitmap;
			this.pageIndex = pageIndex;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public int getPageIndex() {
			return pageIndex;
		}
	}

	protected final File cacheDir;
	protected final int memoryBudget;
	protected final LruCache<Integer, Bitmap> thumbnails;
	protected ExecutorService worker;

	public PageRenderer(File cacheDir, int memoryBudget, int bitmapCacheLimit) {
		this.cacheDir = cacheDir;
		this.memoryBudget = memoryBudget;
		// The limit is in bytes, since sizeOf returns each bitmap's byte count; it is raised to at
		// least 1 because LruCache rejects a size of zero or less.
		thumbnails = new LruCache<Integer, Bitmap>(Math.max(1, bitmapCacheLimit)) {
			@Override
			protected int sizeOf(Integer key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/** Starts the worker and drops the thumbnails of an earlier document. */
	public synchronized void resume() {
		if (worker == null || worker.isShutdown()) worker = Executors.newSingleThreadExecutor();
		PdfDocument doc = PdfReaderActivity.getCurrentDocument();
		// Documents are compared by reference, so the same document object keeps its thumbnails.
		if (doc != lastDocument) thumbnails.evictAll();
		lastDocument = doc;
	}

	private PdfDocument lastDocument;

	protected synchronized ExecutorService worker() {
		if (worker == null || worker.isShutdown()) worker = Executors.newSingleThreadExecutor();
		return worker;
	}

	/** The page bitmap fitted into w x h, from the render cache when there is one. */
	public Bitmap renderPage(int pageIndex, int w, int h) {
		PdfDocument doc = PdfReaderActivity.getCurrentDocument();
		if (doc == null || pageIndex < 0 || pageIndex >= doc.getPageCount()) return null;
		PdfReaderActivity reader = PdfReaderActivity.getInstance();
		PageCache cache = (reader != null) ? reader.getRenderCache() : null;
		if (cache != null) return cache.getBitmap(pageIndex, w, h);
		return doc.renderPage(pageIndex, w, h);
	}

	/**
	 * Returns the thumbnail at once when it is in memory; otherwise draws it on the worker and
	 * hands it to the listener, and returns null.
	 */
	public RenderResult requestThumbnail(final int pageIndex, final PageBitmapListener listener) {
		Bitmap b = thumbnails.get(pageIndex);
		if (b != null) return new RenderResult(b, pageIndex);
		worker().execute(new Runnable() {
			@Override
			public void run() {
				// Checked again on the worker, since an earlier queued task may have drawn the
				// same page meanwhile; the listener then learns that the thumbnail came from the
				// cache.
				Bitmap t = thumbnails.get(pageIndex);
				boolean cached = t != null;
				if (t == null) {
					PdfDocument doc = PdfReaderActivity.getCurrentDocument();
					if (doc == null || pageIndex >= doc.getPageCount()) return;
					int w = doc.getPage(pageIndex).isDoublePage() ? THUMB_WIDTH * 2 : THUMB_WIDTH;
					boolean available = doc.isPageAvailable(pageIndex);
					t = doc.renderPage(pageIndex, w, THUMB_HEIGHT);
					// A page that is not available yet draws as a blank page; it is handed out but
					// not kept, so a later request draws it again once its content is there.
					if (t != null && available) thumbnails.put(pageIndex, t);
				}
				if (listener != null) listener.onThumbnailLoaded(new RenderResult(t, pageIndex), cached);
			}
		});
		return null;
	}

	/** Draws a page bitmap on the worker and hands it to the listener. */
	public void requestPage(final int pageIndex, final int w, final int h, final PageBitmapListener listener) {
		worker().execute(new Runnable() {
			@Override
			public void run() {
				listener.onThumbnailLoaded(new RenderResult(renderPage(pageIndex, w, h), pageIndex), false);
			}
		});
	}

	/** Writes the page fitted into w x h to the file; the callback gets null on failure. */
	public void renderToFile(final int page, final int w, final int h, final File file, final Bitmap.CompressFormat format, final int quality, final FileWriteCallback callback) {
		worker().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap b = write(page, w, h, file, format, quality);
				// On failure the callback gets a null file and a size of 0 x 0.
				if (callback != null) callback.onFileWritten(b != null ? file : null, b != null ? b.getWidth() : 0, b != null ? b.getHeight() : 0);
			}
		});
	}

	/** Writes the page fitted into w x h to the file; resultCode 0 is success, -1 failure. */
	public void renderToFile(final int page, final int w, final int h, final File file, final Bitmap.CompressFormat format, final int quality, final PageExportListener listener) {
		worker().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap b = write(page, w, h, file, format, quality);
				if (listener != null) listener.onPageExported(file, page, b != null ? 0 : -1);
			}
		});
	}

	/**
	 * Returns the bitmap only when compress succeeded; any exception, including one for a page
	 * index out of range, yields null, and the stream is closed in every case.
	 */
	protected Bitmap write(int page, int w, int h, File file, Bitmap.CompressFormat format, int quality) {
		OutputStream out = null;
		try {
			Bitmap b = renderPage(page, w, h);
			if (b == null) return null;
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			if (!b.compress(format, quality, out)) return null;
			return b;
		} catch (Throwable t) {
			return null;
		} finally {
			try { if (out != null) out.close(); } catch (Throwable t) {}
		}
	}
}
