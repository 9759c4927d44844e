package com.obnomex.p4p;

import org.json.JSONObject;

/**
 * Takes every device, this one included, off this device's app id. The listener hears whether
 * the server did it.
 */
public class UnregisterAllAppIdsTask extends UiTask<Void, Void, Boolean> {

	public interface Listener {
		void onUnregisterAllResult(boolean result);
	}

	private final String appId;
	private final Listener listener;

	public UnregisterAllAppIdsTask(String appId, Listener listener) {
		this.appId = appId;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (App.getInstance().getState() == null)
			return false;
		ServerApi.Result<JSONObject> result = ServerApi.unregisterAppId(
				App.getInstance().getState().getSettings().getAppIdUrl(), appId,
				UserContext.getCurrent().getClientId(), true);
		return result.success && result.data.optBoolean("success");
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result)
			App.getInstance().setAppId(null);
		listener.onUnregisterAllResult(result);
	}
}
