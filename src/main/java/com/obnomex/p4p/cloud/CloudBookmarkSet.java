/*
 * Immutable pair returned by CloudBookmarks.parseBookmarks; the article id may be null, and the
 * section index is 0 when none was given.
 */
package com.obnomex.p4p.cloud;

/**
 * A reader position from the cloud bookmarks: the article to reopen and its section.
 */
public class CloudBookmarkSet {

	protected final String articleId;
	protected final int sectionIndex;

	public CloudBookmarkSet(String articleId, int sectionIndex) {
		this.articleId = articleId;
		this.sectionIndex = sectionIndex;
	}

	public String getArticleId() {
		return articleId;
	}

	public int getSectionIndex() {
		return sectionIndex;
	}
}
