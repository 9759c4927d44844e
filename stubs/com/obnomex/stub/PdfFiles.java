package com.obnomex.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the server stub: serves the PDF issues from data/pdf under /pdf/ as StaticFiles does;
 * /pdf/issues/{issueId}/metadata.zip is the issue folder's side files (toc.json,
 * annotations.json, articles/, html5/, pictures: all but its PDFs) packed as the app downloads
 * them beside the PDF.
 */
public class PdfFiles extends StaticFiles {

	public PdfFiles(File root) {
		super(root, "/pdf/");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		File file = file(ex);
		if (file == null || !file.getName().equals("metadata.zip") || !file.getParentFile().isDirectory()) {
			super.handle(ex);
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				add(zip, file.getParentFile(), "");
			}
			send(ex, bytes.toByteArray(), "application/zip");
		} finally {
			ex.close();
		}
	}

	private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				add(zip, f, prefix + f.getName() + "/");
			} else if (!f.getName().endsWith(".pdf")) {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}
}
