/*
 * Loads an article's JSON file from an issue directory and wraps it so its fields are read through
 * accessors, with missing or JSON-null fields turned into null or a default. The issue's numeric
 * id comes from the directory name.
 */
package com.obnomex.p4p.article;

import com.obnomex.p4p.media.MediaManager;
import com.obnomex.util.FileUtil;

import org.json.JSONObject;

import java.io.File;

/**
 * The articles of a PDF issue. Each lies in the issue directory as articles/{key}.json:
 * {"id":..,"key":..,"document_id":..,"page":"3","resort":..,"data":{"title":..,"subtitle":..,
 * "body":"<p>..</p><image src='x.jpg'>caption</image>","isLocal":"1","onlineurl":..}}.
 * The body's images lie in the issue directory by their file name.
 */
public class PdfArticles {

	/** An article of a PDF page, rendered from its JSON into the article template. */
	public static abstract class PdfArticle extends MediaManager.RenderedArticle {
		public PdfArticle(JSONObject json, int rawPageIdx, int idxInPage, int pageCount) {
			super(json, rawPageIdx, idxInPage, pageCount);
		}

		/**
		 * Empty string when the JSON has no "key".
		 */
		public String getKey() {
			return json.optString("key");
		}
	}

	/** A PdfArticle whose attributes (title, body, ...) are the fields of its "data" object. */
	public static class JsonArticle extends PdfArticle {
		protected final int documentId;

		public JsonArticle(JSONObject json, int documentId, int rawPageIdx, int idxInPage, int pageCount) {
			super(json, rawPageIdx, idxInPage, pageCount);
			this.documentId = documentId;
		}

		public JSONObject getData() {
			JSONObject data = json.optJSONObject("data");
			// An empty object stands in for a missing "data" object, so attribute lookups return
			// null instead of failing.
			return data != null ? data : new JSONObject();
		}

		/** A field of the data, or null when it has none. */
		public String getAttribute(String name) {
			JSONObject data = getData();
			// Both JSON null and a missing field give null; other values come back as strings,
			// e.g. "isLocal" gives "1".
			return data.isNull(name) ? null : data.optString(name);
		}

		public long getId() {
			// -1 when the JSON has no "id" or its value is not a number.
			return json.optLong("id", -1);
		}

		/** The id of the issue the article was read from; -1 when its directory does not tell. */
		public int getDocumentId() {
			return documentId;
		}

		public String getResort() {
			return json.isNull("resort") ? null : json.optString("resort");
		}
	}

	/** Reads the article with this key from an issue directory; null when it is missing or unreadable. */
	public static JsonArticle load(File issueDir, String key, int rawPageIdx, int idxInPage, int pageCount) {
		try {
			File f = new File(new File(issueDir, "articles"), key + ".json");
			// A null or empty key, or a missing file, gives null before anything is read.
			if (key == null || key.isEmpty() || !f.isFile())
				return null;
			int documentId = -1;
			try {
				// The directory name must be the issue id, e.g. a directory named "1234" gives
				// 1234; any other name leaves -1.
				documentId = Integer.parseInt(issueDir.getName());
			} catch (NumberFormatException e) {
			}
			return new JsonArticle(new JSONObject(FileUtil.readText(f)), documentId, rawPageIdx, idxInPage, pageCount);
		} catch (Exception e) {
			// Unreadable files and invalid JSON also give null, so callers need to check only for
			// null.
			return null;
		}
	}
}
