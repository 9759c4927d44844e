/*
 * Default reading-format rule installed in Document: a document counts as HTML when its group's
 * code carries the suffix.
 */
package com.obnomex.p4p.model;

/**
 * HTML editions live in groups whose code ends in "-H" (e.g. "Post-H" next to "Post").
 */
public class DefaultDocumentHandler implements Document.Handler {

	@Override
	public boolean isHtml(Document doc) {
		DocumentGroup group = doc.getGroup();
		// Case-sensitive, so "post-h" is not HTML; a document without a group or a group without a
		// code is never HTML.
		return group != null && group.getCode() != null && group.getCode().endsWith("-H");
	}
}
