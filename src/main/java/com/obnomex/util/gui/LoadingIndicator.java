/*
 * Declares the show and hide calls that a loading screen implements.
 */
package com.obnomex.util.gui;

/**
 * A screen that shows that something is loading, e.g. while a task talks to the server.
 */
public interface LoadingIndicator {

	void showLoading();

	void hideLoading();
}
