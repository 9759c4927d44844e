/*
 * Groups a main document with its editions in one list, main first, built once in the constructor.
 * The group counts as complete only when the download entry of every member, the main document
 * included, reports status 3.
 */
package com.obnomex.baseapp.subscription.bundles;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.List;

/**
 * A tablet document together with the PDF editions (the "PRP" group's documents of the same
 * day) it is read with. It can be read once all of them are downloaded.
 */
public class DocumentBundle {
	private final Document main;
	private final List<Document> documents = new ArrayList<Document>();

	public DocumentBundle(Document main, List<? extends Document> editions) {
		this.main = main;
		documents.add(main);
		documents.addAll(editions);
	}

	public Document getMain() {
		return main;
	}

	/** The tablet document first, then its editions. */
	public List<Document> getDocuments() {
		return documents;
	}

	public boolean isComplete() {
		for (Document doc : documents) {
			// One member with any other status ends the check at once, so a bundle with no
			// editions depends on the main document alone.
			if (App.getInstance().getDownloadAdd((Issue) doc).getStatus() != 3)
				return false;
		}
		return true;
	}
}
