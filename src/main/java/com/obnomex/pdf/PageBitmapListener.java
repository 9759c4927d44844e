/*
 * Callback for a finished page render, saying whether the result came from the cache.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PageRenderer.RenderResult;

/** Told when a requested page bitmap or thumbnail is ready (possibly off the UI thread). */
public interface PageBitmapListener {
	void onThumbnailLoaded(RenderResult result, boolean fromCache);
}
