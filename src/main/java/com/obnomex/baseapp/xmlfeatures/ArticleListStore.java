/*
 * Writes a list of articles to a named file in the context's cache directory, replacing any
 * earlier file of that name, and hands back the file for the reading side.
 */
package com.obnomex.baseapp.xmlfeatures;

import com.obnomex.pdf.PdfConfig;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Hands long article lists to the article screen in a file (too big for an intent): an int count,
 * then the articles in the form Article.write gives them.
 */
public class ArticleListStore {

	private static final ArticleListStore instance = new ArticleListStore();

	public static ArticleListStore getInstance() {
		return instance;
	}

	/** Writes the list to the file name in the app's cache; null when writing fails. */
	public File writeArticles(List<Article> articles, String name) {
		File file = new File(PdfConfig.getInstance().getContext().getCacheDir(), name);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(articles.size());
			for (Article a : articles)
				a.write(out);
			return file;
		} catch (Exception e) {
			// A failed write, including one while closing, removes the partial file, so callers
			// get either a full file or null.
			file.delete();
			return null;
		}
	}
}
