/*
 * Supplies the per-installation key base, the store id and a file-name sanitizer for the app's
 * local store files; the key base is made once and then read back from private preferences.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Names and keys of the app's local store files.
 */
public class P4PUtil {

	private static final String PREFS = "p4p_store";

	/**
	 * The key base of this installation: random bytes made on first use and kept in the app's
	 * private preferences (Base64, read back through KeyCodec).
	 */
	public static synchronized String getKeyBase() {
		SharedPreferences prefs = App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String key = prefs.getString("keyBase", null);
		// The class lock keeps two first calls from each making a different key; commit writes
		// synchronously before the key is returned.
		if (key == null) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			key = Base64.encodeToString(bytes, Base64.NO_WRAP);
			prefs.edit().putString("keyBase", key).commit();
		}
		return key;
	}

	/** The id that names this app's store files. */
	public static String getStorageId(App app) {
		return app.getPackageName();
	}

	/** Replaces every character that is not safe in a file name. */
	public static String toFileName(String name) {
		// Each unsafe character becomes one underscore, e.g. "a b/c.pdf" gives "a_b_c.pdf".
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
