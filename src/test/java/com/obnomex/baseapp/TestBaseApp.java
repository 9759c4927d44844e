/*
 * Clears, through reflection and by field name, static state from the previous test before
 * BaseApp's own start runs.
 */
package com.obnomex.baseapp;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.baseapp.podcast.model.AudioFeedRepository;
import com.obnomex.baseapp.podcast.model.player.media.ContentManager;
import com.obnomex.baseapp.subscription.LoadableModel;
import com.obnomex.p4p.UserContext;
import com.obnomex.p4p.cloud.CloudBookmarks;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as the tests run it (robolectric.properties): BaseApp, started afresh for every test in
 * one JVM. On a device each start is a new process; here static fields survive from the previous
 * test, so the ones a start leaves behind are reset first: Glide's "tag in use" flag (App.onCreate's
 * ViewTarget.setTagId would refuse it), the loaded models, the podcast singletons, the reader's
 * bookmark store and the user context (both hold the previous start's preferences).
 */
public class TestBaseApp extends BaseApp {

	@Override
	public void onCreate() {
		try {
			Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
			used.setAccessible(true);
			// setBoolean with a null target sets the static flag itself.
			used.setBoolean(null, false);
			Field loaded = LoadableModel.class.getDeclaredField("loadedModels");
			loaded.setAccessible(true);
			((Map<?, ?>) loaded.get(null)).clear();
			reset(ContentManager.class, "mSingleton");
			reset(AudioFeedRepository.class, "instance");
			reset(CloudBookmarks.class, "instance");
			reset(UserContext.class, "current");
		} catch (ReflectiveOperationException e) {
			// Any renamed or missing field stops the start at once instead of leaving old state
			// behind.
			throw new IllegalStateException(e);
		}
		// Runs last, so BaseApp's start finds every reset already done.
		super.onCreate();
	}

	private static void reset(Class<?> owner, String field) throws ReflectiveOperationException {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		// Sets a static field of the given class to null; field names must match the declared ones
		// exactly.
		f.set(null, null);
	}
}
