/*
 * Read side of the reader's access: entitlements in force on a date, a per-document check and
 * registration of refresh listeners.
 */
package com.obnomex.p4p.model;

import java.util.Date;
import java.util.List;

/**
 * The reader's access: the entitlements valid on a date (a whole group, or one document).
 */
public interface AccessManager {

	/** Access to a group's documents. */
	interface Entitlement {
		int getGroupId();
	}

	/** Access to one document. */
	interface DocumentEntitlement extends Entitlement {
		int getDocumentId();
	}

	/**
	 * Returns group entitlements and, through DocumentEntitlement, single-document ones together
	 * in one list.
	 */
	List<Entitlement> getEntitlements(Date date);

	boolean hasAccess(Document doc);

	void addListener(AccessListener listener);
}
