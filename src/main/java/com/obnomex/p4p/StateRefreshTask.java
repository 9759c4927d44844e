/*
 * Applies the state through the app's issue and purchase stores on a background thread and, only
 * when that succeeds, notifies about changed access on the main thread.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Reloads the access of the given state from the server off the main thread, then tells the
 * screens that the document access changed.
 */
public class StateRefreshTask extends AsyncTask<Void, Void, Boolean> {
	private final AppState state;

	public StateRefreshTask(AppState state) {
		this.state = state;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		App app = App.getInstance();
		return app.applyState(state, app.getIssueStore(), app.getPurchaseStore(), true, false);
	}

	@Override
	protected void onPostExecute(Boolean applied) {
		if (applied)
			App.getInstance().notifyDocAccessUpdated();
	}
}
