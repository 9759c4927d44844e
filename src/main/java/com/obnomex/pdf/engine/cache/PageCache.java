/*
 * Serves page bitmaps through three levels: a four-entry memory map, then the optional disk cache,
 * then the document. It also runs a full-text search wired to a search field and a result list.
 * Each change of the field's text searches all pages again on the calling thread and replaces the
 * list's rows. Tapping a row sends the reader to that hit's raw page.
 */
package com.obnomex.pdf.engine.cache;

import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The document's drawn pages (in memory, backed by the disk cache when there is one) and its
 * text search: the search field's text is looked up in every page's text, and the hits are
 * listed as "S. n: ...text..."; tapping a hit opens its page.
 */
public class PageCache {

	public static final int MIN_QUERY_LENGTH = 3;

	protected final CachedPageSource source;
	protected final PdfDocument document;
	protected final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(4);
	protected EditText searchField;
	protected ListView resultList;
	protected final List<Hit> hits = new ArrayList<Hit>();
	protected ArrayAdapter<Hit> resultAdapter;

	public static class Hit {
		public final int pageIndex;
		public final String label;

		Hit(int pageIndex, String label) {
			this.pageIndex = pageIndex;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public PageCache(CachedPageSource source) {
		this.source = source;
		this.document = source.getDocument();
	}

	public PageCache(PdfDocument document) {
		this.source = null;
		this.document = document;
	}

	public Bitmap getBitmap(int page, int w, int h) {
		// Keys hold page and pixel size, such as "3:300x400", so each size is cached separately.
		String key = page + ":" + w + "x" + h;
		Bitmap b = bitmaps.get(key);
		if (b == null && source != null) b = source.get(page, w, h);
		if (b == null) {
			boolean available = document.isPageAvailable(page);
			b = document.renderPage(page, w, h);
			// A page that is not available yet draws blank; it is returned but stored nowhere, so
			// it is drawn again once its content arrives.
			if (b == null || !available) return b;
			if (source != null) source.put(page, w, h, b);
		}
		bitmaps.put(key, b);
		return b;
	}

	public void setSearchField(EditText field) {
		searchField = field;
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString());
			}
		});
	}

	public void setResultList(ListView list) {
		resultList = list;
		// The adapter gets its own list; showHits copies the hits into it after every search.
		resultAdapter = new ArrayAdapter<Hit>(list.getContext(), android.R.layout.simple_list_item_1, new ArrayList<Hit>());
		list.setAdapter(resultAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PdfReaderActivity reader = PdfReaderActivity.getInstance();
				// Taps on positions beyond the current hits are ignored.
				if (reader != null && position < hits.size())
					reader.goToRawPage(new int[]{hits.get(position).pageIndex}, false);
			}
		});
	}

	public int getMinQueryLength() {
		return MIN_QUERY_LENGTH;
	}

	public int getCount() {
		return hits.size();
	}

	/** Finds the query (case-insensitive) in each page's text, one hit per occurrence. */
	protected void search(String query) {
		hits.clear();
		// Queries are trimmed and lower-cased with the German locale; below three characters they
		// just clear the results.
		String q = query.trim().toLowerCase(Locale.GERMAN);
		if (q.length() >= MIN_QUERY_LENGTH) {
			for (int i = 0; i < document.getPageCount(); i++) {
				// Runs of whitespace become single spaces so that a snippet reads as one line.
				String text = document.getPageText(i).replaceAll("\\s+", " ");
				String lower = text.toLowerCase(Locale.GERMAN);
				int at = lower.indexOf(q);
				while (at >= 0) {
					// Each hit shows up to 30 characters on either side. The next search starts
					// after the match, so query "aa" in "aaaa" gives two hits, at 0 and 2.
					int from = Math.max(0, at - 30), to = Math.min(text.length(), at + q.length() + 30);
					// The label carries the raw page's first page number, so a hit anywhere on a
					// double page shows the lower number.
					hits.add(new Hit(i, "S. " + document.getPage(i).getPageNumbers()[0] + ": …" + text.substring(from, to).trim() + "…"));
					at = lower.indexOf(q, at + q.length());
				}
			}
		}
		showHits();
	}

	protected void showHits() {
		if (resultAdapter == null) return;
		resultAdapter.clear();
		resultAdapter.addAll(hits);
		resultAdapter.notifyDataSetChanged();
	}

	public void clear() {
		hits.clear();
		showHits();
	}
}
