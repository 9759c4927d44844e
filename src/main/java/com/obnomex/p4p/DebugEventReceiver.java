/*
 * Writes each UI event's name and data to the debug log under the "EvQueue" tag, returning true
 * for every event.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.events.UiEventListener;

/**
 * Logs every event it receives while a debugger is attached, and stays subscribed.
 */
public class DebugEventReceiver implements UiEventListener {

	@Override
	public boolean uiEvent(String event, Object data) {
		Log.d("EvQueue", "debug: " + event + " data: " + data);
		return true;
	}
}
