/*
 * Filters a document list down to its editions, keeping their order, and optionally marks each
 * with whether the given access rights can read it.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the editions among documents.
 */
public class EditionResolver {

	public boolean isSupported(Document doc) {
		return doc instanceof Edition;
	}

	/**
	 * The editions among the documents, in their order. With markExcluded, those the access
	 * rights do not cover are marked excluded (and the others not).
	 */
	public List<Edition> getEditions(List<Document> docs, boolean markExcluded, AccessRights rights) {
		List<Edition> result = new ArrayList<Edition>();
		for (Document doc : docs) {
			if (!isSupported(doc))
				continue;
			Edition edition = (Edition) doc;
			// rights is only consulted with markExcluded, so it may be null otherwise; without it
			// the flags keep their earlier values.
			if (markExcluded)
				edition.setExcluded(!rights.canRead(edition));
			result.add(edition);
		}
		return result;
	}
}
