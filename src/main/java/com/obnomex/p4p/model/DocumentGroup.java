/*
 * A catalog group holding its documents and sub groups in plain lists that callers may change
 * directly. addDocument links a document back to its group and keeps the list free of ids already
 * present. The lookup methods scan the list: newest document, documents of a day (using
 * Document.sameDay), and the current issue. SORT_ORDER orders groups for display.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A publication in the catalog ("Post", "Post-H", "SONN", a region...) with its documents and
 * sub groups (e.g. the "PRP" edition).
 */
public class DocumentGroup {

	/** The kind of group, e.g. "NEWSPAPER" or "MAGAZINE". */
	public static class Type {
		private final String name;

		public Type(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/** By sort order, then title. */
	public static final Comparator<DocumentGroup> SORT_ORDER = new Comparator<DocumentGroup>() {
		@Override
		public int compare(DocumentGroup a, DocumentGroup b) {
			int c = Integer.compare(a.sortOrder, b.sortOrder);
			// String.valueOf turns a null title into the text "null", so groups without a title
			// still compare instead of throwing.
			return c != 0 ? c : String.valueOf(a.title).compareTo(String.valueOf(b.title));
		}
	};

	protected final int id;
	protected final String code;
	protected final String title;
	protected final String displayTitle;
	protected final Type type;
	protected final int sortOrder;
	protected final List<Document> documents = new ArrayList<Document>();
	protected final List<DocumentGroup> subGroups = new ArrayList<DocumentGroup>();

	public DocumentGroup(int id, String code, String title, String displayTitle, String type,
			int sortOrder) {
		this.id = id;
		this.code = code;
		this.title = title;
		this.displayTitle = displayTitle;
		// A missing type falls back to "NEWSPAPER".
		this.type = new Type(type != null ? type : "NEWSPAPER");
		this.sortOrder = sortOrder;
	}

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public Type getType() {
		return type;
	}

	/** The region a group serves, known by the group's code (e.g. "D\u00fcs"). */
	public static class Region {
		private final String id;

		Region(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public Region getRegion() {
		// A new Region is built on every call from the code, so compare regions by getId, not by
		// identity.
		return new Region(code);
	}

	public List<Document> getDocuments() {
		return documents;
	}

	public List<DocumentGroup> getSubGroups() {
		return subGroups;
	}

	public void addDocument(Document doc) {
		// The group is set even when an equal document (same id) is already listed; then the list
		// keeps the earlier object and only the passed one points here.
		doc.setGroup(this);
		if (!documents.contains(doc))
			documents.add(doc);
	}

	/** The newest document, or null for an empty group. */
	public Document getLatestDocument() {
		Document latest = null;
		for (Document d : documents) {
			// Strictly after, so among documents of the same date the first in list order wins.
			if (latest == null || d.getDate().after(latest.getDate()))
				latest = d;
		}
		return latest;
	}

	/** The group's current issue (its newest), as the kiosk shows a region first. */
	public PdfDocument getItem() {
		// Casts the newest document, so callers get null for an empty group.
		return (PdfDocument) getLatestDocument();
	}

	/** The first document published on that day, or null. */
	public Document getDocumentByDate(Date date) {
		// List order decides which document is returned when a day has several.
		for (Document d : documents) {
			if (Document.sameDay(d.getDate(), date))
				return d;
		}
		return null;
	}

	/** All documents published on that day; empty when there are none. */
	public List<Document> getDocumentsByDate(Date date) {
		List<Document> result = new ArrayList<Document>();
		for (Document d : documents) {
			if (Document.sameDay(d.getDate(), date))
				result.add(d);
		}
		return result;
	}
}
