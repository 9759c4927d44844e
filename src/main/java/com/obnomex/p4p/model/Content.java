/*
 * Holds the things placed on a page. Every item carries an Android Bundle of extra values; a
 * PageLink adds the link's type, target url and its index among the page's regions.
 */
package com.obnomex.p4p.model;

import android.os.Bundle;

/**
 * Content placed on a page: items with extra values, and links (a region of a page that leads
 * to a URL, another page, an article or media).
 */
public class Content {

	public static class ContentItem {
		/**
		 * This Bundle is android.os.Bundle, not the model's product Bundle; it is created with the
		 * item and handed out by reference, so callers fill it in place.
		 */
		protected final Bundle extras = new Bundle();

		public Bundle getExtras() {
			return extras;
		}
	}

	public static class PageLink extends ContentItem {
		protected String type;
		protected String url;
		protected int regionIndex;

		public String getType() {
			return type;
		}

		public String getUrl() {
			return url;
		}

		/** The link's place among the links of its page. */
		public int getRegionIndex() {
			return regionIndex;
		}
	}
}
