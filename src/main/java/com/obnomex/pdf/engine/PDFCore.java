/*
 * Opens one PDF file with pdfbox-android and serves its page sizes, page bitmaps and page text
 * through the PdfDocument hooks. open loads the document and passes the rotated page sizes to the
 * base class. drawPage and readPageText lock the instance and return null once the document is
 * closed or has failed to open. close releases the document under the same lock.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.PdfConfig;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;

/**
 * One PDF file on disk, read with pdfbox-android. pdfbox is not thread-safe, so all access to
 * the opened file is synchronized on it.
 */
public class PDFCore extends PdfDocument {

	protected final int flags;
	protected PDDocument pdf;
	protected PDFRenderer pdfRenderer;

	public PDFCore(String path, int flags) {
		super(new File(path));
		this.flags = flags;
	}

	static void initPdfBox() {
		// Once PdfConfig has a context, pdfbox's resources are initialised on first use; before
		// that nothing happens.
		if (!PDFBoxResourceLoader.isReady() && PdfConfig.getInstance().getContext() != null)
			PDFBoxResourceLoader.init(PdfConfig.getInstance().getContext());
	}

	/** The sizes of all pages of an opened PDF, rotation applied. */
	static float[][] pageSizes(PDDocument pdf) {
		int n = pdf.getNumberOfPages();
		float[] w = new float[n], h = new float[n];
		for (int i = 0; i < n; i++) {
			PDPage p = pdf.getPage(i);
			// The crop box, the visible area, sets the page size rather than the media box.
			PDRectangle box = p.getCropBox();
			// A page turned 90 or 270 degrees swaps width and height: a 595 by 842 box turned 90
			// degrees gives 842 by 595.
			boolean turned = (p.getRotation() % 180) != 0;
			w[i] = turned ? box.getHeight() : box.getWidth();
			h[i] = turned ? box.getWidth() : box.getHeight();
		}
		return new float[][]{w, h};
	}

	@Override
	public boolean open() {
		try {
			initPdfBox();
			pdf = PDDocument.load(file);
			pdfRenderer = new PDFRenderer(pdf);
			float[][] sizes = pageSizes(pdf);
			setPageSizes(sizes[0], sizes[1]);
			return true;
		} catch (Throwable t) {
			// A failed open leaves pdf null, so drawPage and readPageText return null.
			pdf = null;
			return false;
		}
	}

	@Override
	protected Bitmap drawPage(int index, int width, int height) {
		synchronized (this) {
			if (pdf == null) return null;
			try {
				// The scale is the target width over the page width in points, the same rule
				// DirectoryDocument uses; the result is resized if rounding misses the exact size.
				Bitmap b = pdfRenderer.renderImage(index, width / pages[index].getWidth());
				if (b == null) return null;
				return (b.getWidth() == width && b.getHeight() == height) ? b : Bitmap.createScaledBitmap(b, width, height, true);
			} catch (Throwable t) {
				return null;
			}
		}
	}

	@Override
	protected String readPageText(int index) {
		synchronized (this) {
			if (pdf == null) return null;
			try {
				PDFTextStripper s = new PDFTextStripper();
				// pdfbox counts pages from 1, so index 0 reads page 1 only.
				s.setStartPage(index + 1);
				s.setEndPage(index + 1);
				return s.getText(pdf);
			} catch (Throwable t) {
				return null;
			}
		}
	}

	@Override
	public void close(boolean releaseCache) {
		// The base class is closed first; the document is then released under the lock, so the
		// close waits for a draw or text read that is still running.
		super.close(releaseCache);
		synchronized (this) {
			try {
				if (pdf != null) pdf.close();
			} catch (Throwable t) {
			}
			pdf = null;
		}
	}
}
