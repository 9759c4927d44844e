/*
 * Runs one loopback HTTP server: start builds it once under a class lock, and stop shuts it and
 * its pool down and clears it so start can build anew. The server routes each request to the
 * longest matching context prefix, so /pdf/published/ beats /pdf/ and unclaimed paths reach
 * CoreHandler. CoreHandler merges query and POST form into one map (later names win), takes the
 * client's stored app id over the appId parameter, and switches on the path. The app id map is
 * shared by the pool's threads, so each method using it is synchronized. fill's ${appId} swap also
 * replaces the quotes, giving a JSON string or null.
 */
package com.obnomex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the publisher's back end: a small working server on 127.0.0.1, at the port of
 * serverUrl in src/main/assets/app_settings.json, answering from the files under stubs/data.
 *
 * Protocol (plain JSON over HTTP; GET parameters in the query, POST as a form; dates
 * "yyyy-MM-dd"). In the data files ${serverUrl} stands for this server's address, ${day:N} for
 * today plus N days, ${sunday} for the last Sunday and ${appId} for the client's app id.
 * <pre>
 * GET  /state?client=&amp;user=&amp;appId=&amp;locale=   the app state (data/core/state.json):
 *      {status, appInfo{appId}, settings{apiUrl, collectionsUrl, appIdUrl, appIdConfirmUrl,
 *      billingKey, appIdWhitelist[], errorPage..., params{}}, config{name: value},
 *      catalog{groups[{id, code, title, displayTitle, type, sortOrder, bundles[{productId,
 *      type, days, consumable}], issues[{id, cover, name, date, free, tablet, pdf, html, metadata,
 *      preview, size, singleProductId}], subGroups[...]}]}, offers[{id, productId}],
 *      crossBundles[productId], messages[{id, type, title, text, code}]}
 * GET  /collections?client=&amp;appId=   {collections[{setId, productId, issueId, type,
 *      events[{date, days, orderId}]}]}, the app id's list in data/core/collections.json
 * POST /api/validate (productId, slots, setId, issueId, date, orderId, receipt, signature,
 *      price, currency) and /api/redeem (offerId, productId, orderId, ... or a voucher code,
 *      client, appId): always refused,
 *      {valid:false, temporary:false}
 * GET  /appid?client=   the client's app id record: a new client is registered
 *      {success, firstRegistration, appId}; a record awaiting confirmation answers
 *      confirmRequired (or pending); a confirmed one just {success, appId}
 * POST /appid/confirm (appId, client)   confirms the record: {success}
 * POST /appid/register (appId, client)   puts the client under an app id another device has:
 *      {success, appId, confirmRequired}; an unknown app id gives {success:false}
 * POST /appid/unregister and /appid/unregisterAll (appId, client)   take the client (or every
 *      client) off its app id: {success}
 * </pre>
 * Other areas serve their paths with their own handler, registered by one line in start(),
 * their data under stubs/data/&lt;area&gt;/.
 */
public class StubServer {

	private static StubServer running;

	private final HttpServer server;
	private final File data;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** The app id records by client id: appId, confirmed, pending. */
	private final Map<String, JSONObject> appIds = new HashMap<String, JSONObject>();
	/** New app ids have the 10 characters and more the app asks of an entered id. */
	private long nextAppId = 2000000001L;

	private StubServer(int port, File data) throws IOException, JSONException {
		this.data = data;
		JSONObject seed = readJson("core/appids.json");
		for (java.util.Iterator<String> it = seed.keys(); it.hasNext();) {
			String client = it.next();
			appIds.put(client, seed.getJSONObject(client));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/", new CoreHandler());
		server.createContext("/pdf/", new PdfFiles(new File(data, "pdf")));
		server.createContext("/pdf/published/", new ArticleHandler(data));
		server.createContext("/html/", new HtmlHandler(data));
		server.createContext("/podcast/", new StaticFiles(new File(data, "podcast"), "/podcast/"));
		server.createContext("/abo/", new BaseappHandler(data));
		server.createContext("/feed", new BaseappHandler(data));
		server.createContext("/weekli/", new StaticFiles(new File(data, "weekli"), "/weekli/"));
		server.createContext("/pages/", new StaticFiles(new File(data, "pages"), "/pages/"));
		server.createContext("/gallery/", new StaticFiles(new File(data, "gallery"), "/gallery/"));
		server.createContext("/covers/", new StaticFiles(new File(data, "main/covers"), "/covers/"));
		server.createContext("/search", new SearchHandler(data));
		server.start();
	}

	/** The folder of the data files: system property stub.data, else stubs/data. */
	static File dataDir() {
		return new File(System.getProperty("stub.data", "stubs/data"));
	}

	/** The port of serverUrl in the app's settings file. */
	static int port() throws IOException, JSONException {
		File settings = new File(System.getProperty("stub.settings",
				"src/main/assets/app_settings.json"));
		String text = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		return URI.create(new JSONObject(text).getString("serverUrl")).getPort();
	}

	/** Starts the server, or returns the one already running. */
	public static synchronized StubServer start() {
		if (running == null) {
			try {
				running = new StubServer(port(), dataDir());
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("stub server not started", e);
			}
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running.executor.shutdownNow();
			running = null;
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("stub server on http://127.0.0.1:" + running.server.getAddress().getPort() + "/");
	}

	// --- data ---

	private String readText(String rel) throws IOException {
		return new String(Files.readAllBytes(new File(data, rel).toPath()), StandardCharsets.UTF_8);
	}

	private JSONObject readJson(String rel) throws IOException, JSONException {
		return new JSONObject(readText(rel));
	}

	private static final Pattern DAY = Pattern.compile("\\$\\{day:(-?\\d+)\\}");

	/** Fills in the placeholders of a data file. */
	static String fill(String text, String serverUrl, String appId) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Matcher m = DAY.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, Integer.parseInt(m.group(1)));
			m.appendReplacement(sb, f.format(c.getTime()));
		}
		m.appendTail(sb);
		Calendar sunday = Calendar.getInstance();
		while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
			sunday.add(Calendar.DAY_OF_YEAR, -1);
		return sb.toString().replace("${serverUrl}", serverUrl)
				.replace("${sunday}", f.format(sunday.getTime()))
				.replace("\"${appId}\"", appId == null ? "null" : JSONObject.quote(appId));
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		parse(query, result);
		if ("POST".equals(ex.getRequestMethod())) {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			parse(buf.toString("UTF-8"), result);
		}
		return result;
	}

	private static void parse(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	static void send(HttpExchange ex, int code, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	// --- core endpoints ---

	private synchronized JSONObject appIdRecord(String client) {
		return client == null ? null : appIds.get(client);
	}

	private synchronized JSONObject checkAppId(String client) throws JSONException {
		JSONObject answer = new JSONObject().put("success", client != null);
		if (client == null)
			return answer;
		JSONObject record = appIds.get(client);
		if (record == null) {
			record = new JSONObject().put("appId", "A" + nextAppId++).put("confirmed", true);
			appIds.put(client, record);
			return answer.put("firstRegistration", true).put("appId", record.getString("appId"));
		}
		answer.put("appId", record.getString("appId"));
		if (record.optBoolean("pending"))
			return answer.put("pending", true);
		if (!record.optBoolean("confirmed"))
			answer.put("confirmRequired", true);
		return answer;
	}

	private synchronized JSONObject confirmAppId(String client, String appId)
			throws JSONException {
		JSONObject record = client == null ? null : appIds.get(client);
		boolean ok = record != null && record.getString("appId").equals(appId)
				&& !record.optBoolean("pending");
		if (ok)
			record.put("confirmed", true);
		return new JSONObject().put("success", ok);
	}

	private synchronized JSONObject registerAppId(String client, String appId)
			throws JSONException {
		boolean known = false;
		for (JSONObject record : appIds.values())
			known |= record.getString("appId").equals(appId);
		JSONObject answer = new JSONObject().put("success", client != null && known);
		if (client == null || !known)
			return answer;
		appIds.put(client, new JSONObject().put("appId", appId).put("confirmed", false));
		return answer.put("appId", appId).put("confirmRequired", true);
	}

	private synchronized JSONObject unregisterAppId(String client, String appId, boolean all)
			throws JSONException {
		JSONObject record = client == null ? null : appIds.get(client);
		boolean ok = record != null && record.getString("appId").equals(appId);
		if (ok && all) {
			for (java.util.Iterator<JSONObject> it = appIds.values().iterator(); it.hasNext();) {
				if (it.next().getString("appId").equals(appId))
					it.remove();
			}
		} else if (ok) {
			appIds.remove(client);
		}
		return new JSONObject().put("success", ok);
	}

	private class CoreHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				String path = ex.getRequestURI().getPath();
				Map<String, String> p = params(ex);
				String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
				JSONObject record = appIdRecord(p.get("client"));
				String appId = record != null ? record.getString("appId") : p.get("appId");
				switch (path) {
				case "/state":
					send(ex, 200, fill(readText("core/state.json"), base, appId));
					break;
				case "/collections": {
					JSONObject all = new JSONObject(fill(readText("core/collections.json"), base, appId));
					JSONObject answer = new JSONObject().put("collections",
							appId != null && all.has(appId) ? all.getJSONArray(appId)
									: new org.json.JSONArray());
					send(ex, 200, answer.toString());
					break;
				}
				case "/api/validate":
				case "/api/redeem":
					send(ex, 200, new JSONObject().put("valid", false).put("temporary", false)
							.toString());
					break;
				case "/appid":
					send(ex, 200, checkAppId(p.get("client")).toString());
					break;
				case "/appid/confirm":
					send(ex, 200, confirmAppId(p.get("client"), p.get("appId")).toString());
					break;
				case "/appid/register":
					send(ex, 200, registerAppId(p.get("client"), p.get("appId")).toString());
					break;
				case "/appid/unregister":
				case "/appid/unregisterAll":
					send(ex, 200, unregisterAppId(p.get("client"), p.get("appId"),
							path.endsWith("All")).toString());
					break;
				default:
					ex.sendResponseHeaders(404, -1);
				}
			} catch (JSONException e) {
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		}
	}
}
