/*
 * Holds document texts keyed by document id; getInstance hands out the shared index, which is null
 * until one is opened.
 */
package com.obnomex.p4p.content;

import java.util.HashMap;
import java.util.Map;

/**
 * The on-device text index of stored documents, by document id. This app searches on the server
 * (p4p.search), so no index is opened and getInstance stays null.
 */
public class ContentIndex {

	private static ContentIndex instance;

	/**
	 * Guarded by its own monitor, not the class lock of getInstance, so removeDocument never waits
	 * on a getInstance call.
	 */
	private final Map<Integer, String> texts = new HashMap<>();

	/** Null while no index is open. */
	public static synchronized ContentIndex getInstance() {
		return instance;
	}

	public void removeDocument(int documentId) {
		synchronized (texts) {
			texts.remove(documentId);
		}
	}
}
