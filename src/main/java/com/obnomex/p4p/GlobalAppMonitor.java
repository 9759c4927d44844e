/*
 * Tracks started activities in a weak-keyed set. register hooks the application's lifecycle
 * callbacks so that each start adds an activity and each stop removes it. isInForeground is true
 * while the set is non-empty. All three access methods are synchronized on the class, so threads
 * see a consistent set.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows whether any activity of the app is started, that is whether the app is in the
 * foreground. Registered activities report themselves through the lifecycle callbacks; an
 * activity may also report itself, which counts once.
 */
public class GlobalAppMonitor {

	/**
	 * Weak keys let a collected activity drop out even if no stop was reported. Set semantics make
	 * a duplicate start (self-report plus callback) count once.
	 */
	private static final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	/**
	 * Each call registers another set of callbacks. A second registration only repeats the same
	 * idempotent add and remove.
	 */
	public static void register(Application app) {
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityStarted(Activity activity) { GlobalAppMonitor.onActivityStarted(activity); }
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) { GlobalAppMonitor.onActivityStopped(activity); }
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	public static synchronized void onActivityStarted(Activity activity) {
		startedActivities.add(activity);
	}

	public static synchronized void onActivityStopped(Activity activity) {
		startedActivities.remove(activity);
	}

	public static synchronized boolean isInForeground() {
		// Example: A starts, B starts, A stops; the set holds B, so the app still counts as in the
		// foreground.
		return !startedActivities.isEmpty();
	}
}
