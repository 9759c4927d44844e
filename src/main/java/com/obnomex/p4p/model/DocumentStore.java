/*
 * Loads, keeps and saves the kept documents as one LinkedHashMap from id to document, written
 * whole through StoreFile. All methods share the instance lock, so reads and writes of the map do
 * not interleave. load must run before the map holds the saved state; until then it is empty.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The documents kept on this device (downloaded or restored), saved in an encrypted file.
 */
public class DocumentStore {

	protected final StoreFile file;
	/**
	 * Keyed by document id in insertion order; replaced as a whole by load.
	 */
	protected LinkedHashMap<Integer, Document> documents = new LinkedHashMap<Integer, Document>();

	public DocumentStore(String path, String key) {
		this.file = new StoreFile(path, key);
	}

	@SuppressWarnings("unchecked")
	public synchronized void load() {
		Object stored = file.read();
		// When the file yields anything other than a LinkedHashMap, the current map stays as it
		// is.
		if (stored instanceof LinkedHashMap)
			documents = (LinkedHashMap<Integer, Document>) stored;
	}

	public synchronized boolean save() {
		// The whole map is written on every save, so its cost grows with the number of kept
		// documents.
		return file.write(documents);
	}

	/** Adds or replaces the document; saves at once when asked. */
	public synchronized void addDocument(Document doc, boolean save) {
		documents.put(doc.getId(), doc);
		if (save)
			save();
	}

	public synchronized List<Document> getDocuments() {
		// A copy in insertion order, so callers can iterate while the store changes.
		return new ArrayList<Document>(documents.values());
	}

	/** Stored (status 3) while the store has a record of the document, else not downloaded. */
	public synchronized DocumentState getState(Document doc) {
		// Status is only ever 3 or 0 here; the queued and downloading states are not produced by
		// this store.
		return new DocumentState(doc.getId(), documents.containsKey(doc.getId()) ? 3 : 0);
	}

	public synchronized void remove(DocumentState state) {
		documents.remove(state.getId());
	}

	/** The stored record of the document (its issue with files), else the document's own. */
	public synchronized Issue getInfo(Document doc) {
		Document stored = documents.get(doc.getId());
		if (stored instanceof Issue)
			return (Issue) stored;
		// Null when neither the stored record nor the given document is an Issue.
		return doc instanceof Issue ? (Issue) doc : null;
	}
}
