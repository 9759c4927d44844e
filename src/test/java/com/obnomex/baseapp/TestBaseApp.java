package com.obnomex.baseapp;

import com.bumptech.glide.request.target.ViewTarget;

import java.lang.reflect.Field;

/**
 * The app as the tests run it (robolectric.properties): BaseApp, started afresh for every test in
 * one JVM. On a device each start is a new process; here Glide's static "tag in use" flag
 * survives from the previous test, and App.onCreate's ViewTarget.setTagId would refuse it.
 */
public class TestBaseApp extends BaseApp {

	@Override
	public void onCreate() {
		try {
			Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
			used.setAccessible(true);
			used.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
