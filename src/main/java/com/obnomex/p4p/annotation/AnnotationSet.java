/*
 * Holds an issue's links grouped by raw page index and gives them to the reader, both as typed
 * Annotation objects and as JSON for the media layer. add gives each link its position on its page
 * and a reference back to the set, which getTotalPages and Html5Annotation.getEntryFile rely on.
 * Each Annotation subclass adds the action for its kind: starting another app, playing media,
 * opening HTML5 content or leading to a page.
 */
package com.obnomex.p4p.annotation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;

import com.obnomex.p4p.media.MediaManager;
import com.obnomex.p4p.model.Content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The links of an issue's pages, by raw page index. A link's area is kept in fractions of its
 * page (left, top, right, bottom from the top left corner).
 */
public class AnnotationSet extends MediaManager {

	/**
	 * A page's list is created on its first add; pages without links have no entry.
	 */
	protected final Map<Integer, List<Annotation>> pages = new HashMap<Integer, List<Annotation>>();

	/** issueDir: the directory of the issue's files (articles, HTML5 content). */
	public AnnotationSet(File issueDir) {
		super(issueDir);
	}

	/** The page's links as media JSON, in the order of getForPage. */
	@Override
	public JSONArray getPageMediaJson(int rawPageIdx) {
		JSONArray json = new JSONArray();
		for (Annotation a : getForPage(rawPageIdx)) {
			try {
				JSONObject extras = new JSONObject();
				// Extras are copied as strings, so each JSON object has a type, a url and a flat
				// extras object.
				for (String k : a.getExtras().keySet()) extras.put(k, a.getExtras().getString(k));
				json.put(new JSONObject().put("type", a.getType()).put("url", a.getUrl()).put("extras", extras));
			} catch (JSONException e) {
				// A failed entry becomes an empty object rather than being left out, so JSON
				// positions still match region indexes.
				json.put(new JSONObject());
			}
		}
		return json;
	}

	public List<Annotation> getForPage(int page) {
		List<Annotation> l = pages.get(page);
		// Pages without links get an empty list, not null; that list cannot be changed.
		return (l != null) ? l : Collections.<Annotation>emptyList();
	}

	void add(Annotation a) {
		List<Annotation> l = pages.get(a.page);
		if (l == null) pages.put(a.page, l = new ArrayList<Annotation>());
		// The region index is the link's position on its page when it was added, e.g. the third
		// link added to page 5 gets 2.
		a.setRegionIndex(l.size());
		// The reference back to the set must be in place before getTotalPages or getEntryFile is
		// called.
		a.set = this;
		l.add(a);
	}

	public static class Annotation extends Content.PageLink implements MediaManager.MediaItem {
		protected AnnotationSet set;
		protected int page;
		protected final RectF area = new RectF();

		/**
		 * Package-private, so the page, type and url are set only from within this package.
		 */
		void set(int page, String type, String url) {
			this.page = page;
			this.type = type;
			this.url = url;
		}

		void setRegionIndex(int index) {
			regionIndex = index;
		}

		public int getPage() {
			return page;
		}

		public int getRawPageIdx() {
			return page;
		}

		public int getIdxInPage() {
			return getRegionIndex();
		}

		/** The number of articles on the link's page. */
		public int getTotalPages() {
			int n = 0;
			// Counts only article and article-link annotations on the same page, so the number is
			// per page, not per issue.
			for (Annotation a : set.getForPage(page))
				if (a instanceof ArticleAnnotation || a instanceof ArticleLinkAnnotation) n++;
			return n;
		}

		/** The link's area on screen for a page drawn into pageRect. */
		public RectF getBounds(RectF pageRect) {
			// Scales the stored fractions into pageRect, e.g. a left of 0.1 in a rect running from
			// 100 to 700 gives 100 + 0.1 × 600 = 160.
			return new RectF(pageRect.left + area.left * pageRect.width(), pageRect.top + area.top * pageRect.height(),
					pageRect.left + area.right * pageRect.width(), pageRect.top + area.bottom * pageRect.height());
		}
	}

	/** Opens another app for its URI, offering a chooser with the given title. */
	public static class IntentAnnotation extends Annotation {
		public boolean open(Activity activity, CharSequence chooserTitle) {
			try {
				// Returns false when no activity can be started for the chooser.
				activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), chooserTitle));
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}
	}

	/** Opens the article with the id in its extras ("articleId"). */
	public static class ArticleAnnotation extends Annotation {
	}

	/** Links to an article of another page. */
	public static class ArticleLinkAnnotation extends Annotation {
	}

	/** HTML5 content at its URL (a file of the issue or a web address). */
	public static class Html5Annotation extends Annotation implements MediaManager.Html5Media {
		public File getEntryFile() {
			// Resolves url as a path below the set's media directory, e.g. "a/index.html".
			return new File(set.getMediaDir(), url);
		}
	}

	/** Audio or video at its URL, played by a player app. */
	public static class MediaAnnotation extends Annotation {
		public boolean play(Activity activity) {
			// Without a "mimeType" extra, the content is offered as video of any format.
			String mime = getExtras().getString("mimeType", "video/*");
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mime));
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}
	}

	/** Leads to another page of the issue, given as a logical page. */
	public static class PageLinkAnnotation extends Annotation {
		/**
		 * A logical page, while the inherited page field holds the raw index of the page that
		 * carries the link.
		 */
		protected int targetPage;

		public int getTargetPage() {
			return targetPage;
		}
	}

	/** Opens a web address. */
	public static class UrlAnnotation extends Annotation {
	}
}
