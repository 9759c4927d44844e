/*
 * File helpers: reading a whole file as text, and unpacking a zip archive entry by entry into a
 * folder.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

	/** The file's whole text, read as UTF-8. */
	public static String readText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Unpacks the zip file into the folder, keeping the paths of its entries. */
	public static void unpack(File zip, File dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			byte[] buf = new byte[8192];
			// getNextEntry positions the stream at that entry's data, so the inner read loop
			// copies just this entry and stops at its end.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are created as well, because a file entry may come before, or
				// without, an entry for its folder.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
