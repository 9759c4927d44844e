/*
 * Called by ThumbTask once the bitmap is stored; ThumbTask does not look at the returned flag.
 */
package com.obnomex.util.thumbs;

/**
 * Receives a loaded thumbnail. Returns whether it took the result.
 */
public interface ThumbCallback {

	boolean onThumbLoaded(ThumbTask task);
}
