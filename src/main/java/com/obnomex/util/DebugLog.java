/*
 * Sends messages to Log.d under one tag, behind a switch that starts on and can be flipped from
 * any thread.
 */
package com.obnomex.util;

import android.util.Log;

/**
 * Debug output of the app, written to the system log only while enabled.
 */
public class DebugLog {

	private static final String TAG = "DebugLog";

	/**
	 * Volatile, so a change made on one thread is seen at once by threads that log.
	 */
	private static volatile boolean enabled = true;

	public static void setEnabled(boolean enabled) {
		DebugLog.enabled = enabled;
	}

	public static void log(String message) {
		if (enabled)
			Log.d(TAG, message);
	}
}
