/*
 * Keeps the app's settings as public string fields, filled once from a JSON asset and cached in
 * the static current. load reads the asset through the App instance, so the application must exist
 * first. parse copies each key that matches a non-static public field by reflection, and fields
 * without a key stay null.
 */
package com.obnomex.baseapp;

import com.obnomex.p4p.App;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app's fixed settings: its ids and keys and the urls of the publisher's services. They are
 * read once from the file app_settings.json that ships in the app's assets; each key of the file
 * sets the field of the same name.
 */
public class AppSettings {
	public static final String FILE = "app_settings.json";

	public static AppSettings current;

	public String appId, appTitle, serverUrl, cdnUrl, shopUrl, catalogUrl, feedUrl, imprintUrl,
			privacyUrl, helpUrl, faqUrl, termsUrl, contactUrl, aboUrl, shareUrlFormat, apiKey,
			clientId, clientSecret, trackingId, publisherId, analyticsKey, pushKey;

	/** The settings, read from the assets on first use. */
	public static synchronized AppSettings load() {
		// The synchronized method keeps two first calls from both reading the file and assigning
		// current.
		if (current == null) {
			try (InputStream in = App.getInstance().getAssets().open(FILE)) {
				current = parse(new JSONObject(readText(in)));
			} catch (Exception e) {
				// A missing or malformed file makes every caller throw; current stays null, so the
				// next call tries again.
				throw new IllegalStateException("cannot read " + FILE, e);
			}
		}
		return current;
	}

	static AppSettings parse(JSONObject json) throws IllegalAccessException {
		AppSettings settings = new AppSettings();
		for (Field field : AppSettings.class.getFields()) {
			// getFields lists public fields only; optString stores numbers and booleans as text,
			// so a JSON 5 becomes "5".
			if (!Modifier.isStatic(field.getModifiers()) && json.has(field.getName()))
				field.set(settings, json.optString(field.getName()));
		}
		return settings;
	}

	private static String readText(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}
}
