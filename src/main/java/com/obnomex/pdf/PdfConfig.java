/*
 * Holds the PDF reader's process-wide set-up in one static instance.
 * PdfModule.ReaderRegistrar.register fills the context, the reader classes and pdfDir; until then
 * they are null. Only the index and HTML5 screens have defaults. It also remembers the last page
 * shown of each issue in private shared preferences.
 */
package com.obnomex.pdf;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The PDF reader's set-up, filled by PdfModule.ReaderRegistrar when the app starts: the reader,
 * article and index screens, the directory of the issues' PDF files and the last-page store.
 */
public class PdfConfig {

	/**
	 * Created eagerly, so getInstance and getPdfDir never return a null PdfConfig, although their
	 * fields may be null.
	 */
	private static final PdfConfig instance = new PdfConfig();

	/** Open flags handed to PDFCore. */
	public static int pdfFlags = 0;
	/** Upper bound of the page bitmap cache in MB. */
	public static int cacheSizeMb = 32;

	protected Context context;
	protected Class<?> readerClass;
	protected Class<?> articleActivityClass;
	protected Class<?> navigationActivity = PdfIndexActivity.class;
	/** The screen of the issues' HTML5 content. */
	public Class<?> html5Class = PdfHTML5Activity.class;
	protected File pdfDir;

	public static PdfConfig getInstance() {
		return instance;
	}

	public static File getPdfDir() {
		return instance.pdfDir;
	}

	public Context getContext() {
		return context;
	}

	public Class<?> getReaderClass() {
		return readerClass;
	}

	public Class<?> getArticleActivityClass() {
		return articleActivityClass;
	}

	public Class<?> getNavigationActivity() {
		return navigationActivity;
	}

	/** Remembers the raw page last shown of the issue released at releaseMillis. */
	public void saveLastPage(long releaseMillis, int page) {
		// Before register has run there is no context, so the page is not saved and nothing is
		// reported.
		if (context == null) return;
		SharedPreferences prefs = context.getSharedPreferences("pdfLastPage", Context.MODE_PRIVATE);
		// apply writes in the background. The key is the release time as decimal text, so two
		// issues with the same release time share one entry.
		prefs.edit().putInt(Long.toString(releaseMillis), page).apply();
	}
}
