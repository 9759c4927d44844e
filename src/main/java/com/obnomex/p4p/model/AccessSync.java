/*
 * Keeps one pending flag per access store, found by object identity, in a static list shared by
 * all threads. notifyChanged raises the flag, creating the entry the first time a store is seen. A
 * caller takes a snapshot with getAll, checks isPending and calls flush, which saves the store and
 * tells the App instance. Entries are never removed, so the list grows by one per distinct store.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.List;

import com.obnomex.p4p.App;

/**
 * A change of a store's access not yet passed on: flushing saves the store and tells the
 * screens that document access changed.
 */
public class AccessSync {

	/**
	 * Guarded by the class lock: notifyChanged and getAll are static synchronized, and getAll
	 * hands out a copy so callers can iterate while others add.
	 */
	private static final List<AccessSync> all = new ArrayList<AccessSync>();

	private final AccessStore store;
	private boolean pending;

	private AccessSync(AccessStore store) {
		this.store = store;
	}

	/** Marks the store's access as changed. */
	public static synchronized void notifyChanged(AccessStore store) {
		// Stores are matched with ==, not equals, so two equal but distinct stores get separate
		// entries.
		for (AccessSync sync : all) {
			if (sync.store == store) {
				sync.pending = true;
				return;
			}
		}
		AccessSync sync = new AccessSync(store);
		sync.pending = true;
		all.add(sync);
	}

	public static synchronized List<AccessSync> getAll() {
		return new ArrayList<AccessSync>(all);
	}

	public synchronized boolean isPending() {
		return pending;
	}

	/**
	 * The flag is cleared under the lock before saving, so a notifyChanged that arrives during the
	 * save sets it again and that change is not lost; save and the notification run outside the
	 * lock.
	 */
	public void flush() {
		synchronized (this) {
			pending = false;
		}
		store.save();
		// Without an App instance the store is still saved, only the screens are not told.
		if (App.getInstance() != null)
			App.getInstance().notifyDocAccessUpdated();
	}
}
