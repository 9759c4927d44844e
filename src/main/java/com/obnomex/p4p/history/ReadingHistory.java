/*
 * Lazily creates one shared history bound to the "readingHistory" preferences, once App exists,
 * and removes an issue's entry by its id written as a decimal string.
 */
package com.obnomex.p4p.history;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;

/**
 * The issues the reader has opened, with the last page read, kept in the "readingHistory"
 * preferences by issue id.
 */
public class ReadingHistory {

	private static ReadingHistory instance;

	private final SharedPreferences prefs;

	private ReadingHistory(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/** Null while there is no app. */
	public static synchronized ReadingHistory getInstance() {
		// Until App.getInstance() returns an object, every call returns null and the next call
		// tries again; after that the same instance is always returned.
		if (instance == null && App.getInstance() != null)
			instance = new ReadingHistory(
					App.getInstance().getSharedPreferences("readingHistory", Context.MODE_PRIVATE));
		return instance;
	}

	public void removeIssue(int issueId) {
		// commit() writes synchronously, so the entry is gone when this returns; issue 42 removes
		// key "42".
		prefs.edit().remove(Integer.toString(issueId)).commit();
	}
}
