package com.obnomex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the HTML editions from data/html under /html/: /html/issues/{issueId}/issue.zip is the
 * issue folder (content.xml, the section and article pages, attachments, css/styles-app.min.css)
 * packed as the app downloads it; every file of the folder is also served as it is.
 */
public class HtmlHandler implements HttpHandler {

	private final File root;

	/** dataDir: the stub's data folder (stubs/data). */
	public HtmlHandler(File dataDir) {
		this.root = new File(dataDir, "html");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String rel = ex.getRequestURI().getPath().substring("/html/".length());
			byte[] body;
			String type;
			if (rel.endsWith("/issue.zip")) {
				File dir = new File(root, rel.substring(0, rel.length() - "/issue.zip".length())).getCanonicalFile();
				if (!inside(dir) || !new File(dir, "content.xml").isFile()) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				body = zip(dir);
				type = "application/zip";
			} else {
				File f = new File(root, rel).getCanonicalFile();
				if (!inside(f) || !f.isFile()) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				body = Files.readAllBytes(f.toPath());
				type = f.getName().endsWith(".html") ? "text/html; charset=utf-8"
						: f.getName().endsWith(".css") ? "text/css; charset=utf-8"
						: f.getName().endsWith(".xml") ? "application/xml; charset=utf-8" : "application/octet-stream";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(200, head ? -1 : body.length);
			if (!head) {
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		} finally {
			ex.close();
		}
	}

	private boolean inside(File f) throws IOException {
		return f.getPath().startsWith(root.getCanonicalPath() + File.separator);
	}

	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		add(zip, dir, "");
		zip.close();
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				add(zip, f, prefix + f.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}
}
