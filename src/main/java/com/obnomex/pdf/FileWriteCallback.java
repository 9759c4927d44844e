/*
 * Callback for a finished page image write, with the image's width and height.
 */
package com.obnomex.pdf;

import java.io.File;

/** Told when a page image file has been written; a null file means the write failed. */
public interface FileWriteCallback {
	void onFileWritten(File file, int width, int height);
}
