/*
 * Base for an issue directory's media: a subclass supplies each raw page's JSON entries, and
 * parseMedia turns them into one item per entry. Article entries are loaded through PdfArticles
 * from the directory, "html" entries become HtmlArticle and anything else, or an article that
 * fails to load, becomes a plain PageMedium. Every item keeps its raw page, its index in the
 * page's array and the page's article count, which the article view uses as its number of pages.
 */
package com.obnomex.p4p.media;

import com.obnomex.p4p.article.PdfArticles;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The media of an issue directory, page by page: articles, HTML5 content and links. A page's media
 * travel as a JSON array of entries ({"type":"article","extras":{"articleId":..}},
 * {"type":"html","small":..,"medium":..,"large":..}, ...); an item's index in it is its
 * getIdxInPage(). Article data lie beside them as articles/{key}.json.
 */
public abstract class MediaManager {

	/** One medium of a page: where it sits (raw page, index among the page's media). */
	public interface MediaItem {
		int getRawPageIdx();

		int getIdxInPage();

		/** The number of articles on the item's page, the pages of the article view. */
		int getTotalPages();
	}

	/** HTML5 content whose entry file lies in the issue directory. */
	public interface Html5Media extends MediaItem {
		File getEntryFile();
	}

	/** A medium of a page with no view of its own here (links, media, HTML5). */
	public static class PageMedium implements MediaItem {
		protected final JSONObject json;
		protected final int rawPageIdx, idxInPage, pageCount;

		/**
		 * pageCount is the number of article-like entries on the same raw page, not a count of PDF
		 * pages.
		 */
		public PageMedium(JSONObject json, int rawPageIdx, int idxInPage, int pageCount) {
			this.json = json;
			this.rawPageIdx = rawPageIdx;
			this.idxInPage = idxInPage;
			this.pageCount = pageCount;
		}

		public JSONObject getJson() {
			return json;
		}

		public int getRawPageIdx() {
			return rawPageIdx;
		}

		public int getIdxInPage() {
			return idxInPage;
		}

		public int getTotalPages() {
			return pageCount;
		}
	}

	/** An article given as ready HTML pages in three font sizes. */
	public static class HtmlArticle extends PageMedium {
		public HtmlArticle(JSONObject json, int rawPageIdx, int idxInPage, int pageCount) {
			super(json, rawPageIdx, idxInPage, pageCount);
		}

		public String getSmallUrl() {
			// Each size is optional; a missing key gives null rather than an empty string.
			return json.optString("small", null);
		}

		public String getMediumUrl() {
			return json.optString("medium", null);
		}

		public String getLargeUrl() {
			return json.optString("large", null);
		}
	}

	/** An article given as data, which the HtmlArticleLoader renders into the article template. */
	public static abstract class RenderedArticle extends PageMedium {
		public RenderedArticle(JSONObject json, int rawPageIdx, int idxInPage, int pageCount) {
			super(json, rawPageIdx, idxInPage, pageCount);
		}

		/** Identifies the article among those rendered. */
		public abstract String getKey();
	}

	protected final File mediaDir;

	protected MediaManager(File mediaDir) {
		this.mediaDir = mediaDir;
	}

	public File getMediaDir() {
		return mediaDir;
	}

	/** The media of a raw page, as JSON entries in page order. */
	public abstract JSONArray getPageMediaJson(int rawPageIdx);

	/** Makes the items of a page's media JSON, one per entry, so indexes stay those of the page. */
	public List<MediaItem> parseMedia(JSONArray json, int rawPageIdx) {
		List<MediaItem> items = new ArrayList<MediaItem>();
		int articles = 0;
		// The first pass counts "article", "articlelink" and "html" entries, so every item can be
		// told the page's total before any is built; for [article, link, html] the count is 2 and
		// all three items get 2.
		for (int i = 0; i < json.length(); i++) {
			String type = json.optJSONObject(i) != null ? json.optJSONObject(i).optString("type") : "";
			if ("article".equals(type) || "articlelink".equals(type) || "html".equals(type)) articles++;
		}
		for (int i = 0; i < json.length(); i++) {
			JSONObject entry = json.optJSONObject(i);
			// A slot that is not a JSON object is replaced by an empty object, so it still yields
			// an item and later indexes stay aligned with the array.
			if (entry == null) entry = new JSONObject();
			String type = entry.optString("type");
			MediaItem item = null;
			if ("article".equals(type) || "articlelink".equals(type)) {
				JSONObject extras = entry.optJSONObject("extras");
				// Without extras, the article id passed is the empty string; i is the entry's
				// index in the whole array, including non-article entries.
				item = PdfArticles.load(mediaDir, extras != null ? extras.optString("articleId") : "", rawPageIdx, i, articles);
			} else if ("html".equals(type)) {
				item = new HtmlArticle(entry, rawPageIdx, i, articles);
			}
			// Falls back to PageMedium when nothing was built, so the list always has exactly
			// json.length() items.
			items.add(item != null ? item : new PageMedium(entry, rawPageIdx, i, articles));
		}
		return items;
	}

	/** An article of the issue with media id mediaId beside this directory, by its key; null if missing. */
	public PdfArticles.PdfArticle getArticle(String mediaId, String key) {
		// Loads from the mediaId subdirectory of this directory with raw page -1, index 0 and a
		// page count of 1, since the article is not reached through a page here.
		return PdfArticles.load(new File(mediaDir, mediaId), key, -1, 0, 1);
	}
}
