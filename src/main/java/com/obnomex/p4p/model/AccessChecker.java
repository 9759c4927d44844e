/*
 * Single query deciding whether an issue may be opened.
 */
package com.obnomex.p4p.model;

/**
 * Tells whether the reader may open an issue.
 */
public interface AccessChecker {
	boolean hasAccess(Issue issue);
}
