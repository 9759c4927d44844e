/*
 * Registers the entered app id with the server on a background thread and sends the confirmation
 * at once when the answer asks for one. On the main thread it then adopts the id and tells the
 * listener. A null result covers no state, a failed call and a failed confirmation alike.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Settings;

/**
 * Registers this device under an app id the reader entered, so it shares that id's purchases.
 * The server asks for the registration to be confirmed, which this task does at once; then the
 * id becomes the app's own. The listener gets the server's answer, null when the call failed.
 */
public class RegisterAppIdTask extends UiTask<Void, Void, ServerApi.AppIdResponse> {

	public interface Listener {
		void onRegisterResult(ServerApi.AppIdResponse result);
	}

	private final String appId;
	private final Listener listener;

	public RegisterAppIdTask(String appId, Listener listener) {
		this.appId = appId;
		this.listener = listener;
	}

	@Override
	protected ServerApi.AppIdResponse doInBackground(Void... params) {
		// Between two states (e.g. while the app reloads after an id change) there is no server.
		if (App.getInstance().getState() == null)
			return null;
		Settings settings = App.getInstance().getState().getSettings();
		String client = UserContext.getCurrent().getClientId();
		ServerApi.Result<ServerApi.AppIdResponse> result = ServerApi.registerAppId(
				settings.getAppIdUrl(), appId, client);
		if (!result.success)
			return null;
		ServerApi.AppIdResponse response = result.data;
		// The confirmation is sent for the id the server answered with, and only its success
		// replaces the registration's; the rest of the first answer is kept.
		if (response.success && response.confirmRequired) {
			ServerApi.Result<ServerApi.AppIdResponse> confirm = ServerApi.confirmAppId(
					settings.getAppIdConfirmUrl(), response.appId, client);
			if (!confirm.success)
				return null;
			response.success = confirm.data.success;
		}
		return response;
	}

	@Override
	protected void onPostExecute(ServerApi.AppIdResponse result) {
		// The id is adopted before the listener runs, so the listener already sees the new id.
		if (result != null && result.success)
			App.getInstance().setAppId(result.appId);
		listener.onRegisterResult(result);
	}
}
