/*
 * Keeps one process-wide store, reached through getInstance, that maps page keys to their element
 * lists and holds a count of pending writes plus the attached activity and listener. Every
 * accessor is synchronized on the store, so callers on any thread see one consistent state.
 */
package com.obnomex.pdf.interactive.store;

import android.app.Activity;

import com.obnomex.pdf.interactive.InteractiveElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The interactive elements of the pages, by page key, and the reader screen they belong to.
 * Entries the reader has changed and not yet written out count as pending work.
 */
public class InteractiveStore {

	private static final InteractiveStore instance = new InteractiveStore();

	public static class PageElements {
		public final List<InteractiveElement> elements = new ArrayList<InteractiveElement>();
	}

	protected final Map<String, PageElements> pages = new HashMap<String, PageElements>();
	protected int pendingWrites = 0;
	protected Activity activity;
	protected Object listener;

	public static InteractiveStore getInstance() {
		return instance;
	}

	/**
	 * Null when nothing is stored for the key.
	 */
	public synchronized PageElements getPageElements(String pageKey) {
		return pages.get(pageKey);
	}

	public synchronized boolean hasPendingWork() {
		return pendingWrites > 0;
	}

	/** Ties the store to a reader screen and its listener; null detaches it. */
	public synchronized void attach(Activity activity, Object listener) {
		this.activity = activity;
		this.listener = listener;
	}
}
