package com.obnomex.baseapp;

import com.obnomex.p4p.model.Issue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A section (Ressort) of an HTML issue as content.xml lists it: its own page, a local HTML file,
 * its articles and the attachments its page links to. Paths are relative to the issue folder.
 */
public class Section {

	/** A file the section page links to, shown in the attachment pager. */
	public static class Attachment {
		protected final String fileName;
		/**
		 * Resolved against the issue folder here, so every later getUrl call reuses this one File.
		 */
		protected final File file;

		public Attachment(File issueDir, String fileName) {
			this.fileName = fileName;
			this.file = new File(issueDir, fileName);
		}

		public String getFileName() {
			return fileName;
		}

		public String getUrl() {
			return "file://" + file.getAbsolutePath();
		}
	}

	/** An article of the section: a local HTML file. */
	public static class Article {
		protected final Section section;
		protected final String id;
		protected final String title;
		protected final String fileName;

		public Article(Section section, String id, String title, String fileName) {
			this.section = section;
			this.id = id;
			this.title = title;
			this.fileName = fileName;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getFileName() {
			return fileName;
		}

		public Section getSection() {
			return section;
		}

		public File getFile() {
			// Resolved at each call from the owning section's folder, so an article holds no path
			// of its own.
			return new File(section.issueDir, fileName);
		}

		public String getUrl() {
			return "file://" + getFile().getAbsolutePath();
		}
	}

	protected final Issue issue;
	protected final File issueDir;
	protected final int index;
	protected final String id;
	protected final String title;
	protected final String fileName;
	protected final String sharePath;
	/**
	 * Mutable and handed out as is by getArticles; nothing in this class adds to it.
	 */
	protected List<Article> articles = new ArrayList<Article>();
	protected List<Attachment> attachments = new ArrayList<Attachment>();

	public Section(Issue issue, File issueDir, int index, String id, String title, String fileName, String sharePath) {
		this.issue = issue;
		this.issueDir = issueDir;
		this.index = index;
		this.id = id;
		this.title = title;
		this.fileName = fileName;
		this.sharePath = sharePath;
	}

	public Issue getIssue() {
		return issue;
	}

	public int getIndex() {
		return index;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return new File(issueDir, fileName).getAbsolutePath();
	}

	public File getDirectory() {
		// The parent of the page file, not the issue folder: with fileName "ressort/index.html"
		// this is issueDir/ressort.
		return new File(getFilePath()).getParentFile();
	}

	public String getUrl() {
		return "file://" + getFilePath();
	}

	/** The path the share link names, or the file name when content.xml gives none. */
	public String getSharePath() {
		return sharePath != null ? sharePath : fileName;
	}

	/** Whether the page's file is there; with page-part download it may still be coming. */
	public boolean isReady() {
		return new File(getFilePath()).exists();
	}

	public List<Article> getArticles() {
		return articles;
	}

	public List getAttachments() {
		return attachments;
	}
}
