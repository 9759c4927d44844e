/*
 * Reads the sso id and token from the state's sso JSON when constructed, and requires that data to
 * be a JSON object with an sso id. The token can be replaced later and optionally written back
 * into the same JSON object, so the state holds it too. Two sessions are equal when both id and
 * token match, but they hash by id only.
 */
package com.obnomex.p4p.sso;

import com.obnomex.p4p.AppState;
import com.obnomex.p4p.UserContext;

import org.json.JSONObject;

/**
 * The reader's single sign-on session, from the "sso" part of the state: the sso id and the
 * token the server issued. A state without sso data has no session (the constructor throws).
 */
public class SsoSession {

	private final String ssoId;
	private String token;
	private final AppState state;

	public SsoSession(AppState state) {
		Object data = state.getSsoData();
		if (!(data instanceof JSONObject))
			throw new IllegalArgumentException("no sso data");
		JSONObject json = (JSONObject) data;
		this.state = state;
		// optString with a null default gives null when the key is absent, and the check below
		// rejects that case.
		this.ssoId = json.optString("ssoId", null);
		this.token = json.optString("token", null);
		if (ssoId == null)
			throw new IllegalArgumentException("no sso id");
	}

	public String getSsoId() {
		return ssoId;
	}

	public String getToken() {
		return token;
	}

	/** Records the session's sso id for this install again. */
	public void refresh() {
		UserContext.getCurrent().setSsoId(ssoId);
	}

	/** Takes a new token from the server; with persist it is also written to the state's data. */
	public void updateToken(String newToken, boolean persist) {
		// A null token is ignored, so the current token stays.
		if (newToken == null)
			return;
		this.token = newToken;
		if (persist) {
			try {
				((JSONObject) state.getSsoData()).put("token", newToken);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SsoSession))
			return false;
		SsoSession s = (SsoSession) o;
		// Tokens are compared in a null-safe way; ssoId is never null here because the constructor
		// rejects a null id.
		return ssoId.equals(s.ssoId) && (token == null ? s.token == null : token.equals(s.token));
	}

	@Override
	public int hashCode() {
		// Hashing by id alone stays consistent with equals, which also requires equal ids.
		return ssoId.hashCode();
	}
}
