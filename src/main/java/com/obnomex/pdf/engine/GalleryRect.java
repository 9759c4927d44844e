/*
 * One shared RectF for the whole process, set to the open gallery's area and emptied by clear; it
 * is read and written without locking.
 */
package com.obnomex.pdf.engine;

import android.graphics.RectF;

/**
 * The screen area of the media gallery open on the current page, empty when none is open.
 */
public class GalleryRect extends RectF {

	private static final GalleryRect instance = new GalleryRect();

	public static GalleryRect getInstance() {
		return instance;
	}

	public void clear() {
		setEmpty();
	}
}
