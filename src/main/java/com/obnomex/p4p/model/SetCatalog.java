/*
 * Holds the state's issue sets in the order they were added and indexes every document by id.
 * Lookups by document id are one map read, while lookups by set id or product id scan the sets.
 * addSet both lists the set and indexes its documents; addDocument indexes a document that belongs
 * to no set.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalog of the state: its groups (issue sets) and every document listed in them.
 */
public class SetCatalog {

	private final List<IssueSet> sets = new ArrayList<IssueSet>();
	/**
	 * Keyed by document id. A later document with the same id replaces the earlier one but keeps
	 * the earlier one's place in iteration order.
	 */
	private final Map<Integer, Document> documents = new LinkedHashMap<Integer, Document>();

	public void addSet(IssueSet set) {
		sets.add(set);
		for (Document d : set.getDocuments())
			documents.put(d.getId(), d);
	}

	public List<IssueSet> getSets() {
		return sets;
	}

	public List<DocumentGroup> getGroups() {
		// A copy, so changes to the returned list leave the catalog's sets alone.
		return new ArrayList<DocumentGroup>(sets);
	}

	public IssueSet getSet(int id) {
		for (IssueSet s : sets) {
			if (s.getId() == id)
				return s;
		}
		// Null when no set has the id; if ids repeat, the first match wins.
		return null;
	}

	public DocumentGroup getGroup(int id) {
		return getSet(id);
	}

	public void addDocument(Document doc) {
		documents.put(doc.getId(), doc);
	}

	public Document getDocument(int id) {
		return documents.get(id);
	}

	public Collection<Document> getDocuments() {
		return documents.values();
	}

	public Issue getIssue(int id) {
		Document d = documents.get(id);
		// Null both for an unknown id and for a document that is not an Issue.
		return d instanceof Issue ? (Issue) d : null;
	}

	/** The bundle of any set with that product id, or null. */
	public Bundle getBundle(String productId) {
		// Sets are asked in the order they were added, so the first set that knows the product id
		// wins.
		for (IssueSet s : sets) {
			Bundle b = s.getBundle(productId);
			if (b != null)
				return b;
		}
		return null;
	}
}
