/*
 * A Glide target that keeps the delivered bitmap and notifies its callback. Glide clears the
 * bitmap through onLoadCleared when it releases the resource.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * The loading of one thumbnail through Glide, at most ThumbnailLoader.maxSize pixels a side. The
 * callback hears of it once the bitmap is there.
 */
public class ThumbTask extends CustomTarget<Bitmap> {

	private final ThumbCallback callback;
	private Bitmap bitmap;

	public ThumbTask(ThumbCallback callback) {
		// The size is read at construction, so changing maxSize later does not affect tasks that
		// already exist.
		super(ThumbnailLoader.maxSize, ThumbnailLoader.maxSize);
		this.callback = callback;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
		// Stored before the callback runs, so the callback can read it through getBitmap.
		bitmap = resource;
		callback.onThumbLoaded(this);
	}

	@Override
	public void onLoadCleared(Drawable placeholder) {
		// After this call, getBitmap returns null and the old bitmap must no longer be drawn.
		bitmap = null;
	}
}
