/*
 * Non-instantiable holder of the Callbacks interface through which the engine asks the app for an
 * app id.
 */
package com.obnomex.p4p;

/**
 * The engine's hooks into the app.
 */
public final class Engine {

	private Engine() {
	}

	/** What the engine asks of the app. */
	public interface Callbacks {
		/** Asks the reader for an app id; fail tells that the last one was refused. */
		void requestAppId(boolean fail);
	}
}
