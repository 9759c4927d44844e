/*
 * Wraps the state's settings JSON and reads each named value when asked. The "params" object is
 * the exception: the constructor copies it into a string map once. Absent values and JSON nulls
 * both come back as null.
 */
package com.obnomex.p4p.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The server's settings for this app, from the "settings" object of the state: the urls of
 * its services, error pages and free parameters ("params").
 */
public class Settings {

	private final JSONObject json;
	/**
	 * Filled only in the constructor, so later changes to the JSON's "params" object are not seen
	 * here.
	 */
	private final Map<String, String> params = new HashMap<String, String>();

	public Settings(JSONObject json) {
		this.json = json;
		JSONObject p = json.optJSONObject("params");
		if (p != null) {
			for (Iterator<String> it = p.keys(); it.hasNext();) {
				String key = it.next();
				// optString turns non-string values into their text; for example, the number 5
				// becomes "5".
				params.put(key, p.optString(key));
			}
		}
	}

	private String get(String key) {
		// isNull is also true for a missing key, so an absent key and an explicit null both give
		// null.
		return json.isNull(key) ? null : json.optString(key, null);
	}

	public String getApiUrl() {
		return get("apiUrl");
	}

	public String getCollectionsUrl() {
		return get("collectionsUrl");
	}

	public String getAppIdUrl() {
		return get("appIdUrl");
	}

	public String getAppIdConfirmUrl() {
		return get("appIdConfirmUrl");
	}

	public String getBillingKey() {
		return get("billingKey");
	}

	/** A JSON array of app ids, as text. */
	public String getAppIdWhitelist() {
		// Returns the array's JSON text, or null when the key is absent.
		return json.has("appIdWhitelist") ? json.optJSONArray("appIdWhitelist").toString() : null;
	}

	public String getErrorPage() {
		return get("errorPage");
	}

	public String getTrialErrorPage() {
		return get("trialErrorPage");
	}

	public String getOfflineErrorPage() {
		return get("offlineErrorPage");
	}

	public String getErrorMessage() {
		return get("errorMessage");
	}

	public String getParam(String name) {
		return params.get(name);
	}
}
