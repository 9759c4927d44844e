package com.obnomex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The subscription sign-in service under /abo/ and the featured-articles feed at /feed (from
 * data/baseapp/feed.json). The sign-in stays closed: /abo/tokens refuses every grant (password
 * or refresh) with 401, so no token is ever issued and /abo/users/me answers 401 as well;
 * /abo/revokes accepts any token.
 */
public class BaseappHandler implements HttpHandler {

	private final File root;

	/** dataDir: the stub's data folder (stubs/data). */
	public BaseappHandler(File dataDir) {
		this.root = new File(dataDir, "baseapp");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			drain(ex.getRequestBody());
			if (path.equals("/feed")) {
				send(ex, 200, Files.readAllBytes(new File(root, "feed.json").toPath()));
			} else if (path.equals("/abo/tokens") && "POST".equals(ex.getRequestMethod())) {
				send(ex, 401, error("Die Anmeldung ist nicht möglich."));
			} else if (path.equals("/abo/users/me")) {
				send(ex, 401, error("Nicht angemeldet."));
			} else if (path.equals("/abo/revokes") && "POST".equals(ex.getRequestMethod())) {
				send(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	private static byte[] error(String message) {
		return ("{\"errors\":[{\"message\":\"" + message + "\"}]}").getBytes(StandardCharsets.UTF_8);
	}

	private static void drain(InputStream in) throws IOException {
		byte[] buffer = new byte[4096];
		while (in.read(buffer) > 0) {
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
