/*
 * Immutable pair, set once at construction, of the id the account uses for an issue and the
 * matching local document.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.model.PdfDocument;

/**
 * An issue of the reader's cloud account (opened on another device), with the local document it
 * stands for, if that one is in the catalog.
 */
public class CloudIssue {

	private final int id;
	private final PdfDocument document;

	public CloudIssue(int id, PdfDocument document) {
		this.id = id;
		this.document = document;
	}

	public int getId() {
		return id;
	}

	/** Null when the issue is not in this device's catalog. */
	public PdfDocument getDocument() {
		return document;
	}
}
