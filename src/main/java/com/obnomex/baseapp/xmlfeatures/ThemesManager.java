/*
 * Keeps the selected topic as the whole content of one UTF-8 file, read when init builds the
 * singleton and rewritten or deleted on each select. update rebuilds the topic list from the
 * stored articles, keeping each category once and in sorted order. It counts only articles whose
 * document is in the catalog and passes the access check.
 */
package com.obnomex.baseapp.xmlfeatures;

import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.AccessManager;
import com.obnomex.p4p.model.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The topics ("Themen") of the featured articles: the categories of the articles the reader may
 * read, and the topic the reader selected, kept in a file.
 */
public class ThemesManager {
	private static ThemesManager instance;

	private final File file;
	private String selected;
	private final List<String> themes = new ArrayList<String>();

	private ThemesManager(String path) {
		this.file = new File(path);
		try {
			if (file.exists())
				selected = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// An unreadable file leaves no topic selected.
			selected = null;
		}
	}

	public static synchronized void init(String path) {
		instance = new ThemesManager(path);
	}

	public static ThemesManager getInstance() {
		return instance;
	}

	/** Selects a topic; null clears the selection. */
	public synchronized void select(String theme) {
		selected = theme;
		if (theme == null) {
			file.delete();
			return;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(theme.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// The selection still holds in memory even when writing fails, but it is not there
			// after the next start.
			file.delete();
		}
	}

	/** Takes the topics from the loaded articles whose documents the access allows. */
	public synchronized void update(AppState state, AccessManager access) {
		// A TreeSet drops repeats and sorts: categories "Sport", "Kultur", "Sport" give ["Kultur",
		// "Sport"].
		TreeSet<String> found = new TreeSet<String>();
		for (Article article : ArticlesManager.getInstance().getArticles()) {
			Document doc = state.getCatalog().getDocument(article.getDocumentId());
			if (doc != null && access.hasAccess(doc))
				found.add(article.getCategory());
		}
		themes.clear();
		themes.addAll(found);
	}
}
