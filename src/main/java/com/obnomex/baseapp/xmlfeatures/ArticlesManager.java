/*
 * Keeps the last loaded feature articles in memory and mirrors them in one file. init reads the
 * file at once, and setArticles rewrites it on every change. Readers get copies, so callers cannot
 * change the stored list.
 */
package com.obnomex.baseapp.xmlfeatures;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The featured articles last loaded, kept in a file (a count, then the articles) so they are there
 * before the next load.
 */
public class ArticlesManager {
	private static ArticlesManager instance;

	private final File file;
	private final List<Article> articles = new ArrayList<Article>();

	private ArticlesManager(String path) {
		this.file = new File(path);
	}

	public static synchronized void init(String path) {
		instance = new ArticlesManager(path);
		instance.load();
	}

	public static ArticlesManager getInstance() {
		return instance;
	}

	private synchronized void load() {
		articles.clear();
		if (!file.exists())
			return;
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// A zero or negative count gives no articles; any read error, such as a truncated
			// file, drops all that were read so far.
			for (int i = in.readInt(); i > 0; i--)
				articles.add(new Article(in));
		} catch (Exception e) {
			articles.clear();
		}
	}

	public synchronized List<Article> getArticles() {
		return new ArrayList<Article>(articles);
	}

	/** Replaces the articles and saves them. */
	public synchronized void setArticles(List<Article> list) {
		articles.clear();
		articles.addAll(list);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(articles.size());
			for (Article a : articles)
				a.write(out);
		} catch (Exception e) {
			// The new articles stay in memory, but the partial file is removed so the next init
			// starts empty instead of with a short list.
			file.delete();
		}
	}
}
