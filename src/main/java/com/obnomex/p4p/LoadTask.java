/*
 * Abstract AsyncTask base: subclasses load the copied documents in doInBackground, and
 * onPostExecute closes the dialog and reports the list to the listener. Each constructor sets only
 * one of dialog and listener, so a task has one or the other, never both.
 */
package com.obnomex.p4p;

import android.app.Dialog;
import android.os.AsyncTask;

import com.obnomex.p4p.model.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Loads documents into the device's stores off the main thread. A progress dialog, if given,
 * closes when the task ends; a listener hears of each document added and of the end.
 */
public abstract class LoadTask extends AsyncTask<Void, Void, Void> {

	public interface Listener {
		void onDocumentAdded(Document doc);

		void onLoadFinished(List<Document> documents);
	}

	protected final List<Document> documents;
	protected Listener callback;
	private Dialog dialog;

	public LoadTask(Collection<Document> toLoad, Dialog d) {
		// Copying keeps later changes to the caller's collection out of the task.
		this.documents = new ArrayList<Document>(toLoad);
		this.dialog = d;
	}

	public LoadTask(Collection<Document> toLoad, Listener c) {
		this.documents = new ArrayList<Document>(toLoad);
		this.callback = c;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The isShowing check skips a dialog that was already closed.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// The listener gets the whole list handed to the constructor.
		if (callback != null)
			callback.onLoadFinished(documents);
	}
}
