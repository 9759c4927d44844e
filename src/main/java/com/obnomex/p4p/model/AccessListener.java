/*
 * Callback for requests to refresh access, naming the source that asked.
 */
package com.obnomex.p4p.model;

/**
 * Told by the access manager when a subscription source asks for the access to be refreshed.
 */
public interface AccessListener {
	void onRefreshRequested(String source);
}
