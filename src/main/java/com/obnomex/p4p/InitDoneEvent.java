/*
 * Immutable carrier of a single status, readable through the field or getStatus.
 */
package com.obnomex.p4p;

/**
 * The data of an "evAppInitDone" event that carries only a status.
 */
public class InitDoneEvent {

	public final int status;

	public InitDoneEvent(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
