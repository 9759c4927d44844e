/*
 * Loads the issue's section index into Section objects and serves them to the HTML reader. The
 * constructor works out the issue folder and the optional zip from the path. load must run before
 * the sections are used: it unpacks the zip when the index is missing, parses the index and
 * replaces sections in one step. getStartPageHost builds one HtmlPagerAdapter over the sections
 * and reuses it, and close destroys it.
 */
package com.obnomex.baseapp;

import com.obnomex.html.HtmlReader;
import com.obnomex.html.PageHost;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.FileUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The HTML edition of an issue: its folder holds the index (content.xml) naming the sections in
 * order, each with its page, its articles and its attachments, all local files:
 * <pre>
 * &lt;content&gt;
 *   &lt;section id="politik" title="Politik" file="politik/index.html" share="politik"&gt;
 *     &lt;article id="p1" title="..." file="politik/p1.html"/&gt;
 *     &lt;attachment file="politik/grafik.html"/&gt;
 *   &lt;/section&gt;
 * &lt;/content&gt;
 * </pre>
 */
public class ReaderApp extends HtmlReader {

	protected final Issue issue;
	protected final File issueDir;
	protected final File zipFile;
	protected final String indexName;
	public List<Section> sections = new ArrayList<Section>();
	protected HtmlPagerAdapter startHost;

	public ReaderApp(Issue issue, HtmlActivity activity, String path, String indexName) {
		super(activity);
		this.issue = issue;
		// The path names the issue folder, its index file, or the edition's zip, which is
		// unpacked into the folder "content" beside it.
		File f = new File(path);
		// For a zip such as dir/edition.zip the folder is dir/content; for an index file such as
		// dir/content.xml it is dir; a folder path is used as it is.
		this.zipFile = f.isFile() && f.getName().endsWith(".zip") ? f : null;
		this.issueDir = f.isDirectory() ? f : zipFile != null ? new File(f.getParentFile(), "content") : f.getParentFile();
		this.indexName = indexName;
	}

	@Override
	public boolean load() throws Exception {
		// Unpacking happens only while the index is missing from the folder, so the zip is
		// unpacked once and later loads reuse the files.
		if (zipFile != null && !new File(issueDir, indexName).exists()) {
			FileUtil.unpack(zipFile, issueDir);
		}
		org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(issueDir, indexName));
		// Sections are collected in a new list and assigned at the end, so a parse error part way
		// through leaves the previous sections in place.
		List<Section> loaded = new ArrayList<Section>();
		NodeList sectionNodes = xml.getDocumentElement().getElementsByTagName("section");
		for (int s = 0; s < sectionNodes.getLength(); s++) {
			Element e = (Element) sectionNodes.item(s);
			// The position passed is the section's index in the list. A missing share attribute
			// gives null rather than the empty string that getAttribute would return.
			Section section = new Section(issue, issueDir, loaded.size(), e.getAttribute("id"), e.getAttribute("title"),
					e.getAttribute("file"), e.hasAttribute("share") ? e.getAttribute("share") : null);
			NodeList children = e.getChildNodes();
			for (int c = 0; c < children.getLength(); c++) {
				Node node = children.item(c);
				// Only direct child elements count; text and comment nodes between them are
				// skipped.
				if (!(node instanceof Element)) continue;
				Element child = (Element) node;
				if (child.getTagName().equals("article")) {
					section.articles.add(new Section.Article(section, child.getAttribute("id"), child.getAttribute("title"), child.getAttribute("file")));
				} else if (child.getTagName().equals("attachment")) {
					section.attachments.add(new Section.Attachment(issueDir, child.getAttribute("file")));
				}
			}
			loaded.add(section);
		}
		sections = loaded;
		// An index without section elements counts as a failed load.
		return !sections.isEmpty();
	}

	public List<Section> getSections() {
		return sections;
	}

	@Override
	public PageHost getStartPageHost() {
		// Built lazily from the sections present at the first call; sections loaded afterwards do
		// not reach an adapter that already exists.
		if (startHost == null) {
			startHost = new HtmlPagerAdapter(this, sections);
		}
		return startHost;
	}

	/**
	 * Opens the first article whose title contains the filter, ignoring case. Returns whether one
	 * was found.
	 */
	public boolean runSearch(String filter) {
		// Both sides are lowercased with the German locale so case is ignored; an empty filter
		// matches the first article, if there is one.
		String f = filter.toLowerCase(Locale.GERMAN);
		for (Section section : sections) {
			for (Section.Article article : section.getArticles()) {
				if (article.getTitle().toLowerCase(Locale.GERMAN).contains(f)) {
					activity.openArticle(article);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void close() {
		if (startHost != null) {
			startHost.destroy();
		}
	}
}
