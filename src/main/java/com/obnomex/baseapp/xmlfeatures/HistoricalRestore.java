/*
 * Extends the document store with a per-group view: it scans every stored document and keeps those
 * whose group id equals the group's.
 */
package com.obnomex.baseapp.xmlfeatures;

import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.DocumentGroup;
import com.obnomex.p4p.model.DocumentStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Documents of earlier days that the catalog no longer lists, kept on the device so that their
 * groups can show them again.
 */
public class HistoricalRestore extends DocumentStore {

	public HistoricalRestore(String path, String key) {
		super(path, key);
	}

	/** The kept documents of the group; null when there are none. */
	public synchronized List<Document> getDocuments(DocumentGroup group) {
		List<Document> result = new ArrayList<Document>();
		for (Document doc : documents.values()) {
			if (doc.getGroupId() == group.getId())
				result.add(doc);
		}
		// Callers get null rather than an empty list when the group has no kept documents.
		return result.isEmpty() ? null : result;
	}
}
