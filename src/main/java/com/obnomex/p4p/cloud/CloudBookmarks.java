/*
 * Stores page bookmarks, article bookmarks and last pages in one preferences file, and unsent
 * article bookmark changes in a second one, behind a lazily created singleton. Last pages go
 * through one shared editor that only flush writes. Bookmark edits copy the stored set, change the
 * copy and write it back at once. CloudSync picks up the changes and reports back through
 * onChangesSent, so only changes the server took are removed.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.obnomex.pdf.PdfConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The reader's bookmarks and last pages for the signed-in cloud account (FeatureFlags.cloudEnabled),
 * kept per issue (by its release time) until they are synchronised with the account. Adding or
 * removing an article bookmark is also kept as a change for CloudSync to send to the server.
 */
public class CloudBookmarks {

	private static CloudBookmarks instance;
	/**
	 * Shared by all callers; the factory only wraps its arguments in a new BookmarkRequest.
	 */
	private static final RequestFactory requestFactory = new RequestFactory();

	public static class RequestFactory {
		public BookmarkRequest createRequest(Bitmap bitmap, long issueMillis, int titleId, String issueName, String pageKey) {
			return new BookmarkRequest(bitmap, issueMillis, titleId, issueName, pageKey);
		}
	}

	protected final SharedPreferences prefs;
	/**
	 * Collects last-page writes until flush; null when nothing is pending.
	 */
	protected SharedPreferences.Editor pending;
	/** The changes not sent yet, by bookmark key: the bookmark's JSON, or "" for a removal. */
	protected final SharedPreferences changes;

	protected CloudBookmarks(Context ctx) {
		prefs = ctx.getSharedPreferences("cloudBookmarks", Context.MODE_PRIVATE);
		changes = ctx.getSharedPreferences("cloudBookmarkChanges", Context.MODE_PRIVATE);
	}

	public static synchronized CloudBookmarks getInstance() {
		if (instance == null) instance = new CloudBookmarks(PdfConfig.getInstance().getContext());
		return instance;
	}

	public static RequestFactory getRequestFactory() {
		return requestFactory;
	}

	protected synchronized SharedPreferences.Editor edit() {
		// One editor is reused, so many setLastPage calls become a single write at flush.
		if (pending == null) pending = prefs.edit();
		return pending;
	}

	public void setLastPage(long issueMillis, int page) {
		// Not stored until flush, which CloudSync.sync and release call.
		edit().putInt("last_" + issueMillis, page);
	}

	public synchronized void flush() {
		if (pending != null) pending.apply();
		pending = null;
	}

	protected Set<String> pages(long issueMillis) {
		// Copied because a set returned by getStringSet must not be changed in place; only a newly
		// written set is stored.
		return new HashSet<String>(prefs.getStringSet("pages_" + issueMillis, new HashSet<String>()));
	}

	public void addBookmark(long issueMillis, int titleId, String issueName, int page) {
		Set<String> s = pages(issueMillis);
		// Pages are kept as decimal strings, so hasBookmark must be asked in the same form, e.g.
		// page 7 as "7".
		s.add(Integer.toString(page));
		prefs.edit().putStringSet("pages_" + issueMillis, s).apply();
	}

	public void removeBookmark(long issueMillis, int page) {
		Set<String> s = pages(issueMillis);
		s.remove(Integer.toString(page));
		prefs.edit().putStringSet("pages_" + issueMillis, s).apply();
	}

	public boolean hasBookmark(long issueMillis, String pageKey) {
		return pages(issueMillis).contains(pageKey);
	}

	protected Set<String> articles() {
		return new HashSet<String>(prefs.getStringSet("articles", new HashSet<String>()));
	}

	protected static String articleKey(int groupId, int documentId, String articleKey) {
		// For example, group 3, document 120 and article "a9" give "3/120/a9"; the same key also
		// names the change.
		return groupId + "/" + documentId + "/" + articleKey;
	}

	public boolean isBookmarked(int groupId, int documentId, String articleKey) {
		return articles().contains(articleKey(groupId, documentId, articleKey));
	}

	public void addBookmark(int groupId, int documentId, String articleKey) {
		Set<String> s = articles();
		s.add(articleKey(groupId, documentId, articleKey));
		prefs.edit().putStringSet("articles", s).apply();
		try {
			// The change holds the document id and the article key; the group id appears only in
			// the map key.
			change(articleKey(groupId, documentId, articleKey), new JSONObject().put("type", "ARTICLE")
					.put("documentId", documentId).put("articleId", articleKey)
					.put("timestamp", System.currentTimeMillis()).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void removeBookmark(int groupId, int documentId, String articleKey) {
		forget(articleKey(groupId, documentId, articleKey));
		// An empty string marks a removal, which CloudSync sends as a deletion of this key.
		change(articleKey(groupId, documentId, articleKey), "");
	}

	/** Drops a bookmark deleted on the server's list (the Merkliste), so the readers show it unmarked; no change is kept for it. */
	public void forget(String key) {
		Set<String> s = articles();
		s.remove(key);
		prefs.edit().putStringSet("articles", s).apply();
	}

	/** Keeps the change of the bookmark and has CloudSync send it now. */
	protected void change(String key, String bookmark) {
		// commit writes synchronously, so the change is stored before a sync is triggered.
		changes.edit().putString(key, bookmark).commit();
		// If no sync is running, the change waits in the store for the next pass after start.
		if (CloudSync.isRunning())
			CloudSync.getInstance().resume();
	}

	/** The changes not sent yet, by bookmark key: the bookmark's JSON, or "" for a removal. */
	public Map<String, ?> getChanges() {
		return changes.getAll();
	}

	/** Drops the changes the server took, unless a bookmark changed again meanwhile. */
	public void onChangesSent(Map<String, ?> sent) {
		SharedPreferences.Editor e = changes.edit();
		for (Map.Entry<String, ?> c : sent.entrySet()) {
			// A change is removed only if its stored value still equals the one that was sent. For
			// example, a bookmark removed while its addition was being sent now holds "", so it
			// stays for the next pass.
			if (c.getValue().equals(changes.getString(c.getKey(), null)))
				e.remove(c.getKey());
		}
		e.commit();
	}

	/** Reads the reader position handed over as JSON ({"articleId":..,"sectionIndex":..}); null for none. */
	public CloudBookmarkSet parseBookmarks(String json) {
		if (json == null) return null;
		try {
			JSONObject o = new JSONObject(json);
			// A missing articleId gives null and a missing sectionIndex gives 0; invalid JSON
			// gives null.
			return new CloudBookmarkSet(o.optString("articleId", null), o.optInt("sectionIndex", 0));
		} catch (JSONException e) {
			return null;
		}
	}

	/** Writes what is pending and drops the instance; the next getInstance reads the store again. */
	public void release() {
		// flush runs first so pending last pages are written before the instance is dropped.
		flush();
		synchronized (CloudBookmarks.class) {
			// The field is cleared only if this object is still the singleton, so a newer instance
			// is kept.
			if (instance == this) instance = null;
		}
	}

	public boolean submit(BookmarkRequest request) {
		Set<String> s = pages(request.issueMillis);
		s.add(request.pageKey);
		// Uses commit, so the result tells whether the write succeeded.
		return prefs.edit().putStringSet("pages_" + request.issueMillis, s).commit();
	}
}
