// Stand-in for Google Analytics v4's HitBuilders (see GoogleAnalytics): builds the hit's fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			hit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("&el", label);
			return this;
		}

		public EventBuilder setCustomDimension(int index, String value) {
			hit.put("&cd" + index, value);
			return this;
		}

		public Map<String, String> build() {
			hit.put("&t", "event");
			return new HashMap<String, String>(hit);
		}
	}

	public static class ScreenViewBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public ScreenViewBuilder setCustomDimension(int index, String value) {
			hit.put("&cd" + index, value);
			return this;
		}

		public Map<String, String> build() {
			hit.put("&t", "screenview");
			return new HashMap<String, String>(hit);
		}
	}
}
