/*
 * Keeps per-install identity values in a private preferences file behind a lazily created
 * singleton. The first construction stores a random install id, which later runs reuse as the
 * client id. Every write uses commit, so the value is stored before the setter returns.
 * getLoginKey joins user, app id and sso id, so a change in any of them gives a different key.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Who uses the app on this install: the billing user, the install (client) id, the app id the
 * server assigned and the sso id. Kept in the "userContext" preferences.
 */
public class UserContext {

	private static UserContext current;

	private final SharedPreferences prefs;

	private UserContext(Context context) {
		this.prefs = context.getSharedPreferences("userContext", Context.MODE_PRIVATE);
		// The id is created only once per install; later runs find the stored value and keep it.
		if (prefs.getString("installId", null) == null)
			prefs.edit().putString("installId", UUID.randomUUID().toString()).commit();
	}

	public static synchronized UserContext getCurrent() {
		// The singleton stays null while App.getInstance is null; isLoginChanged then builds it
		// from the context it is given.
		if (current == null && App.getInstance() != null)
			current = new UserContext(App.getInstance());
		return current;
	}

	/** Records the billing user; true when it differs from the one recorded before. */
	public static synchronized boolean isLoginChanged(Context context, String user) {
		UserContext uc = getCurrent();
		if (uc == null)
			uc = current = new UserContext(context);
		String last = uc.prefs.getString("user", null);
		// Null-aware comparison: with nothing stored, a null user returns false, while "a" is
		// stored and returns true.
		if (user == null ? last == null : user.equals(last))
			return false;
		uc.prefs.edit().putString("user", user).commit();
		return true;
	}

	public static String getInstallId() {
		UserContext uc = getCurrent();
		return uc != null ? uc.prefs.getString("installId", null) : null;
	}

	/** The folder of a user's store of that kind, relative to the app's files. */
	public static String getStorePath(String user, String kind) {
		String folder = user == null ? "default" : user.replaceAll("[^A-Za-z0-9._-]", "_");
		return "stores/" + folder + "/" + kind;
	}

	public String getUserId() {
		return prefs.getString("user", null);
	}

	/** The install's id, sent to the server as client id. */
	public String getClientId() {
		return prefs.getString("installId", null);
	}

	public String getAppId() {
		return prefs.getString("appId", null);
	}

	public void setAppId(String appId) {
		prefs.edit().putString("appId", appId).commit();
	}

	public String getSsoId() {
		return prefs.getString("ssoId", null);
	}

	public void setSsoId(String ssoId) {
		prefs.edit().putString("ssoId", ssoId).commit();
	}

	/** A state is valid only for the login it was loaded for. */
	public String getLoginKey() {
		// Missing parts appear as "null", e.g. "u1|null|null" before any app id is assigned.
		return getUserId() + "|" + getAppId() + "|" + getSsoId();
	}
}
