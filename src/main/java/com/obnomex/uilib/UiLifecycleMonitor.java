/*
 * Process-wide singleton that activities report their resume and pause to, so it holds the resumed
 * one through a weak reference that does not keep it from being collected.
 */
package com.obnomex.uilib;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that is currently resumed.
 */
public class UiLifecycleMonitor {

	private static final UiLifecycleMonitor instance = new UiLifecycleMonitor();

	private WeakReference<Activity> resumedActivity = new WeakReference<Activity>(null);

	public static UiLifecycleMonitor getInstance() {
		return instance;
	}

	public synchronized void onActivityResumed(Activity activity) {
		resumedActivity = new WeakReference<Activity>(activity);
	}

	public synchronized void onActivityPaused(Activity activity) {
		// Compares identity, so a late pause of an activity that another has already replaced
		// leaves the newer one in place.
		if (resumedActivity.get() == activity) {
			resumedActivity = new WeakReference<Activity>(null);
		}
	}
}
