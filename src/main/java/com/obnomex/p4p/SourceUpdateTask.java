/*
 * Runs the source's check on a background thread and, once it is done, runs the callback on the
 * main thread.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import com.obnomex.p4p.model.SubscriptionCheck;

/**
 * Checks a subscription source again off the main thread (e.g. after the data it sends has
 * changed), then runs the given callback, if any, on the main thread.
 */
public class SourceUpdateTask extends AsyncTask<Void, Void, SubscriptionCheck.CheckResult> {
	private final SubscriptionCheck source;
	private final Runnable callback;

	public SourceUpdateTask(SubscriptionCheck source, Runnable callback) {
		this.source = source;
		this.callback = callback;
	}

	@Override
	protected SubscriptionCheck.CheckResult doInBackground(Void... params) {
		// A null source skips the check; the callback still runs, and the check's result is never
		// passed to it.
		return source != null ? source.check() : null;
	}

	@Override
	protected void onPostExecute(SubscriptionCheck.CheckResult result) {
		if (callback != null)
			callback.run();
	}
}
