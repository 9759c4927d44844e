/*
 * Extends a document group with the bundles that sell its issues and a Periodical named after the
 * group's code. Issue lookups scan the inherited document list and skip entries that are not
 * Issues. Bundles are matched by product id ignoring case; a bundle's issue is found through each
 * issue's single product id.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A document group as the engine sells it: its issues and the bundles (products) that give
 * access to them.
 */
public class IssueSet extends DocumentGroup {

	private final List<Bundle> bundles = new ArrayList<Bundle>();
	private final Periodical publication;

	public IssueSet(int id, String code, String title, String displayTitle, String type,
			int sortOrder, boolean variants) {
		super(id, code, title, displayTitle, type, sortOrder);
		// The publication's name is the group code, not its title.
		this.publication = new Periodical(code, this, variants);
	}

	public Periodical getPublication() {
		return publication;
	}

	public void addBundle(Bundle bundle) {
		bundles.add(bundle);
	}

	public List<Bundle> getBundles() {
		return bundles;
	}

	/** Product ids compare ignoring case. */
	public Bundle getBundle(String productId) {
		for (Bundle b : bundles) {
			// A null productId never matches, so the result is null.
			if (b.getProductId().equalsIgnoreCase(productId))
				return b;
		}
		return null;
	}

	public boolean hasBundle(String productId) {
		return getBundle(productId) != null;
	}

	public Issue getIssue(int id) {
		for (Document d : documents) {
			if (d.getId() == id && d instanceof Issue)
				return (Issue) d;
		}
		return null;
	}

	/** The issue published on that day, or null. */
	public Issue getIssueAt(Date date) {
		for (Document d : getDocumentsByDate(date)) {
			if (d instanceof Issue)
				return (Issue) d;
		}
		return null;
	}

	/** The newest issue published on or before the date, or null. */
	public Issue findIssueFor(Date date) {
		Issue result = null;
		for (Document d : documents) {
			// Issues dated after the date are skipped; e.g. for a Wednesday date with issues on
			// Monday and Thursday, Monday's is returned.
			if (!(d instanceof Issue) || d.getDate().after(date))
				continue;
			// Strictly after, so with two issues of the same date the first in the list wins.
			if (result == null || d.getDate().after(result.getDate()))
				result = (Issue) d;
		}
		return result;
	}

	/** The issue a single-issue bundle sells, or null. */
	public Issue getIssueFor(Bundle bundle) {
		for (Document d : documents) {
			// Bundle has no equals of its own, so this matches only the same Bundle object the set
			// holds.
			if (d instanceof Issue && bundle.equals(((Issue) d).getSingleBundle()))
				return (Issue) d;
		}
		return null;
	}

	public Issue getLastIssue() {
		// Null when the newest document is not an Issue, even if older ones are.
		Document d = getLatestDocument();
		return d instanceof Issue ? (Issue) d : null;
	}
}
