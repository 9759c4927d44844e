/*
 * Records a document's id and its download status; only status 3 counts as stored, and reset puts
 * the status back to 0.
 */
package com.obnomex.p4p.model;

/**
 * What this device holds of a document: its download status (0 not downloaded, 1 queued,
 * 2 downloading, 3 stored).
 */
public class DocumentState {

	private final int id;
	private int status;

	public DocumentState(int id, int status) {
		this.id = id;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public boolean isStored() {
		return status == 3;
	}

	/** Back to not downloaded, once the document's files are gone. */
	public void reset() {
		status = 0;
	}
}
