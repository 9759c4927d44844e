/*
 * Keeps one process-wide unpack directory; it is set under the class lock and created on disk when
 * it is set.
 */
package com.obnomex.p4p.zip;

import java.io.File;

/**
 * Where the HTML editions' zip files are unpacked.
 */
public class ZipStore {
	private static File directory;

	public static synchronized void setDirectory(File dir) {
		directory = dir;
		dir.mkdirs();
	}
}
