/*
 * Fills the article template with the zoom labels once, as a JSON array, and keeps the result.
 * Each article is then rendered by appending a script that loads the article's JSON, renders it
 * and applies the font size. Entries remember each article's last font size index by key.
 */
package com.obnomex.p4p.article;

import android.webkit.WebView;

import com.obnomex.p4p.media.MediaManager.RenderedArticle;
import com.obnomex.util.FileUtil;

import org.json.JSONArray;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders articles into the article template (TEMPLATE in htmlDir, whose script defines
 * app.loadArticleData, setTheme, render and setFontSizeByIndex). The template gets the zoom
 * labels, one CSS font size per font size index; the article's images resolve against htmlDir.
 */
public class HtmlArticleLoader {

	public static final String TEMPLATE = "article.html";

	/** What the loader knows of a rendered article: its font size index. */
	public static class Entry {
		protected final RenderedArticle request;
		protected int fontSizeIdx;

		public Entry(RenderedArticle request) {
			this.request = request;
		}

		public void setFontSizeIdx(int fontSizeIdx) {
			this.fontSizeIdx = fontSizeIdx;
		}
	}

	/**
	 * One entry per article key, kept as long as the loader lives; rendering the same key again
	 * reuses and updates its entry.
	 */
	protected final Map<String, Entry> cache = new HashMap<String, Entry>();
	protected final File htmlDir;
	protected final File mediaDir;
	protected final String[] zoomLabels;
	protected int fontSizeIdx;
	protected String html;

	/** cacheDir: the directory holding the template. */
	public HtmlArticleLoader(File cacheDir, File mediaDir, String[] zoomLabels, int fontSizeIdx) {
		this.htmlDir = cacheDir;
		this.mediaDir = mediaDir;
		this.zoomLabels = zoomLabels;
		this.fontSizeIdx = fontSizeIdx;
	}

	/** The template with the zoom labels filled in. */
	public String getHtml() {
		// On a read error the empty string is returned and html stays null, so the next call tries
		// to read the template again.
		if (html == null) {
			try {
				// For example, labels "S", "M" and "L" replace the placeholder with ["S","M","L"].
				html = FileUtil.readText(new File(htmlDir, TEMPLATE)).replace("{{zoomLabels}}", new JSONArray(Arrays.asList(zoomLabels)).toString());
			} catch (Exception e) {
				return "";
			}
		}
		return html;
	}

	/** Shows the article in the view at the given font size index, its data loaded by the template's script. */
	public Entry render(RenderedArticle req, WebView view, int fontSizeIdx) {
		Entry e = cache.get(req.getKey());
		if (e == null) {
			e = new Entry(req);
			cache.put(req.getKey(), e);
		}
		e.setFontSizeIdx(fontSizeIdx);
		if (view != null) {
			// The article JSON is inserted as a script literal, and the three calls run in this
			// order: load the data, render, then set the font size.
			String script = "<script>app.loadArticleData(" + req.getJson() + ");app.render();app.setFontSizeByIndex(" + fontSizeIdx + ");</script>";
			// The file base URL makes relative paths in the template and article resolve inside
			// htmlDir. With a null view, only the font size index is recorded.
			view.loadDataWithBaseURL("file://" + htmlDir.getPath() + "/", getHtml() + script, "text/html; charset=utf-8", "utf-8", null);
		}
		return e;
	}
}
