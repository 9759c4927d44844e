/*
 * Wraps the server's JSON calls: each public call lists its parameters as name/value pairs, get or
 * post encodes them with query and sends them through request, and a converter such as access or
 * appId turns the JSON object into a typed answer. The converters pass a failure's error code on
 * unchanged, so a caller only ever checks success and error. Every call blocks until the server
 * answers or a timeout ends it.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Offer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.net.ssl.SSLException;

/**
 * The publisher's server, plain JSON over HTTP (see stubs/com/obnomex/stub/StubServer for the
 * whole protocol). GET takes its parameters in the query, POST as a form; dates are
 * "yyyy-MM-dd". Every call returns a Result: success false when the call itself failed (no
 * network, no answer, no JSON), with the error status LoginTask shows (-1 offline, -1000
 * network error, -1001 certificate error).
 */
public class ServerApi {

	/**
	 * When success is false, data is null and error holds the code; ok leaves error at 0.
	 */
	public static class Result<T> {
		public boolean success;
		public T data;
		public int error;

		static <T> Result<T> ok(T data) {
			Result<T> r = new Result<T>();
			r.success = true;
			r.data = data;
			return r;
		}

		static <T> Result<T> failed(int error) {
			Result<T> r = new Result<T>();
			r.error = error;
			return r;
		}
	}

	/** A dated grant in a collection: access from date for days. */
	public static class Event {
		public Date date;
		public int days;
		public String orderId, receipt, signature;
	}

	/** The reader's access to one product of one set, as the server lists it. */
	public static class Collection {
		public int setId;
		public String productId;
		/**
		 * -1 when the server names no issue, the same default parseCollections uses.
		 */
		public int issueId = -1;
		public int type;
		public Vector<Event> events = new Vector<Event>();
	}

	/** The server's answer to a validation or redemption. */
	public static class AccessResponse {
		public boolean valid;
		public boolean temporary;
		public List<Collection> collections;
		public int slot;
		public int issueId;
		public int setId;
		public Date startDate, endDate;

		/** Valid and not yet over. */
		public boolean isGranted() {
			// An end date for day D parses to midnight at the start of D, so access already counts
			// as over during D itself; a missing end date never expires.
			return valid && (endDate == null || !endDate.before(new Date()));
		}
	}

	/** A trial abo offered for a product. */
	public static class ProbeAbo {
		public String productId;
		public String userId;
	}

	public static class Coupon {
		public String code;
	}

	public static class AppIdResponse {
		public boolean success, confirmRequired, firstRegistration, pending;
		public String appId, ssoToken;
	}

	// --- calls ---

	/** The app state for this client: settings, catalog, offers (see LoginTask). */
	public static Result<JSONObject> loadState(String url, String user, String clientId,
			String appId, String locale) {
		// A null value leaves its parameter out, so a missing user or app id is simply not sent.
		return get(url, "user", user, "client", clientId, "appId", appId, "locale", locale);
	}

	public static Result<List<Collection>> loadCollections(String url) {
		UserContext uc = UserContext.getCurrent();
		// Without a current user context the call still goes out, just without client and appId.
		Result<JSONObject> r = get(url, "client", uc != null ? uc.getClientId() : null,
				"appId", uc != null ? uc.getAppId() : null);
		if (!r.success)
			return Result.failed(r.error);
		try {
			// Any parse failure, including a missing setId or productId in one entry, fails the
			// whole list with -1000.
			return Result.ok(parseCollections(r.data.optJSONArray("collections")));
		} catch (Exception e) {
			return Result.failed(-1000);
		}
	}

	public static Result<AccessResponse> redeemOffer(Offer offer, String orderId, String apiUrl,
			String receipt, String signature, String price, String currency) {
		// apiUrl is joined to "redeem" with no separator, so it must carry its own trailing one.
		return access(post(apiUrl + "redeem", "offerId", offer.getId(), "productId",
				offer.getProductId(), "orderId", orderId, "receipt", receipt, "signature",
				signature, "price", price, "currency", currency));
	}

	public static Result<AccessResponse> validateAccess(String productId, int slots, int setId,
			int issueId, Date date, String orderId, String apiUrl, String receipt,
			String signature, String price, String currency) {
		// Numbers go as decimal strings and the date as yyyy-MM-dd; a null date is left out.
		return access(post(apiUrl + "validate", "productId", productId, "slots",
				Integer.toString(slots), "setId", Integer.toString(setId), "issueId",
				Integer.toString(issueId), "date", date != null ? format(date) : null, "orderId",
				orderId, "receipt", receipt, "signature", signature, "price", price, "currency",
				currency));
	}

	public static Result<AppIdResponse> checkAppId(String url, String clientId) {
		return appId(get(url, "client", clientId));
	}

	public static Result<AppIdResponse> confirmAppId(String url, String appId, String clientId) {
		return appId(post(url, "appId", appId, "client", clientId));
	}

	/** Registers this client under an app id the reader entered (e.g. from another device). */
	public static Result<AppIdResponse> registerAppId(String url, String appId, String clientId) {
		// Unlike the redeem calls, here the path is appended with its own slash.
		return appId(post(url + "/register", "appId", appId, "client", clientId));
	}

	/** Takes this client (all: every device) off the app id; data {success}. */
	public static Result<JSONObject> unregisterAppId(String url, String appId, String clientId,
			boolean all) {
		return post(url + (all ? "/unregisterAll" : "/unregister"), "appId", appId, "client",
				clientId);
	}

	/** Redeems a voucher code for the client's app id. */
	public static Result<AccessResponse> redeemCoupon(String apiUrl, String code, String clientId,
			String appId) {
		return access(post(apiUrl + "redeem", "code", code, "client", clientId, "appId", appId));
	}

	/**
	 * Sends the app id's bookmark changes: add, a JSON array of bookmarks; delete, their keys
	 * comma-separated. No list is asked back (rows 0).
	 */
	public static Result<JSONObject> sendBookmarks(String searchUrl, String appId, String add, String delete) {
		return get(searchUrl, "mode", "BOOKMARKS_ORGANIZE", "appId", appId, "add", add, "delete", delete, "rows", "0");
	}

	/** "PrintAbo.&lt;customer&gt;.&lt;abo&gt;" gives {customer, abo}; anything else null. */
	public static String[] parsePrintAboId(String productId) {
		// e.g. "PrintAbo.x.y" gives {"x", "y"}, while "PrintAbo.x" and "PrintAbo..y" give null;
		// split drops trailing empty strings, so "PrintAbo.x." has two parts and fails the length
		// test.
		String[] parts = productId.split("\\.");
		if (parts.length != 3 || !parts[0].equals("PrintAbo") || parts[1].isEmpty()
				|| parts[2].isEmpty())
			return null;
		return new String[] {parts[1], parts[2]};
	}

	// --- parsing ---

	static String format(Date date) {
		// A new formatter per call because SimpleDateFormat instances are not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	static Date parseDate(String text) {
		// Missing, empty and unparseable dates all become null.
		if (text == null || text.isEmpty())
			return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	static List<Collection> parseCollections(JSONArray array) throws JSONException {
		List<Collection> result = new ArrayList<Collection>();
		if (array == null)
			return result;
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			Collection c = new Collection();
			// setId and productId are required, since getInt and getString throw; the rest fall
			// back, issueId to -1 and type to 0.
			c.setId = o.getInt("setId");
			c.productId = o.getString("productId");
			c.issueId = o.optInt("issueId", -1);
			c.type = o.optInt("type");
			JSONArray events = o.optJSONArray("events");
			for (int j = 0; events != null && j < events.length(); j++) {
				JSONObject e = events.getJSONObject(j);
				Event ev = new Event();
				// An event's date key is required but may still parse to null when it is badly
				// formatted.
				ev.date = parseDate(e.getString("date"));
				ev.days = e.optInt("days");
				// optString with a null fallback keeps absent fields null instead of empty.
				ev.orderId = e.optString("orderId", null);
				ev.receipt = e.optString("receipt", null);
				ev.signature = e.optString("signature", null);
				c.events.add(ev);
			}
			result.add(c);
		}
		return result;
	}

	private static Result<AccessResponse> access(Result<JSONObject> r) {
		if (!r.success)
			return Result.failed(r.error);
		try {
			JSONObject o = r.data;
			AccessResponse a = new AccessResponse();
			// Every field is optional with zero or false defaults; only a collections array that
			// is present but malformed fails with -1000.
			a.valid = o.optBoolean("valid");
			a.temporary = o.optBoolean("temporary");
			a.slot = o.optInt("slot");
			a.issueId = o.optInt("issueId");
			a.setId = o.optInt("setId");
			a.startDate = parseDate(o.optString("startDate", null));
			a.endDate = parseDate(o.optString("endDate", null));
			if (o.has("collections"))
				a.collections = parseCollections(o.getJSONArray("collections"));
			return Result.ok(a);
		} catch (JSONException e) {
			return Result.failed(-1000);
		}
	}

	/**
	 * No field here can throw, since every read is an opt call, so any JSON answer converts.
	 */
	private static Result<AppIdResponse> appId(Result<JSONObject> r) {
		if (!r.success)
			return Result.failed(r.error);
		JSONObject o = r.data;
		AppIdResponse a = new AppIdResponse();
		a.success = o.optBoolean("success");
		a.confirmRequired = o.optBoolean("confirmRequired");
		a.firstRegistration = o.optBoolean("firstRegistration");
		a.pending = o.optBoolean("pending");
		a.appId = o.optString("appId", null);
		a.ssoToken = o.optString("ssoToken", null);
		return Result.ok(a);
	}

	// --- HTTP ---

	private static String query(String... params) {
		StringBuilder sb = new StringBuilder();
		try {
			// Walks name/value pairs and ignores a trailing name with no value; names are sent
			// unencoded, e.g. ("a","1","b",null,"c","x y") gives "a=1&c=x+y".
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (params[i + 1] == null)
					continue;
				if (sb.length() > 0)
					sb.append('&');
				sb.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	static Result<JSONObject> get(String url, String... params) {
		String q = query(params);
		// An empty query leaves the URL untouched; otherwise the query is joined with '&' or '?'
		// depending on whether the URL already has one.
		String full = q.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + q;
		return request("GET", full, null);
	}

	static Result<JSONObject> post(String url, String... params) {
		return request("POST", url, query(params));
	}

	private static Result<JSONObject> request(String method, String url, String body) {
		// A URL built from a null base starts with "null" through string concatenation, so it is
		// rejected before any connection.
		if (url == null || url.startsWith("null"))
			return Result.failed(-1000);
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);
			con.setRequestMethod(method);
			if (body != null) {
				// The POST body is written before the response code is read, because
				// getResponseCode is what sends the request.
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Only 200 counts; any other status, including other 2xx codes, gives -1000.
			if (con.getResponseCode() != 200)
				return Result.failed(-1000);
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			// The loop stops when read returns -1 at the end of the stream.
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
			in.close();
			return Result.ok(new JSONObject(buf.toString("UTF-8")));
		} catch (SSLException e) {
			return Result.failed(-1001);
		} catch (ConnectException | UnknownHostException | NoRouteToHostException e) {
			return Result.failed(-1);
		} catch (IOException | JSONException e) {
			return Result.failed(-1000);
		} finally {
			// disconnect runs on every path, including the early non-200 return.
			if (con != null)
				con.disconnect();
		}
	}
}
