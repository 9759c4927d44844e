/*
 * Wires the PDF reader into the app: ReaderRegistrar collects the reader and article screen
 * classes and then writes them, with the context and the PDF directory, into the PdfConfig
 * singleton in one register call.
 */
package com.obnomex.pdf;

import android.content.Context;

import java.io.File;

/**
 * The PDF reader module of the app.
 */
public class PdfModule {

	/**
	 * Registers the app's reader screen (and its article screen) in PdfConfig:
	 * new ReaderRegistrar(app, PdfActivity.class).setArticleActivity(...).register().
	 */
	public static class ReaderRegistrar {

		protected final Context context;
		protected final Class<?> readerClass;
		protected Class<?> articleActivity;

		public ReaderRegistrar(Context context, Class<?> readerClass) {
			// The application context is kept when there is one, so the static PdfConfig does not
			// hold on to an activity.
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			this.readerClass = readerClass;
		}

		public ReaderRegistrar setArticleActivity(Class<?> articleActivity) {
			this.articleActivity = articleActivity;
			return this;
		}

		public void register() {
			PdfConfig c = PdfConfig.getInstance();
			c.context = context;
			c.readerClass = readerClass;
			c.articleActivityClass = articleActivity;
			// getExternalFilesDir returns null when external storage is unavailable; the internal
			// files directory is used then, with the same "pdf" subdirectory.
			File base = context.getExternalFilesDir(null);
			c.pdfDir = new File(base != null ? base : context.getFilesDir(), "pdf");
			// The directory is created at registration, so later readers can write into it without
			// checking.
			c.pdfDir.mkdirs();
		}
	}
}
