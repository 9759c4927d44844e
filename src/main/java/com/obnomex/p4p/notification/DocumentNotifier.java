/*
 * A single shared notifier that turns document changes into events posted through EventTracker:
 * either a bare "evDocumentsChanged" or an "evDownloadQueued" that carries the document id.
 */
package com.obnomex.p4p.notification;

import com.obnomex.events.EventTracker;

/**
 * Tells the screens that the documents on the device changed ("evDocumentsChanged") or that a
 * document's download was queued ("evDownloadQueued", with the document id).
 */
public class DocumentNotifier {
	private static final DocumentNotifier instance = new DocumentNotifier();

	public static DocumentNotifier getInstance() {
		return instance;
	}

	public void refresh() {
		// Carries no payload, so listeners have to reload whatever they show.
		EventTracker.postEvent("evDocumentsChanged", null);
	}

	public void onDownloadQueued(int documentId) {
		EventTracker.postEvent("evDownloadQueued", documentId);
	}
}
