/*
 * Holds a saved page's id and its image file; both are set once in the constructor and never
 * change.
 */
package com.obnomex.p4p.store;

import java.io.File;

/** A saved page: its id and its image file. */
public class StoredPage {

	protected final int id;
	protected final File file;

	public StoredPage(int id, File file) {
		this.id = id;
		this.file = file;
	}

	public int getId() {
		return id;
	}

	public File getFile() {
		return file;
	}
}
