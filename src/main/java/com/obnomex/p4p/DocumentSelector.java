/*
 * Subclasses supply selectDocuments, which runs on the background thread with the current time and
 * the static highlight limit. onPostExecute passes a non-empty result to onSelected on the main
 * thread.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import com.obnomex.p4p.model.Document;

import java.util.Date;
import java.util.List;

/**
 * Picks documents off the main thread, as of now and with up to maxHighlights documents kept
 * as highlights; onSelected gets the result.
 */
public abstract class DocumentSelector extends AsyncTask<Void, Void, List<Document>> {
	/**
	 * Static and mutable; doInBackground reads it when it runs, so a change affects tasks that
	 * have not run yet.
	 */
	public static int maxHighlights = 3;

	protected abstract List<Document> selectDocuments(Date reference, int max_highlights);

	public void start(Void... params) {
		// Like any AsyncTask, an instance can be started only once.
		execute(params);
	}

	@Override
	protected List<Document> doInBackground(Void... params) {
		return selectDocuments(new Date(), maxHighlights);
	}

	@Override
	protected void onPostExecute(List<Document> selected) {
		// A null or empty result means onSelected is never called.
		if (selected != null && !selected.isEmpty())
			onSelected(selected);
	}

	/** Called on the main thread with the selected documents, if there are any. */
	protected void onSelected(List<Document> selected) {
	}
}
