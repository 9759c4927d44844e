/*
 * Adapts a document to the page-based view of the search: the release date is the publication
 * date, the page number is the document id, and only page 0 has an image, the cover.
 */
package com.obnomex.p4p.model;

import java.util.Date;

/**
 * A document read page by page, as the search's bookmarks point at it: its release date, the
 * number its bookmarks are filed under and the image of a page.
 */
public class Publication extends PdfDocument {

	public Publication(int id, int groupId, String name, Date date, boolean free, boolean tablet) {
		super(id, groupId, name, date, free, tablet);
	}

	public Date getReleaseDate() {
		return getDate();
	}

	/** Bookmarks of a page are filed under the document's id. */
	public int getPageNumber() {
		return getId();
	}

	/** The image of a page where the app has one: the cover shows the first page. */
	public String getPageImagePath(int pageIndex) {
		// Any other index, including negative ones, gives null; the small cover size is asked for.
		return pageIndex == 0 ? getCoverUrl(false) : null;
	}
}
