package com.obnomex.events;

/**
 * Receives the events of the EvQueue bus on the main thread.
 */
public interface UiEventListener {

	/**
	 * @return false to be unsubscribed from this event
	 */
	boolean uiEvent(String event, Object data);
}
