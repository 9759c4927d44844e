/*
 * Base for a PDF backend: a subclass opens the file, fills the page list through setPageSizes, and
 * draws pages and reads text on demand. renderPage fits a page into a box and falls back to a
 * numbered white page whenever drawing throws or returns null. Page texts are read once and kept
 * under the list's lock until close clears them.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An opened issue: its pages in print order, each page's size, its bitmap and its text. Raw page
 * i is the i-th PDF page; logical pages count a double page (a spread on one landscape sheet) as
 * two, and page numbers are the logical pages counted from 1.
 */
public abstract class PdfDocument {

	protected final File file;
	protected PdfPage[] pages = new PdfPage[0];
	private final List<String> texts = new ArrayList<String>();

	protected PdfDocument(File file) {
		this.file = file;
	}

	public abstract boolean open();

	/** Draws raw page index into a bitmap of the given size (the caller keeps the page's ratio). */
	protected abstract Bitmap drawPage(int index, int width, int height);

	/** The page's text, or null while the page is not available. */
	protected abstract String readPageText(int index);

	public void close(boolean releaseCache) {
		synchronized (texts) {
			texts.clear();
		}
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public File getFile() {
		return file;
	}

	public int getPageCount() {
		return pages.length;
	}

	public PdfPage getPage(int index) {
		return pages[index];
	}

	public PdfPage[] getPages() {
		return pages;
	}

	/** False while the page's content is not there yet (it then draws as a blank page). */
	public boolean isPageAvailable(int index) {
		return true;
	}

	public boolean supportsRenderCache() {
		return true;
	}

	/** Builds the page list from the page sizes in points. */
	protected void setPageSizes(float[] widths, float[] heights) {
		// Logical numbers run on across pages, a landscape page taking two: widths 600, 1200, 600
		// with heights 800 give first logical pages 0, 1 and 3, shown as page numbers 1, 2-3 and
		// 4.
		PdfPage[] r = new PdfPage[widths.length];
		int logical = 0;
		for (int i = 0; i < r.length; i++) {
			r[i] = new PdfPage(file.getName() + "#" + i, i, widths[i], heights[i], logical);
			logical += r[i].getLogicalPage().length;
		}
		pages = r;
	}

	/** The page drawn to fit into w x h, keeping its ratio. */
	public Bitmap renderPage(int index, int w, int h) {
		PdfPage p = pages[index];
		// Example: a 600 x 800 point page in a 300 x 300 box gives scale min(0.5, 0.375) = 0.375
		// and a 225 x 300 bitmap; each side is at least 1 pixel.
		float scale = Math.min(w / p.getWidth(), h / p.getHeight());
		int bw = Math.max(1, Math.round(p.getWidth() * scale)), bh = Math.max(1, Math.round(p.getHeight() * scale));
		Bitmap b = null;
		try {
			b = drawPage(index, bw, bh);
		} catch (Throwable t) {
			b = null;
		}
		return (b != null) ? b : drawBlankPage(index, bw, bh);
	}

	/** A white page with its number, for pages that are not downloaded yet or cannot be drawn. */
	protected Bitmap drawBlankPage(int index, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.max(8, h / 10f));
		int[] numbers = pages[index].getPageNumbers();
		// A double page is labelled with both numbers, such as "2-3".
		String label = (numbers.length == 1) ? Integer.toString(numbers[0]) : numbers[0] + "-" + numbers[1];
		c.drawText(label, w / 2f, h / 2f, paint);
		return b;
	}

	/** The page's text, read once and kept; "" while the page is not available. */
	public String getPageText(int index) {
		// The list is padded with nulls up to the page count so any page index can be looked up; a
		// null text is not stored, so an unavailable or failing page is read again on the next
		// call.
		synchronized (texts) {
			while (texts.size() < pages.length) texts.add(null);
			String t = texts.get(index);
			if (t == null) {
				try {
					t = readPageText(index);
				} catch (Throwable e) {
					t = null;
				}
				if (t == null) return "";
				texts.set(index, t);
			}
			return t;
		}
	}
}
