/*
 * Holds the feature list as a singleton, made once by init. apply rebuilds the list from a copy of
 * the stored articles and posts "evFeaturesChanged" with this manager as data; clear empties it
 * and posts the same event.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.content.Context;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.events.EventTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The featured articles the app shows: one article per category, chosen by
 * BaseApp.pickArticlesPerGroup from the loaded articles. Posts "evFeaturesChanged" when they
 * change.
 */
public class FeaturesManager {
	private static FeaturesManager instance;

	private final Context context;
	private final List<Article> features = new ArrayList<Article>();

	private FeaturesManager(Context context) {
		this.context = context;
	}

	public static synchronized void init(Context context) {
		if (instance == null)
			instance = new FeaturesManager(context);
	}

	public static FeaturesManager getInstance() {
		return instance;
	}

	/** Chooses the features anew from the loaded articles. */
	public void apply() {
		// Picking runs outside the lock; only the swap of the list holds it, and the event is
		// posted after the lock is released.
		List<Article> picked = BaseApp.getInstance().pickArticlesPerGroup(
				ArticlesManager.getInstance().getArticles());
		synchronized (this) {
			features.clear();
			features.addAll(picked);
		}
		EventTracker.postEvent("evFeaturesChanged", this);
	}

	public void clear() {
		synchronized (this) {
			features.clear();
		}
		EventTracker.postEvent("evFeaturesChanged", this);
	}

	public void reload() {
		FeatureLoader.load();
	}
}
