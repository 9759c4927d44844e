/*
 * Each call to create makes a fresh EvQueue; the factory keeps no instance.
 */
package com.obnomex.events;

/**
 * Creates the bus instance on first use.
 */
public class EvQueueFactory {

	public EvQueue create() {
		return new EvQueue();
	}
}
