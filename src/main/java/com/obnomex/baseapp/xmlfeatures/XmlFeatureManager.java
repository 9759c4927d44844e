/*
 * Forwards the main screen's calls to FeatureLoader and FeaturesManager.
 */
package com.obnomex.baseapp.xmlfeatures;

/**
 * The main screen's handle on the featured content: update loads it anew, apply chooses the
 * features from what is loaded.
 */
public class XmlFeatureManager {
	private static final XmlFeatureManager instance = new XmlFeatureManager();

	public static XmlFeatureManager getInstance() {
		return instance;
	}

	public void update() {
		FeatureLoader.load();
	}

	public void apply() {
		// Both singletons exist only after their init, so before that apply does nothing.
		if (FeaturesManager.getInstance() != null && ArticlesManager.getInstance() != null)
			FeaturesManager.getInstance().apply();
	}
}
