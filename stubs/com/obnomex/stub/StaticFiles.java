/*
 * Resolves the path after the prefix to a canonical file that must lie below root's canonical
 * path, reads it whole, fills text files with a base URL from the Host header and lets send guess
 * its content type.
 */
package com.obnomex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the server stub: serves the files of one folder of stubs/data under a path prefix (404
 * for anything else or outside the folder), for GET and HEAD. In text files (html, json, rss, xml)
 * ${serverUrl} and the other placeholders of StubServer.fill are filled in.
 */
public class StaticFiles implements HttpHandler {

	protected final File root;
	private final String prefix;

	public StaticFiles(File root, String prefix) {
		this.root = root;
		this.prefix = prefix;
	}

	/** The file the request names, or null when it names none inside the folder. */
	protected File file(HttpExchange ex) throws IOException {
		File file = new File(root, ex.getRequestURI().getPath().substring(prefix.length())).getCanonicalFile();
		return file.getPath().startsWith(root.getCanonicalPath() + File.separator) ? file : null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			File file = file(ex);
			if (file == null || !file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			if (file.getName().matches(".*\\.(html|json|rss|xml)")) {
				String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
				body = StubServer.fill(new String(body, StandardCharsets.UTF_8), base, null).getBytes(StandardCharsets.UTF_8);
			}
			send(ex, body, URLConnection.guessContentTypeFromName(file.getName()));
		} finally {
			ex.close();
		}
	}

	protected static void send(HttpExchange ex, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(200, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
