/*
 * A custom view that lays out one or two pages side by side, draws their bitmaps with the reader's
 * annotations on top, and turns gestures into panning, taps and long presses. Bitmaps are looked
 * up in a static LRU map shared by all page views and keyed by page index and zoom-1 pixel size. A
 * miss asks the reader's renderer, whose worker answers through onThumbnailLoaded, which then
 * triggers a redraw. Pages whose content is not there yet are drawn from a slot of this view only
 * and asked for again after a delay.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obnomex.p4p.annotation.AnnotationSet.Annotation;
import com.obnomex.pdf.PageBitmapListener;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page item (one page, or two side by side) fitted into the view, zoomed and panned,
 * with its links: a tap on a link hands the link to the reader, a tap elsewhere toggles the
 * reader's overlay, a long press saves the page.
 */
public class PdfView extends View implements PageBitmapListener {

	public static final float ZOOM_STEP = 1.5f, MAX_ZOOM = 4f;

	/** Page bitmaps shared by all page views, by page index and size. */
	private static final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(6);

	protected final PageItem item;
	protected final PdfPage[] pages;
	protected final RectF[] pageRects;
	protected float zoom = 1f, panX = 0f, panY = 0f;
	protected final GestureDetector gestures;

	public static void reset() {
		bitmaps.evictAll();
	}

	public PdfView(Context context, PageItem item) {
		super(context);
		this.item = item;
		if (item == null) pages = new PdfPage[0];
		else if (item.getSecondPage() == null) pages = new PdfPage[]{item.getFirstPage()};
		else pages = new PdfPage[]{item.getFirstPage(), item.getSecondPage()};
		pageRects = new RectF[pages.length];
		missing = new Bitmap[pages.length];
		for (int i = 0; i < pageRects.length; i++) pageRects[i] = new RectF();
		setBackgroundColor(Color.DKGRAY);
		// onDown returns true so the detector goes on to see the rest of the gesture; a drag pans
		// only while zoomed in and stays inside the zoomed area.
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return onTap(e.getX(), e.getY());
			}

			@Override
			public void onLongPress(MotionEvent e) {
				PdfReaderActivity reader = PdfReaderActivity.getInstance();
				// The reader may take the long press for the whole view or for the page; only if
				// it takes neither is the page's cached bitmap at its current size handed to the
				// reader.
				if (reader == null || reader.onViewLongPress(PdfView.this)) return;
				int i = pageAt(e.getX(), e.getY());
				if (i >= 0 && !reader.onPageLongPress(pages[i].getPageIndex())) {
					Bitmap b = bitmaps.get(key(i));
					if (b != null) reader.cachePageBitmap(pages[i], b);
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (zoom <= 1f) return false;
				panX -= dx;
				panY -= dy;
				clampPan();
				invalidate();
				return true;
			}
		});
	}

	public PageItem getPageItem() {
		return item;
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float z) {
		zoom = Math.max(1f, Math.min(MAX_ZOOM, z));
		clampPan();
		layoutPages();
		invalidate();
	}

	protected void clampPan() {
		// The zoomed content overhangs the view by (zoom - 1) times its size, half on each side:
		// at width 1000 and zoom 2 the horizontal pan stays between -500 and 500.
		float mx = getWidth() * (zoom - 1f) / 2f, my = getHeight() * (zoom - 1f) / 2f;
		panX = Math.max(-mx, Math.min(mx, panX));
		panY = Math.max(-my, Math.min(my, panY));
	}

	/** The pages side by side, fitted into the view at zoom 1 and scaled about the centre. */
	protected void layoutPages() {
		if (pages.length == 0 || getWidth() == 0) return;
		float totalW = 0, maxH = 0;
		for (PdfPage p : pages) {
			totalW += p.getWidth();
			maxH = Math.max(maxH, p.getHeight());
		}
		// Fits the pages' combined width and tallest height: two 600 x 800 point pages in a 1000 x
		// 800 view give scale 0.833 and two 500 x 667 rectangles from x 0, each centred vertically
		// at y 67, before pan.
		float scale = Math.min(getWidth() / totalW, getHeight() / maxH) * zoom;
		float x = (getWidth() - totalW * scale) / 2f + panX;
		for (int i = 0; i < pages.length; i++) {
			float w = pages[i].getWidth() * scale, h = pages[i].getHeight() * scale;
			float y = (getHeight() - h) / 2f + panY;
			pageRects[i].set(x, y, x + w, y + h);
			x += w;
		}
	}

	protected String key(int i) {
		// Sizes are divided by zoom, so the key and the requested bitmap stay at the zoom-1 size
		// and zooming only stretches the drawing.
		return pages[i].getPageIndex() + ":" + Math.round(pageRects[i].width() / zoom) + "x" + Math.round(pageRects[i].height() / zoom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutPages();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		layoutPages();
		PdfReaderActivity reader = PdfReaderActivity.getInstance();
		for (int i = 0; i < pages.length; i++) {
			Bitmap b = bitmaps.get(key(i));
			if (b == null) {
				requestBitmap(i);
				// Until a bitmap arrives the page shows only the background, or the blank bitmap
				// kept for an unavailable page.
				if (missing[i] == null) continue;
				b = missing[i];
			}
			canvas.drawBitmap(b, null, pageRects[i], null);
			List<Annotation> list = (reader != null) ? reader.getAnnotationsForPage(pages[i].getPageIndex()) : null;
			if (list == null) continue;
			for (Annotation a : list) reader.drawAnnotation(canvas, a, a.getBounds(pageRects[i]), pageRects[i].width() / pages[i].getWidth());
		}
	}

	private final List<String> requested = new ArrayList<String>();
	private Bitmap[] missing;

	protected void requestBitmap(int i) {
		String k = key(i);
		PdfReaderActivity reader = PdfReaderActivity.getInstance();
		// Each key is asked for once until its result comes back, so repeated draws do not queue
		// the same render twice.
		if (requested.contains(k) || reader == null || reader.getRenderer() == null) return;
		requested.add(k);
		reader.getRenderer().requestPage(pages[i].getPageIndex(), Math.round(pageRects[i].width() / zoom), Math.round(pageRects[i].height() / zoom), this);
	}

	@Override
	public void onThumbnailLoaded(PageRenderer.RenderResult result, boolean fromCache) {
		PdfDocument doc = PdfReaderActivity.getCurrentDocument();
		// Runs on the renderer's worker thread, hence postInvalidate rather than invalidate.
		boolean available = doc != null && doc.isPageAvailable(result.getPageIndex());
		for (int i = 0; i < pages.length; i++) {
			if (pages[i].getPageIndex() == result.getPageIndex() && result.getBitmap() != null) {
				// Bitmaps of available pages go into the shared map; blank ones of unavailable
				// pages stay in this view only. The key is freed either way so the next draw can
				// ask again.
				if (available) bitmaps.put(key(i), result.getBitmap());
				else missing[i] = result.getBitmap();
				requested.remove(key(i));
			}
		}
		// A page still being downloaded shows blank and is asked for again a second later.
		if (available) postInvalidate();
		else postInvalidateDelayed(1000);
	}

	protected int pageAt(float x, float y) {
		layoutPages();
		for (int i = 0; i < pages.length; i++) if (pageRects[i].contains(x, y)) return i;
		return -1;
	}

	/** The links under the point, else the reader's own tap handling, else the overlay. */
	protected boolean onTap(float x, float y) {
		PdfReaderActivity reader = PdfReaderActivity.getInstance();
		if (reader == null) return false;
		int i = pageAt(x, y);
		if (i >= 0) {
			List<Annotation> list = reader.getAnnotationsForPage(pages[i].getPageIndex());
			List<Annotation> hits = new ArrayList<Annotation>();
			if (list != null) for (Annotation a : list) if (a.getBounds(pageRects[i]).contains(x, y)) hits.add(a);
			if (!hits.isEmpty() && reader.handleAnnotation(hits)) return true;
		}
		// Every tap is consumed once a reader exists: links first, then the reader's own handling,
		// else the overlay is toggled.
		if (reader.onViewTapped(this)) return true;
		if (reader.isOverlayVisible()) reader.hideOverlay();
		else reader.showOverlay();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
