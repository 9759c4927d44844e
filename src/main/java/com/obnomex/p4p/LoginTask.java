/*
 * doInBackground runs under the task's own lock. It opens the stores if needed, asks the server,
 * and builds the state from the answer, from the cached JSON, or from the error status alone.
 * After normalizing it, a complete fresh state is applied to the stores and may trigger an app id
 * request and a second pass. onPostExecute, on the main thread, either schedules a retry behind
 * the reconnect dialog or reports the login as finished and publishes the state. Every successful
 * answer is cached per user in state.json.
 */
package com.obnomex.p4p;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads the app state for a billing user: opens the user's stores, asks the server for the
 * state (GET serverUrl + "state"), applies the server's collections to the access store and
 * hands the state to the App. Without an answer, the last state loaded for this login is used
 * (marked as from cache); without one either, the state only carries the error status, or
 * while a screen is shown, the task asks again behind the reconnect dialog.
 */
public class LoginTask extends UiTask<Boolean, Void, AppState> {

	/**
	 * May be null; it is passed as is to the store path and the state request.
	 */
	private final String user;
	private final boolean stateShown;

	/**
	 * @param user the billing user id, or null
	 * @param stateShown whether a cached state was already shown, so errors need no screen
	 */
	public LoginTask(String user, boolean stateShown) {
		this.user = user;
		this.stateShown = stateShown;
	}

	private static File cacheFile(App app, String user) {
		// The path depends on the user, so states of different logins never mix.
		return new File(app.getFilesDir(), UserContext.getStorePath(user, "state.json"));
	}

	@Override
	protected AppState doInBackground(Boolean... params) {
		App app = App.getInstance();
		// The reconnect dialog's Quit waits for this lock, so the process never exits halfway
		// through writing the stores.
		synchronized (this) {
			// Passing TRUE as the first argument forces the stores to reopen; they are also opened
			// when no issue store exists yet.
			boolean reload = params != null && params.length > 0 && Boolean.TRUE.equals(params[0]);
			if (reload || app.getIssueStore() == null)
				app.loadStores(user);

			UserContext uc = UserContext.getCurrent();
			String locale = app.getLocale().toString();
			ServerApi.Result<JSONObject> result = ServerApi.loadState(
					AppConfig.current.serverUrl + "state", user, uc.getClientId(), uc.getAppId(),
					locale);
			AppState state;
			try {
				if (result.success) {
					// The answer is parsed before it is cached, so JSON that cannot be turned into
					// a state throws first and is never written.
					state = new AppState(result.data, uc.getLoginKey(), locale, false);
					writeCache(cacheFile(app, user), result.data.toString());
				} else {
					// A cached state is marked fromCache, so isCurrent is false and the apply step
					// below is skipped for it.
					String cached = readCache(cacheFile(app, user));
					state = cached != null
							? new AppState(new JSONObject(cached), uc.getLoginKey(), locale, true)
							: new AppState(result.error);
				}
			} catch (Exception e) {
				// Any failure, from the server JSON or the cache file, becomes status -1000, which
				// onPostExecute treats like being offline.
				Log.w("LoginTask", "state not readable", e);
				state = new AppState(-1000);
			}

			state = app.normalizeState(state);
			// Status-only or incomplete states return before the identity and apply steps.
			if (!state.isComplete())
				return state;
			// Without an sso sign-in the state's sso part is dropped.
			if (uc.getSsoId() == null)
				state = app.clearSsoState(state);
			state = app.identityState(state);
			if (!state.isFromCache())
				app.applyState(state, app.getIssueStore(), app.getPurchaseStore(), false, true);
			// A device without an app id (first start, or unregistered) gets one from the
			// server named in the state's settings; the state is then loaded for that id.
			if (!state.isFromCache() && uc.getAppId() == null) {
				app.setState(state);
				app.checkAppId(false);
				// The second pass re-enters synchronized(this); Java locks are reentrant, so it
				// does not block. It reuses params, so a forced reload opens the stores again. If
				// checkAppId leaves the id null, no second pass runs.
				if (uc.getAppId() != null)
					return doInBackground(params);
			}
			return state;
		}
	}

	@Override
	protected void onPostExecute(AppState state) {
		App app = App.getInstance();
		// Offline with no state to show: the reconnect dialog stays up and the login runs again
		// after the reconnect delay, still the app's login task (the dialog's Quit waits on it).
		if (!stateShown && (state.getStatus() == -1 || state.getStatus() == -1000)
				&& app.getActivity() != null) {
			app.initReconnectDialog();
			new Handler(Looper.getMainLooper()).postDelayed(() -> execute(false),
					AppConfig.reconnectDelay);
			return;
		}
		app.loginFinished(this);
		// A failed reload keeps the state already shown.
		if (stateShown && !state.isComplete())
			return;
		// setState comes first so that refreshAppState works on the new state.
		app.setState(state);
		app.refreshAppState();
	}

	private static String readCache(File file) {
		if (!file.exists())
			return null;
		try (InputStream in = new FileInputStream(file)) {
			// The buffer is sized to the file length. The loop stops at end of stream or a full
			// buffer, and only the off bytes actually read are decoded.
			byte[] data = new byte[(int) file.length()];
			int off = 0, n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
				off += n;
			return new String(data, 0, off, "UTF-8");
		} catch (IOException e) {
			// An unreadable cache is treated like a missing one.
			return null;
		}
	}

	private static void writeCache(File file, String text) {
		// Creates the per-user folder first. A write failure is only logged, so the login still
		// proceeds.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.w("LoginTask", "state not cached", e);
		}
	}
}
