/*
 * Every source registers itself in a static list from its constructor. getAll hands out a copy
 * taken under the same lock, so callers can iterate while new sources are being created.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A source of subscription access (e.g. a sign-in token check). Every source created is listed
 * by getAll.
 */
public abstract class SubscriptionSource {

	private static final List<SubscriptionSource> all = new ArrayList<SubscriptionSource>();

	protected SubscriptionSource() {
		synchronized (all) {
			// Nothing in this class removes a source, so each instance stays listed for the life
			// of the process.
			all.add(this);
		}
	}

	public static List<SubscriptionSource> getAll() {
		synchronized (all) {
			return new ArrayList<SubscriptionSource>(all);
		}
	}
}
