/*
 * Pages through the articles of every given section as one flat list. Each page is a WebView
 * tagged with its index in articles, and the shared WebViewClient, getPagePosition and the
 * bookmark methods use that index to find the article. A page shows only once its article file
 * exists. bindPageView then reads the file and injects the selected font size, and onPageUpdated
 * reloads the current page when its file arrives. Bookmarks live in CloudBookmarks under group,
 * issue and article id.
 */
package com.obnomex.baseapp;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.html.BaseHtmlPagerAdapter;
import com.obnomex.p4p.App;
import com.obnomex.p4p.WebViewController;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.util.FileUtil;

import de.sz.obnomex.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The articles of all sections in one pager, pushed over the section pager. Each page is a
 * WebView showing an article file at the selected font level; its tag is the article's index.
 */
public class ArticlePage extends BaseHtmlPagerAdapter {

	/** Body font size in percent for each font level. */
	protected static final int[] fontLevels = {70, 85, 100, 230};

	/**
	 * The section the pager was opened for; only getPageOffset uses it.
	 */
	protected final Section section;
	protected final List<Section> sections;
	/**
	 * Filled in section order, so with sections of 3 and 4 articles the second section's articles
	 * hold positions 3 to 6.
	 */
	public List<Section.Article> articles = new ArrayList<Section.Article>();
	protected final WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The tag set in bindPageView picks the article, so each link is handled with that
			// article's own section.
			Section.Article article = articles.get((Integer) view.getTag());
			return getHtmlActivity().handleUrl(url, article.getSection(), article, true);
		}
	};

	public ArticlePage(ReaderApp reader, Section section, List<Section> sections) {
		super(reader, false);
		this.section = section;
		this.sections = sections;
		for (Section s : sections) {
			articles.addAll(s.getArticles());
		}
	}

	protected HtmlActivity getHtmlActivity() {
		return getReader().getActivity();
	}

	public boolean containsSection(Section s) {
		return sections.contains(s);
	}

	/** The position of the first article of the section this page was opened for. */
	public int getPageOffset() {
		// An empty section gives 0, the first page; indexOf gives -1 if the section's first
		// article is not among the collected ones.
		return section.getArticles().isEmpty() ? 0 : articles.indexOf(section.getArticles().get(0));
	}

	public int getArticleCount() {
		return articles.size();
	}

	public Section.Article getCurrentArticle() {
		return articles.get(getCurrentPage());
	}

	/** The article's text without markup, for reading aloud. */
	public String getSpeechText(int position) {
		String html;
		try {
			// A file that cannot be read gives empty text.
			html = FileUtil.readText(articles.get(position).getFile());
		} catch (IOException e) {
			return "";
		}
		// Cuts everything up to and including the body tag's closing ">", so head content such as
		// title and styles is not spoken; without a body tag the whole text is used.
		int body = html.indexOf("<body");
		if (body >= 0) {
			html = html.substring(html.indexOf('>', body) + 1);
		}
		// fromHtml removes the remaining tags and decodes entities, and trim drops the surrounding
		// whitespace.
		return Html.fromHtml(html).toString().trim();
	}

	/** Loads the article again at the selected font level. */
	public void applyFontSize(View view, int index) {
		WebView webView = findWebView(view);
		Section.Article article = articles.get(index);
		// The selected level is clamped to 0–3, so level 7 uses 230% and level -1 uses 70%.
		int level = Math.max(0, Math.min(fontLevels.length - 1, BaseApp.getInstance().getSelectedFontLevel()));
		try {
			// The style goes before "</head>"; a file without that tag gets no style and shows at
			// its own size.
			String html = FileUtil.readText(article.getFile())
					.replace("</head>", "<style>body {font-size:" + fontLevels[level] + "%;}</style></head>");
			// The article's URL serves as the base, so relative links and images resolve as when
			// the file is loaded directly.
			webView.loadDataWithBaseURL(article.getUrl(), html, "text/html; charset=utf-8", "utf-8", null);
		} catch (IOException e) {
			// If the file can't be read, the URL is loaded directly, without the font size.
			webView.loadUrl(article.getUrl());
		}
	}

	/** Loads the current article again, once its file has arrived. */
	public void reload() {
		if (getCurrentView() != null) {
			// Rebinding applies the file and font size to the shown page again; without a current
			// page nothing happens.
			bindPageView(getCurrentView(), getCurrentIndex());
		}
	}

	/** Stops what the article pages are doing: loading and media. */
	public void reset() {
		// Only the pages already created in pageEntries are touched.
		for (PageEntry entry : pageEntries) {
			WebView webView = findWebView(entry.getView());
			webView.stopLoading();
			webView.onPause();
		}
	}

	@Override
	protected View createPageView(ViewGroup container) {
		View view = LayoutInflater.from(container.getContext()).inflate(R.layout.html_reader_page, container, false);
		WebView webView = (WebView) view.findViewById(R.id.htmlPageWebView);
		webView.setWebViewClient(webViewClient);
		// JavaScript and file access are enabled so the pages can run scripts and read local
		// files.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// The loading indicator is hidden at once: a page either has its file already or stays
		// blank until onPageUpdated reloads it.
		view.findViewById(R.id.htmlPageLoading).setVisibility(View.GONE);
		// The controller attaches itself to the WebView; no reference to it is kept here.
		new WebViewController(getHtmlActivity(), webView);
		return view;
	}

	@Override
	protected void bindPageView(View view, int index) {
		findWebView(view).setTag(Integer.valueOf(index));
		// Pages without a file only get their tag and load later through reload.
		if (isPageCached(index)) {
			applyFontSize(view, index);
		}
	}

	@Override
	public void setCurrentPage(ViewGroup collection, int i, Object o) {
		super.setCurrentPage(collection, i, o);
		// Tells the activity which WebView is shown, after the base class has moved the current
		// page.
		getHtmlActivity().setDisplayedWebView(findWebView(getCurrentView()));
	}

	@Override
	public int getPageCount() {
		return articles.size();
	}

	@Override
	public int getPagePosition(Object view) {
		if (!(view instanceof View) || !(findWebView((View) view).getTag() instanceof Integer)) {
			// -2 is PagerAdapter.POSITION_NONE, so the ViewPager drops a view that has no integer
			// tag.
			return -2;
		}
		return (Integer) findWebView((View) view).getTag();
	}

	/** Shares the article's link, as the section pager shares a section. */
	@Override
	public boolean sharePage(int index) {
		// The format takes the issue id and then the encoded file name; the app's string resource
		// is used when the setting is missing or empty.
		String urlFormat = App.getInstance().getState().getSettings().getParam("ressortShareUrl");
		if (urlFormat == null || urlFormat.isEmpty()) {
			urlFormat = getHtmlActivity().getString(R.string.defaultRessortUrlStringProd);
		}
		HtmlPagerAdapter sectionHost = (HtmlPagerAdapter) getReader().getStartPageHost();
		// Sharing goes through the section pager that hosts the start page. The one-argument
		// URLEncoder.encode turns a space into "+", so "a b.html" becomes "a+b.html".
		return sectionHost.shareText(String.format(urlFormat, getHtmlActivity().getIssueId(), URLEncoder.encode(articles.get(index).getFileName())));
	}

	@Override
	public boolean openPageOptions(int index) {
		return false;
	}

	@Override
	public void onPageUpdated(int id, int index, boolean[] flags) {
		// Updates to other pages are ignored; those pages bind their file when they are shown.
		if (index == getCurrentIndex()) {
			reload();
		}
	}

	@Override
	public boolean isPageCached(int position) {
		// A page counts as cached once its article file exists, and hasPreview follows the same
		// rule.
		return articles.get(position).getFile().exists();
	}

	@Override
	public boolean hasPreview(int position) {
		return isPageCached(position);
	}

	/** Whether the article is bookmarked. */
	@Override
	public boolean isPageLocked(int position) {
		Section.Article article = articles.get(position);
		// The pager's locked state stands for the bookmark, looked up by the same three ids that
		// setPageSelected writes.
		return CloudBookmarks.getInstance().isBookmarked(article.getSection().getIssue().getGroupId(),
				article.getSection().getIssue().getId(), article.getId());
	}

	/** Bookmarks the article, or removes its bookmark. */
	@Override
	public void setPageSelected(int position, boolean selected) {
		Section.Article article = articles.get(position);
		int groupId = article.getSection().getIssue().getGroupId();
		int issueId = article.getSection().getIssue().getId();
		// Selecting adds a bookmark and deselecting removes it.
		if (selected) {
			CloudBookmarks.getInstance().addBookmark(groupId, issueId, article.getId());
		} else {
			CloudBookmarks.getInstance().removeBookmark(groupId, issueId, article.getId());
		}
	}
}
