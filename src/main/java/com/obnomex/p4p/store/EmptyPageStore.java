/*
 * A page store with no directory whose methods do nothing: put and find give null, contains is
 * always false, and remove does nothing.
 */
package com.obnomex.p4p.store;

import android.graphics.Bitmap;

/** The store of an issue that keeps no saved pages. */
public class EmptyPageStore extends PageStore {

	public EmptyPageStore() {
		// A null directory makes the base constructor skip creating one.
		super(null);
	}

	@Override
	public StoredPage put(Bitmap bitmap, int id) {
		return null;
	}

	@Override
	public StoredPage find(Bitmap bitmap, int id) {
		return null;
	}

	@Override
	public boolean contains(int id) {
		return false;
	}

	@Override
	public void remove(int id) {
	}
}
