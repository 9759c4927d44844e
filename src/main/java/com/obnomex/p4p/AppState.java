/*
 * Holds one snapshot of what the server reported at login. It is built either from a status code
 * alone or by parsing the server's JSON in a single pass in the JSON constructor. That constructor
 * reads the scalar fields, then the settings, config, catalog (through parseCatalog and the
 * recursive parseSet), offers, cross bundles and messages. A missing required key, such as
 * "status" or a group's "id", throws JSONException, so no half-parsed state is returned. After
 * construction only invalidate, setUpdateMode and setSsoData change the object. isCurrent combines
 * the invalid flag, the cache origin and loadedAt to tell whether the state may still be used.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.model.Bundle;
import com.obnomex.p4p.model.CrossBundle;
import com.obnomex.p4p.model.Edition;
import com.obnomex.p4p.model.IssueSet;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Offer;
import com.obnomex.p4p.model.SetCatalog;
import com.obnomex.p4p.model.Settings;
import com.obnomex.p4p.model.Supplement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What the server told the app at login: a status, the settings, the catalog of groups and
 * issues, offers, owned products and messages. Status 1 ready, 2 no documents, 3 app id needed,
 * 100 error page; a state that could not be loaded has only a status: -1 offline, -1000 network
 * error, -1001 certificate error.
 */
public class AppState {

	/** How long a loaded state counts as current. */
	public static long maxAgeMillis = 15 * 60 * 1000L;

	/** The app's identity on the server. */
	public static class AppInfo {
		/**
		 * Stays null when the JSON has no "appInfo" object, or its "appId" is missing or JSON
		 * null.
		 */
		public String appId;
	}

	/** Free properties of the server's app configuration (e.g. "shareUrl"). */
	public static class Config {
		/**
		 * Filled only by the JSON constructor, one entry per key of the "config" object.
		 */
		private final Map<String, String> properties = new HashMap<String, String>();

		public String getProperty(String name) {
			// Null for a name the server did not send.
			return properties.get(name);
		}
	}

	/**
	 * Final and set by both constructors; it is the only field a status-only state carries besides
	 * the defaults.
	 */
	private final int status;
	public final AppInfo appInfo = new AppInfo();
	private Settings settings;
	private SetCatalog catalog;
	private final Config config = new Config();
	private final Offer.Offers offers = new Offer.Offers();
	private final CrossBundle.Info crossBundleInfo = new CrossBundle.Info();
	private final List<InappMessage> messages = new ArrayList<InappMessage>();
	private String helloMessage, updateMessage, eolMessage;
	private String loginKey;
	private String locale;
	private boolean fromCache;
	/**
	 * Taken when the object is built, so age is measured from parsing, not from when the server
	 * answered.
	 */
	private final long loadedAt = System.currentTimeMillis();
	/**
	 * Volatile, so an invalidate on one thread is seen by isCurrent on another without locking.
	 */
	private volatile boolean invalid = false;
	private int updateMode;
	private Object ssoData;

	/**
	 * Settings and catalog stay null here, so isComplete is false and fromCache is false.
	 */
	public AppState(int status) {
		this.status = status;
	}

	/** A state from the server's JSON (see StubServer for the format). */
	public AppState(JSONObject json, String loginKey, String locale, boolean fromCache)
			throws JSONException {
		this.status = json.getInt("status");
		this.loginKey = loginKey;
		this.locale = locale;
		this.fromCache = fromCache;
		// optInt gives 0 when the server sends no update mode.
		this.updateMode = json.optInt("updateMode");
		JSONObject info = json.optJSONObject("appInfo");
		// The isNull check skips both an absent appId and an explicit JSON null.
		if (info != null && !info.isNull("appId"))
			appInfo.appId = info.getString("appId");
		// The key only has to be present; if it is not an object, getJSONObject throws and the
		// whole state fails to build.
		if (json.has("settings"))
			settings = new Settings(json.getJSONObject("settings"));
		JSONObject cfg = json.optJSONObject("config");
		if (cfg != null) {
			for (Iterator<String> it = cfg.keys(); it.hasNext();) {
				String key = it.next();
				config.properties.put(key, cfg.getString(key));
			}
		}
		if (json.has("catalog"))
			catalog = parseCatalog(json.getJSONObject("catalog"));
		JSONArray arr = json.optJSONArray("offers");
		// The null test in the loop condition makes a missing array mean zero iterations; the
		// later loops use the same pattern.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			// Each offer must have both "id" and "productId", or the constructor throws.
			offers.add(new Offer(o.getString("id"), o.getString("productId")));
		}
		arr = json.optJSONArray("crossBundles");
		for (int i = 0; arr != null && i < arr.length(); i++)
			crossBundleInfo.getBundles().add(new CrossBundle(arr.getString(i)));
		arr = json.optJSONArray("messages");
		for (int i = 0; arr != null && i < arr.length(); i++)
			messages.add(InappMessage.fromJson(arr.getJSONObject(i)));
		// The null fallback gives null for a missing key, which the getters below document as "or
		// null".
		helloMessage = json.optString("helloMessage", null);
		updateMessage = json.optString("updateMessage", null);
		eolMessage = json.optString("eolMessage", null);
		// Keeps the raw JSONObject, or null when "sso" is missing or not an object.
		ssoData = json.optJSONObject("sso");
	}

	/**
	 * "groups" is required. Each top-level group is parsed with the catalog passed along, so
	 * nested groups can register their documents in it while parsing.
	 */
	private static SetCatalog parseCatalog(JSONObject json) throws JSONException {
		SetCatalog catalog = new SetCatalog();
		JSONArray groups = json.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			IssueSet set = parseSet(groups.getJSONObject(i), catalog);
			catalog.addSet(set);
		}
		return catalog;
	}

	/**
	 * Recursive: it builds the set, then its bundles, its issues and finally its sub-groups, so
	 * the recursion depth follows the nesting of "subGroups" in the JSON. id and code are
	 * required; title and sortOrder default to "" and 0.
	 */
	private static IssueSet parseSet(JSONObject g, SetCatalog catalog) throws JSONException {
		IssueSet set = new IssueSet(g.getInt("id"), g.getString("code"), g.optString("title"),
				g.optString("displayTitle", null), g.optString("type", null),
				g.optInt("sortOrder"), g.optBoolean("variants"));
		JSONArray bundles = g.optJSONArray("bundles");
		for (int j = 0; bundles != null && j < bundles.length(); j++) {
			JSONObject b = bundles.getJSONObject(j);
			// A bundle must have "productId" and "type"; days defaults to 0 and consumable to
			// false.
			set.addBundle(new Bundle(set, b.getString("productId"), b.getInt("type"),
					b.optInt("days"), b.optBoolean("consumable")));
		}
		JSONArray issues = g.optJSONArray("issues");
		for (int j = 0; issues != null && j < issues.length(); j++) {
			// Every issue needs "id" and "date"; the date goes through ServerApi.parseDate.
			JSONObject o = issues.getJSONObject(j);
			// Magazine groups hold supplements, the others the editions the kiosk lists.
			Issue issue = "MAGAZINE".equalsIgnoreCase(set.getType().getName())
					? new Supplement(o.getInt("id"), set.getId(), o.optString("name"),
							ServerApi.parseDate(o.getString("date")), o.optBoolean("free"),
							o.optBoolean("tablet"))
					: new Edition(o.getInt("id"), set.getId(), o.optString("name"),
							ServerApi.parseDate(o.getString("date")), o.optBoolean("free"),
							o.optBoolean("tablet"));
			// Only the cover URL comes from the server; the second argument is always null here.
			issue.setCover(o.optString("cover", null), null);
			// The size falls back to 0 when the server omits it.
			issue.setFiles(o.optString("pdf", null), o.optString("html", null),
					o.optString("metadata", null), o.optString("preview", null),
					o.optString("previewMetadata", null), o.optLong("size"));
			issue.setPdfKey(o.optString("pdfKeyId", null), o.optString("pdfKey", null));
			issue.setSingleProductId(o.optString("singleProductId", null));
			set.addDocument(issue);
		}
		JSONArray subs = g.optJSONArray("subGroups");
		for (int j = 0; subs != null && j < subs.length(); j++) {
			// For a group A with sub-group B, the documents of B are added to the catalog inside
			// the call for A, right after B is parsed.
			IssueSet sub = parseSet(subs.getJSONObject(j), catalog);
			set.getSubGroups().add(sub);
			for (com.obnomex.p4p.model.Document d : sub.getDocuments())
				catalog.addDocument(d);
		}
		return set;
	}

	public int getStatus() {
		return status;
	}

	/** Loaded with settings and catalog, so the app can work with it. */
	public boolean isComplete() {
		// False for a status-only state, or for JSON that lacked "settings" or "catalog".
		return settings != null && catalog != null;
	}

	/** Fresh from the server, not invalidated and not older than maxAgeMillis. */
	public boolean isCurrent() {
		// With the default limit, a fresh state loaded 10 minutes ago passes (600000 < 900000) and
		// one loaded 15 minutes ago fails. A cached state never passes.
		return !invalid && !fromCache
				&& System.currentTimeMillis() - loadedAt < maxAgeMillis;
	}

	public void invalidate() {
		// One-way: no method clears the flag.
		invalid = true;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public String getLoginKey() {
		return loginKey;
	}

	public String getLocale() {
		return locale;
	}

	public boolean hasInappMessages() {
		return !messages.isEmpty();
	}

	public List<InappMessage> getMessages() {
		// Returns the state's own list, not a copy, so changes by the caller change the state.
		return messages;
	}

	/** The welcome text (HTML), or null. */
	public String getHelloMessage() {
		return helloMessage;
	}

	/** What is new in this version (HTML), or null. */
	public String getUpdateMessage() {
		return updateMessage;
	}

	/** The end-of-life notice (HTML), or null. */
	public String getEolMessage() {
		return eolMessage;
	}

	public Settings getSettings() {
		return settings;
	}

	public SetCatalog getCatalog() {
		return catalog;
	}

	public Config getConfig() {
		return config;
	}

	public Offer.Offers getOffers() {
		return offers;
	}

	public CrossBundle.Info getCrossBundleInfo() {
		return crossBundleInfo;
	}

	public int getUpdateMode() {
		return updateMode;
	}

	public void setUpdateMode(int mode) {
		this.updateMode = mode;
	}

	public Object getSsoData() {
		return ssoData;
	}

	public void setSsoData(Object data) {
		this.ssoData = data;
	}
}
