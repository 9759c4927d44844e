/*
 * The base catalog entry, identified by its id alone: equals and hashCode use only id, so lists
 * and maps treat two objects with the same id as one document. A single static Handler decides
 * isHtml for all documents, and the two comparators order by date newest first. The group link is
 * transient and is set when a DocumentGroup adds the document, so a deserialized document has no
 * group until it is added again.
 */
package com.obnomex.p4p.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * One dated edition of a group (a newspaper issue, a supplement, a magazine) as listed in the
 * catalog. Issue adds the purchase and download data the engine needs.
 */
public class Document implements Serializable {

	/** Decides the reading format of a document. */
	public interface Handler {
		boolean isHtml(Document doc);
	}

	/**
	 * Static and shared: setHandler changes the format decision for every document at once.
	 */
	private static Handler handler = new DefaultDocumentHandler();

	/** Newest first. */
	public static final Comparator<Document> DATE_COMPARATOR = new Comparator<Document>() {
		@Override
		public int compare(Document a, Document b) {
			// Arguments are swapped to sort descending; dates must not be null.
			return b.getDate().compareTo(a.getDate());
		}
	};

	/** Newest first, then by group and id so the order is stable. */
	public static final Comparator<Document> DEFAULT_ORDER = new Comparator<Document>() {
		@Override
		public int compare(Document a, Document b) {
			int c = DATE_COMPARATOR.compare(a, b);
			// Equal dates fall back to the lower group id, then the lower document id, so no two
			// distinct ids compare as 0.
			if (c == 0)
				c = Integer.compare(a.getGroupId(), b.getGroupId());
			return c != 0 ? c : Integer.compare(a.getId(), b.getId());
		}
	};

	protected int id;
	protected int groupId;
	protected String name;
	protected Date date;
	protected boolean free;
	protected boolean tablet;
	/**
	 * Transient, so a document read back from a store file has a null group until
	 * DocumentGroup.addDocument sets it again.
	 */
	protected transient DocumentGroup group;

	public Document(int id, int groupId, String name, Date date, boolean free, boolean tablet) {
		this.id = id;
		this.groupId = groupId;
		this.name = name;
		this.date = date;
		this.free = free;
		this.tablet = tablet;
	}

	/** Whether both dates fall on the same day, in the device's time zone. */
	static boolean sameDay(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	public static void setHandler(Handler h) {
		handler = h;
	}

	public int getId() {
		return id;
	}

	public int getGroupId() {
		return groupId;
	}

	public DocumentGroup getGroup() {
		return group;
	}

	void setGroup(DocumentGroup group) {
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public Date getDate() {
		return date;
	}

	public boolean isFree() {
		return free;
	}

	public boolean isTablet() {
		return tablet;
	}

	public boolean isHtml() {
		return handler.isHtml(this);
	}

	@Override
	public boolean equals(Object o) {
		// Subclasses do not change this, so an Issue and a plain Document with the same id are
		// equal.
		return o instanceof Document && ((Document) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
