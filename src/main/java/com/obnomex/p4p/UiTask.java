/*
 * Queues doInBackground on a shared cached thread pool and posts its result back to the main
 * looper for onPostExecute. If doInBackground throws, the post never happens and onPostExecute
 * does not run.
 */
package com.obnomex.p4p;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task with its result delivered on the UI thread, in the manner of AsyncTask:
 * onPreExecute on the caller, doInBackground on a worker thread, onPostExecute on the main
 * looper.
 */
public abstract class UiTask<P, Pr, R> {

	/**
	 * All tasks share this pool. A cached pool creates threads as needed, so several tasks can run
	 * at once, in no fixed order.
	 */
	private static final ExecutorService workers = Executors.newCachedThreadPool();

	@SafeVarargs
	public final UiTask<P, Pr, R> execute(final P... params) {
		onPreExecute();
		workers.execute(new Runnable() {
			@Override
			public void run() {
				final R result = doInBackground(params);
				// The worker thread has no looper of its own, so a Handler bound to the main
				// looper carries the result back.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	protected void onPreExecute() {
	}

	@SuppressWarnings("unchecked")
	protected abstract R doInBackground(P... params);

	protected void onPostExecute(R result) {
	}
}
