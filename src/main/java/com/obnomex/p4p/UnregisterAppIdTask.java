/*
 * Asks the server on a worker thread to drop this client id from the app id. On the UI thread it
 * then clears the stored app id if that worked, and passes the outcome to report, which subclasses
 * can override.
 */
package com.obnomex.p4p;

import org.json.JSONObject;

/**
 * Takes this device off its app id; the device then has no app id (and none of its purchases)
 * until it registers again. The listener hears whether the server did it.
 */
public class UnregisterAppIdTask extends UiTask<Void, Void, Boolean> {

	public interface Listener {
		void onUnregisterResult(boolean result);
	}

	private final String appId;
	private final boolean all;
	private Listener listener;

	public UnregisterAppIdTask(String appId, Listener listener) {
		this(appId, false);
		this.listener = listener;
	}

	/** all: every device of the app id, not just this one. */
	protected UnregisterAppIdTask(String appId, boolean all) {
		this.appId = appId;
		this.all = all;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Without a loaded app state there is no settings URL to call, so the task reports failure
		// without contacting the server.
		if (App.getInstance().getState() == null)
			return false;
		ServerApi.Result<JSONObject> result = ServerApi.unregisterAppId(
				App.getInstance().getState().getSettings().getAppIdUrl(), appId,
				UserContext.getCurrent().getClientId(), all);
		// Success needs both a successful call and a true "success" field in the server's reply.
		return result.success && result.data.optBoolean("success");
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The local app id is cleared only when the server confirmed; on failure it is kept.
		if (result)
			App.getInstance().setAppId(null);
		report(result);
	}

	protected void report(boolean result) {
		listener.onUnregisterResult(result);
	}
}
