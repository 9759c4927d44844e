/*
 * Filters the state's messages down to those not yet shown, keeping a shown flag per message id in
 * the "inappMessages" preferences, and offers markNew for any other key that should appear only
 * once.
 */
package com.obnomex.p4p.inappmsg;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * The state's messages the reader has not seen yet (at most AppConfig.maxMessages); a message
 * once shown is remembered in the "inappMessages" preferences.
 */
public class InappMessageHandler {

	private static final InappMessageHandler instance = new InappMessageHandler();

	public static InappMessageHandler getInstance() {
		return instance;
	}

	private SharedPreferences prefs() {
		// Looked up on every call rather than cached, so App must exist whenever any method here
		// runs.
		return App.getInstance().getSharedPreferences("inappMessages", Context.MODE_PRIVATE);
	}

	public List<InappMessage> getMessages() {
		List<InappMessage> result = new ArrayList<InappMessage>();
		AppState state = App.getInstance().getState();
		if (state == null)
			return result;
		for (InappMessage m : state.getMessages()) {
			// Stops once maxMessages unseen messages are collected; with a maximum of 2 and
			// messages A (seen), B, C, D it returns B and C.
			if (result.size() >= AppConfig.maxMessages)
				break;
			if (!prefs().getBoolean(m.getId(), false))
				result.add(m);
		}
		return result;
	}

	public void markShown(InappMessage message) {
		prefs().edit().putBoolean(message.getId(), true).commit();
	}

	/** Remembers the key; false if it was already known. */
	public boolean markNew(String key) {
		// Shares the preferences with message ids, so a key equal to a message id both reads and
		// sets that message's shown flag.
		if (prefs().getBoolean(key, false))
			return false;
		prefs().edit().putBoolean(key, true).commit();
		return true;
	}
}
