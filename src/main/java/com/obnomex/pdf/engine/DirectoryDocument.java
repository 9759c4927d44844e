/*
 * Presents a page-by-page issue directory as a PdfDocument. open reads each page's size and part
 * file name from ppd.json and notes which parts are already on disk. Each page is drawn, or its
 * text read, by loading its own single-page PDF part, one part at a time. Part states can be
 * pushed in through setPpdStates, and isPpdLoaded also checks the disk, so a part that arrived
 * without a state update is still found.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.util.FileUtil;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * An issue downloaded page by page (PPD): a directory with ppd.json, which lists the parts
 * {"pages":[{"file":"page1.pdf","width":595,"height":842},...]}, one single-page PDF per page.
 * Parts that are not there yet show as blank pages with their number.
 */
public class DirectoryDocument extends PdfDocument {

	public static final String INDEX_FILE = "ppd.json";

	protected final File dir;
	/**
	 * Empty before open, so the index checks fail instead of throwing.
	 */
	protected String[] partFiles = new String[0];
	protected boolean[] ppdStates = new boolean[0];
	private final Object stateLock = new Object();

	public DirectoryDocument(File dir) {
		// The base class gets ppd.json as its file, while getPath reports the directory.
		super(new File(dir, INDEX_FILE));
		this.dir = dir;
	}

	@Override
	public String getPath() {
		return dir.getAbsolutePath();
	}

	@Override
	public boolean open() {
		try {
			// pdfbox resources are initialised here, because parts are loaded later without going
			// through PDFCore.open.
			PDFCore.initPdfBox();
			JSONArray list = new JSONObject(FileUtil.readText(file)).getJSONArray("pages");
			int n = list.length();
			float[] w = new float[n], h = new float[n];
			partFiles = new String[n];
			ppdStates = new boolean[n];
			for (int i = 0; i < n; i++) {
				JSONObject o = list.getJSONObject(i);
				partFiles[i] = o.getString("file");
				// A page without a size is given 595 by 842 points, the A4 portrait size.
				w[i] = (float) o.optDouble("width", 595);
				h[i] = (float) o.optDouble("height", 842);
				ppdStates[i] = new File(dir, partFiles[i]).exists();
			}
			setPageSizes(w, h);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** One part per page. */
	public int getPpdIndex(int page) {
		// Page i is part i; indexes outside the list give -1, which isPpdLoaded rejects.
		return (page >= 0 && page < partFiles.length) ? page : -1;
	}

	public boolean isPpdLoaded(int part) {
		synchronized (stateLock) {
			if (part < 0 || part >= ppdStates.length) return false;
			// A part found on disk counts even when its stored state is still false; the stored
			// state itself is not updated here.
			return ppdStates[part] || new File(dir, partFiles[part]).exists();
		}
	}

	public void setPpdStates(boolean[] states) {
		synchronized (stateLock) {
			// Only the range both arrays share is copied; extra entries on either side are left as
			// they are.
			for (int i = 0; i < states.length && i < ppdStates.length; i++) ppdStates[i] = states[i];
		}
	}

	@Override
	public boolean isPageAvailable(int index) {
		return isPpdLoaded(getPpdIndex(index));
	}

	@Override
	protected Bitmap drawPage(int index, int width, int height) {
		// A missing part gives a null bitmap.
		if (!isPpdLoaded(index)) return null;
		// Locking the document keeps pdfbox, which is not thread-safe, to one part at a time.
		synchronized (this) {
			PDDocument part = null;
			try {
				part = PDDocument.load(new File(dir, partFiles[index]));
				// The scale is the target width over the page width in points; for example, a
				// 595-point page drawn 1190 wide renders at 2.0.
				Bitmap b = new PDFRenderer(part).renderImage(0, width / pages[index].getWidth());
				// Rounding can make the rendered size differ by a pixel, so the bitmap is scaled
				// to the exact size requested.
				return (b.getWidth() == width && b.getHeight() == height) ? b : Bitmap.createScaledBitmap(b, width, height, true);
			} catch (Throwable t) {
				return null;
			} finally {
				try { if (part != null) part.close(); } catch (Throwable t) {}
			}
		}
	}

	@Override
	protected String readPageText(int index) {
		if (!isPpdLoaded(index)) return null;
		synchronized (this) {
			PDDocument part = null;
			try {
				part = PDDocument.load(new File(dir, partFiles[index]));
				// The part holds a single page, so all of its text is that page's text.
				return new PDFTextStripper().getText(part);
			} catch (Throwable t) {
				return null;
			} finally {
				try { if (part != null) part.close(); } catch (Throwable t) {}
			}
		}
	}
}
