/*
 * Forwards registration and posting to the single queue from EvQueue.getInstance, so callers never
 * hold the queue themselves.
 */
package com.obnomex.events;

/**
 * Static front of the EvQueue bus: listeners register for an event name, and posting runs each
 * of them on the main looper.
 */
public class EventTracker {

	public static void addListener(String event, UiEventListener listener) {
		EvQueue.getInstance().addReceiver(event, listener);
	}

	public static void postEvent(String event, Object data) {
		EvQueue.getInstance().dispatchEvent(event, data, 0L);
	}
}
