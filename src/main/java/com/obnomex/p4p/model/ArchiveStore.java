/*
 * Keeps downloaded documents in the encrypted store inherited from DocumentStore, keyed by id in
 * insertion order. Some methods only change the map in memory (addIssue, addDocuments) and need a
 * later save; removeIssue and saveDocuments write at once, and reset writes when asked.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.LoadTask;

import java.util.Collection;

/**
 * The issues this device has downloaded, also when they have left the catalog.
 */
public class ArchiveStore extends DocumentStore {

	public ArchiveStore(String path, String key) {
		super(path, key);
	}

	/**
	 * Null both when the id is unknown and when the stored document is not an Issue.
	 */
	public synchronized Issue getIssue(int id) {
		Document d = documents.get(id);
		return d instanceof Issue ? (Issue) d : null;
	}

	/**
	 * Without replace, an issue already stored under that id is kept; nothing is saved here.
	 */
	public synchronized void addIssue(Issue issue, boolean replace) {
		if (replace || !documents.containsKey(issue.getId()))
			documents.put(issue.getId(), issue);
	}

	public synchronized void removeIssue(Issue issue) {
		documents.remove(issue.getId());
		save();
	}

	/** Keeps the documents (not yet saved), telling the listener of each. */
	public synchronized void addDocuments(Collection<? extends Document> docs,
			LoadTask.Listener listener) {
		for (Document doc : docs) {
			addDocument(doc, false);
			if (listener != null)
				listener.onDocumentAdded(doc);
		}
	}

	/** Saves the archive with the given documents in it. */
	public synchronized boolean saveDocuments(Collection<? extends Document> docs) {
		// Existing entries with the same id are replaced; the result is whatever the save reports.
		for (Document doc : docs)
			addDocument(doc, false);
		return save();
	}

	/** Forgets all issues; saves the empty archive when asked. */
	public synchronized void reset(boolean save) {
		documents.clear();
		if (save)
			save();
	}
}
