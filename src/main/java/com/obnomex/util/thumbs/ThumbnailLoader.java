/*
 * Two static limits that the thumbnail code reads: the largest side in pixels and the memory cache
 * size in kilobytes, where 16384 is 16 MiB.
 */
package com.obnomex.util.thumbs;

/**
 * Limits of the cover thumbnails, set during startup before ImageLoader.init: the largest side of
 * a thumbnail in pixels and the memory cache size in kilobytes.
 */
public class ThumbnailLoader {

	public static int maxSize = 1024;

	public static int memorySize = 16384;
}
