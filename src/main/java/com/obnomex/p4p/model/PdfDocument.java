/*
 * Adds the cover url and last change time to a catalog document and derives display properties
 * from the free, tablet and HTML flags. HTML detection goes through the static Document handler,
 * so isPdf and isFolded change with it. Access is asked of the App instance.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.util.Date;

/**
 * A document as the kiosk shows and the readers open it: besides the catalog data it has a cover
 * image and the time that cover (the document's files) last changed. Despite the name it stands
 * for HTML editions too; isPdf tells them apart.
 */
public class PdfDocument extends Document {

	private String coverUrl;
	private Date lastModified;

	public PdfDocument(int id, int groupId, String name, Date date, boolean free, boolean tablet) {
		super(id, groupId, name, date, free, tablet);
	}

	/** Sets the cover as the catalog lists it. */
	public PdfDocument setCover(String coverUrl, Date lastModified) {
		this.coverUrl = coverUrl;
		this.lastModified = lastModified;
		return this;
	}

	/** Documents that are not free are read with a subscription (or bought one by one). */
	public boolean isSubscriptionIssue() {
		// Only the free flag decides; e.g. a free document is never a subscription issue, whatever
		// its group.
		return !isFree();
	}

	/** A print edition (not tablet, not HTML) is shown as a folded newspaper. */
	public boolean isFolded() {
		// E.g. a tablet edition, or any document in a group whose code ends in "-H", is not
		// folded.
		return !isTablet() && !isHtml();
	}

	/** Whether the reader may open it now. */
	public boolean isAccessible() {
		return App.getInstance().hasDocumentAccess(this);
	}

	public boolean isPdf() {
		return !isHtml();
	}

	/**
	 * The cover image. The server serves one size, large enough for retina screens, so both
	 * sizes give the same url.
	 */
	public String getCoverUrl(boolean retinaSize) {
		return coverUrl;
	}

	/** When the cover last changed; the publication date when the catalog gives none. */
	public Date getLastModified() {
		// Falls back so callers comparing change times never see null when the document has a
		// date.
		return lastModified != null ? lastModified : getDate();
	}
}
