/*
 * Runs an issue reader that shows sections and their articles as HTML pages in a ViewPager, with a
 * scrollable bar of section tabs, a top bar, and buttons for sharing, bookmarks, speech and font
 * size. Navigation goes through pushPage, replacePage and popPage, which end in refreshNavigation
 * and so in applyPageState. applyPageState records the current host and page, switches the bars
 * and buttons, and keeps the stack of shown articles that the back button walks. Links from pages
 * go through handleUrl to external apps, to local sections or articles, or into the displayed
 * WebView. The views used by the other methods are bound in createPager, so they stay null until
 * it has run, and onPreviewReady then builds the tabs and opens any pending or requested article.
 */
package com.obnomex.baseapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.baseapp.Section.Article;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.html.HtmlReader;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.PageHost;
import com.obnomex.html.BaseHtmlPagerAdapter;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.WebReader;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueSet;
import com.obnomex.uilib.RateAppHelper;
import com.obnomex.util.speech.TtsController;

import de.sz.obnomex.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Speech, bookmark and font-size changes reach this activity as named events through uiEvent,
 * while page and WebView changes arrive through the overridden reader callbacks.
 */
public class HtmlActivity extends HtmlReaderActivity implements View.OnClickListener, UiEventListener, WebReader.ReaderCallbacks {

    //UI
    protected ViewGroup ressortsContainer;
    protected View ressortBarView;
    protected View topBarView;
    protected HorizontalScrollView ressortScrollView;
    protected LinearLayoutManager ressortLayoutManager;

    protected View logoView;
    /**
     * The Lc variants are bound only on phones, and updateTopBarLayout shows them instead of the
     * plain views whenever the orientation is not portrait.
     */
    protected View topBarLogo, topBarLogoLc;
    protected TextView regionNameTextView, regionNameLcTextView;
    protected TextView issueDateTextView, issueDateLcTextView;
    protected View backButton;
    protected View shareButton;
    protected View bookmarkButton;
    protected View speechButton;
    protected View fontSizeButton;
    /**
     * Created in createPager around the fontSizeSettings panel.
     */
    protected FontSizeSelector fontSizeController;
    protected View fontSizeSettings;
    protected View closeFontOverlayButton;

    /**
     * Set from an intent extra in openArticleFromIntent and matched by suffix against article file
     * names.
     */
    protected String pathToOpen = null;

    /**
     * WebView currently in front; handleUrl loads resolved links into it and onPageStatesChanged
     * reads its tags. It is swapped through setDisplayedWebView, which pauses the previous view.
     */
    protected WebView displayedWebView = null;
    /**
     * Built lazily by formatIssueDate and then reused.
     */
    protected SimpleDateFormat issueDateFormat = null;

    /**
     * Returns the fragment in the fullScreenLayer container, or null; onBackPressed removes it
     * when article history cannot step back.
     */
    public Fragment getFullScreenFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fullScreenLayer);
    }


    /**
     * Returns true for every view and URL.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }

    /**
     * Starts a search only from the third character on: "ab" does nothing, while "abc" calls
     * runSearch("abc"), and every later edit searches again with the whole text.
     */
    protected TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String filter = s.toString();
            if(filter.length() > 2){

                //Check if there is a search
                getReaderApp().runSearch(filter);
            }
        }
    };

    /**
     * createReader here returns a ReaderApp, and this cast relies on that.
     */
    public ReaderApp getReaderApp() {
        return (ReaderApp) reader;
    }

    public class OverlayState {

    }

    /**
     * One tab in the section bar: it is inflated into the given parent and added there on
     * construction, labelled with the section title upper-cased in the German locale, and a click
     * on it opens its section.
     */
    class RessortItem implements View.OnClickListener {
        Section section;
        View itemView;
        TextView textView;

        public RessortItem(ViewGroup parent, Section section) {
            this.section = section;
            itemView = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.reader_ressort_item, parent, false);
            itemView.setOnClickListener(this);
            textView = (TextView) itemView.findViewById(R.id.readerRessortItemText);
            textView.setText(section.getTitle().toUpperCase(Locale.GERMAN));
            parent.addView(itemView);
        }

        /**
         * Only the activated state is switched here; an active tab is also scrolled so that it
         * sits in the middle of the bar.
         */
        public void setActive(boolean active) {
            textView.setActivated(active);
            if (active) {
                // Posted so that it runs after work already queued on the UI thread, when the
                // item's left and right bounds have been set.
                ressortScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        final int left = itemView.getLeft();
                        final int right = itemView.getRight();
                        final int width = ressortScrollView.getWidth();
                        // Centres the item: left 300, right 500 and a scroll view 400 wide give a
                        // centre of 400 and a scroll x of 200, which puts the item's middle at the
                        // view's middle.
                        int x = (left + right) / 2;
                        x = x - width / 2;

                        ressortScrollView.smoothScrollTo(x, 0);
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            openSection(section);
        }
    }

    /**
     * Article shown at the last applyPageState call, or null while a section page is shown; it
     * decides whether the history gets a new entry.
     */
    protected Article currentArticle = null;
    /**
     * Set for section pages and cleared while an article page is shown.
     */
    protected Section currentSection = null;

    /**
     * onPageStatesChanged refreshes navigation only while this is non-null.
     */
    protected OverlayState overlayState;


    /**
     * One entry per section, in section order, rebuilt together with the container's views.
     */
    protected List<RessortItem> ressortItems = new ArrayList<>();


    /**
     * currentPage and currentReaderContent hold the pair last passed to applyPageState; a call
     * with a different host or page counts as a change.
     */
    protected int currentPage = 0;
    protected PageHost currentReaderContent = null;


    /**
     * The full-screen view and its callback come from onShowCustomView and are cleared by
     * hideCustomView.
     */
    protected View customView;
    protected WebChromeClient.CustomViewCallback customViewCallback;
    protected ViewGroup fullScreenLayer;


    /**
     * Posts to the UI thread a new ArticlePage over all sections, opened at the idx-th article of
     * the section. pushPage adds the page offset and refreshes navigation, so callers may be on
     * any thread.
     */
    public void showArticleInSection(final Section section, final int idx) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArticlePage page = new ArticlePage(getReaderApp(), section, getReaderApp().getSections());
                pushPage(page, idx);
            }
        });
    }


    @Override
    protected HtmlReader createReader(IssueSet group, Issue source, String indexFile) {
        return new ReaderApp(source, this, indexFile, "content.xml");
    }


    /**
     * URLs starting with any of these are passed to an external viewer by handleUrl; the set is
     * filled in onPreviewReady.
     */
    protected Set<String> externalUrlPrefixes;


    /**
     * Opens the first article, scanning sections and then their articles in order, whose file name
     * ends the path from the intent. Returns false when the extra is absent or nothing matches; if
     * the file name fits articles in sections 1 and 3, the one in section 1 opens.
     */
    public boolean openArticleFromIntent() {
        pathToOpen = getIntent().getStringExtra("extraArticlePathToOpen");
        if (pathToOpen == null) {
            return false;
        }

        getPageAdapter();

        for (int s = 0; s < getReaderApp().sections.size(); s++) {
            Section section = getReaderApp().sections.get(s);
            for (int a = 0; a < section.getArticles().size(); a++) {
                Article article = section.getArticles().get(a);
                if (pathToOpen.endsWith(article.getFileName())) {
                    // The opening itself is posted, so true means a match was found, not that the
                    // page is already on screen.
                    showArticleInSection(section, a);
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Opens the article whose id is stored in cloudBookmarks, looking first in the stored section
     * and then in every section in order. Returns false when no id is stored or no article carries
     * it.
     */
    public boolean openPendingArticle() {

        String articleToOpen = null;
        int section = 0;

        if (cloudBookmarks != null && cloudBookmarks.getArticleId() != null) {
            section = cloudBookmarks.getSectionIndex();
            articleToOpen = cloudBookmarks.getArticleId();
        }

        if (articleToOpen == null) {
            return false;
        }

        // On the section pager, the pager moves to the stored section index before the search,
        // whether or not the article is then found.
        if (getPageAdapter() instanceof HtmlPagerAdapter) {
            pager.setCurrentItem(section, false);
        }

        // An index of 0, or one outside the list, skips the targeted search: a stored index of 0
        // with the article in section 2 is still found by the full scan below.
        if (section <= 0 || section >= getReaderApp().sections.size()) {
            //do nothing
        } else {
            Section sectionObj = getReaderApp().sections.get(section);
            for (int i = 0; i < sectionObj.getArticles().size(); i++) {
                if (!sectionObj.getArticles().get(i).getId().equals(articleToOpen)) {
                    continue;
                }

                showArticleInSection(sectionObj, i);
                return true;
            }
        }

        // The full scan also covers a stored index that points to a section without the article.
        for (int s = 0; s < getReaderApp().sections.size(); s++) {
            Section sectionObj = getReaderApp().sections.get(s);
            for (int i = 0; i < sectionObj.getArticles().size(); i++) {
                if (!sectionObj.getArticles().get(i).getId().equals(articleToOpen)) {
                    continue;
                }

                showArticleInSection(sectionObj, i);
                return true;
            }

        }

        return false;
    }

    /**
     * Stack of shown articles with the newest at the head: applyPageState pushes,
     * goBackInArticleHistory pops and reopens the new head, and setCurrentIssue clears it whenever
     * a section page is shown.
     */
    protected Deque<Article> articleHistory = new ArrayDeque<>();

    /**
     * Chooses how to show the article from what is on screen. Inside an ArticlePage that covers
     * the article's section, the pager just moves to the article's index in that page's list. An
     * ArticlePage for other sections is replaced, so back does not return to it, and from the
     * section pager a new ArticlePage is pushed on top.
     */
    public void openArticle(Article article) {

        PageHost pagerContent = getPageAdapter();
        Section section = article.getSection();
        if (pagerContent instanceof ArticlePage) {
            ArticlePage articlePage = (ArticlePage) pagerContent;
            if (articlePage.containsSection(section)) {
                int pos = articlePage.articles.indexOf(article);
                pager.setCurrentItem(pos, false);
                pager.postInvalidate();
            } else {
                replacePage(new ArticlePage(getReaderApp(), section, getReaderApp().getSections()),
                        section.articles.indexOf(article));
            }
        } else {
            pushPage(new ArticlePage(getReaderApp(), section, getReaderApp().getSections()),
                    section.articles.indexOf(article));
        }
    }

    /**
     * Shows another host in place of the current one, which is released; the history stays.
     */
    public void replacePage(PageHost host, int position) {
        // As in pushPage, the article index is shifted by the page's offset: index 2 with offset 1
        // becomes pager position 3.
        if (host instanceof ArticlePage) {
            position += ((ArticlePage) host).getPageOffset();
        }
        // Taken before showPage so that the host being left is the one released, and only after
        // the new host is shown.
        PageHost previous = getPageAdapter();
        showPage(host, position);
        previous.release();
        // Navigation is refreshed with the shifted position, the one the pager actually shows.
        refreshNavigation(host, position);
    }

    /**
     * Shows a page's attachments over the current pages; back returns to them.
     */
    public void showAttachments(AttachmentPagerAdapter attachments, int index) {
        pushPage(attachments, index);
    }

    /**
     * From an article page it pops back, using the section's index as the page; on the section
     * pager it moves only when that section is not already current.
     */
    public void openSection(Section section) {
        PageHost pagerContent = getPageAdapter();
        if (pagerContent instanceof ArticlePage) {
            // popPage refreshes navigation itself when the page it returns to is the pager's
            // current item.
            popPage(section.getIndex());
        } else {
            HtmlPagerAdapter pagerAdapter = (HtmlPagerAdapter) pagerContent;
            // scroll smoothly only to a neighbouring section
            boolean smoothScroll = Math.abs(pagerAdapter.getCurrentPage() - section.getIndex()) == 1;
            if (pagerAdapter.getCurrentPage() != section.getIndex()) {
                pager.setCurrentItem(section.getIndex(), smoothScroll);
                pager.postInvalidate();
            }
        }
    }

    public boolean handleUrl(String url, Section section, Article article, boolean openInApp) {
        // The first matching prefix wins; a failure to start the viewer is caught and the link
        // still counts as handled.
        for (String prefix : externalUrlPrefixes) {
            if (url.startsWith(prefix)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getReaderApp().getActivity().startActivity(intent);
                } catch (Throwable ignored) {
                }
                return true;
            }
        }

        // links to other local sections or articles
        if (url.startsWith("file://")) {
            // Matching is by suffix, and each section is checked before its articles, so a URL
            // ending in a section's file name opens that section.
            List<Section> sections = getReaderApp().sections;
            if (sections != null && !sections.isEmpty()) {
                for (int s = 0; s < sections.size(); s++) {
                    Section sectionObj = sections.get(s);
                    if (url.endsWith(sectionObj.getFileName())) {
                        openSection(sectionObj);
                        return true;
                    }
                    List<Article> articles = sectionObj.getArticles();
                    if (articles != null && !articles.isEmpty()) {
                        for (int a = 0; a < articles.size(); a++) {
                            Article articleObj = articles.get(a);
                            if (url.endsWith(articleObj.getFileName())) {
                                openArticle(articleObj);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Without a mail app an alert is shown and control falls through to the next check, which
        // returns false for a mailto link.
        if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");
            intent.setData(Uri.parse(url));
            try {
                getReaderApp().getActivity().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                getReaderApp().getActivity().showAlert(0, R.string.noEmailAppFound, R.string.OK, null);
            }
        }

        if (!url.startsWith("obnomex://modal-browser")
                && (!url.startsWith("http://") && !url.startsWith("https://") || !openInApp)) {
            if (url.startsWith("market://")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // With this flag the store activity starts in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Throwable ignored) {
                }
                return true;
            }
            return false;
        }

        try {
            // An obnomex link carries its target in the "url" and "mobileUrl" query parameters.
            if (url.startsWith("obnomex")) {
                Uri uri = Uri.parse(url);
                String defaultUrl = uri.getQueryParameter("url");
                url = uri.getQueryParameter("mobileUrl");
                // Picks the target: on a phone the url parameter wins whenever it is present, and
                // elsewhere mobileUrl is kept unless it is absent. With url=A and mobileUrl=B a
                // phone loads A and other devices load B; with only url=A every device loads A.
                if (BaseApp.getInstance().isPhone() ? defaultUrl != null : url == null) {
                    url = defaultUrl;
                }
                if (url != null) {
                    // the target is passed encoded
                    String decodedUrl = new String(android.util.Base64.decode(url, android.util.Base64.DEFAULT));
                    if (decodedUrl.startsWith(".")) {
                        // relative to the folder of the current article or section
                        File baseDir = article == null ? section.getDirectory() : article.getFile().getParentFile();
                        // substring(1) drops only the leading dot, so ./pics/a.html is resolved as
                        // /pics/a.html under baseDir.
                        url = "file://" + new File(baseDir, decodedUrl.substring(1)).getAbsolutePath();
                    } else {
                        url = decodedUrl;
                    }
                }
            }
            // A resolved target is loaded in the displayed page. A missing target, or any
            // exception above, returns true.
            if (url != null) {
                // A null displayedWebView throws here and ends in the catch, which also returns
                // true.
                displayedWebView.loadUrl(url);
                return true;
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Steps back one article: speech stops, the head (the article on screen) is popped, and the
     * new head is reopened. It returns false, after resetting an ArticlePage, when the stack is
     * empty or held only the current article, which leaves onBackPressed to go on. Reopening does
     * not grow the stack, because applyPageState pushes only an article that differs from the
     * head.
     */
    public boolean goBackInArticleHistory() {
        if (ttsController != null) {
            if (ttsController.getPlayer() != null) {
                //do not read anymore
                ttsController.stop();
            }
        }
        if (articleHistory.isEmpty()) {
            if (getPageAdapter() instanceof ArticlePage) {
                ((ArticlePage) getPageAdapter()).reset();
            }
            return false;
        }
        articleHistory.pop();
        if (articleHistory.isEmpty()) {
            if (getPageAdapter() instanceof ArticlePage) {
                ((ArticlePage) getPageAdapter()).reset();
            }
            return false;
        } else {
            openArticle(articleHistory.peek());
            return true;
        }
    }

    /**
     * Acts only on a change: the old view is paused, listeners get eventDisplayedWebViewChanged
     * with the new view (which may be null), and then the new view is resumed, so the previous
     * WebView does not keep running beside it.
     */
    public void setDisplayedWebView(WebView webView) {
        if (webView != displayedWebView) {
            if (displayedWebView != null) {
                displayedWebView.onPause();
            }

            EventTracker.postEvent("eventDisplayedWebViewChanged", webView);
            displayedWebView = webView;
            if (displayedWebView != null) {
                webView.onResume();
            }
        }
    }

    protected TtsController ttsController;

    /**
     * Hook called by applyPageState on every article-page refresh, even when the article has not
     * changed; it does nothing here.
     */
    public void onArticleShown(Article article) {

    }

    boolean autoLoad = true;


    /**
     * Activates only the tab whose section is this same object (an identity comparison) and
     * deactivates all the others.
     */
    public void updateRessortSelection(Section section) {
        for (int i = 0; i < ressortItems.size(); i++) {
            RessortItem item = ressortItems.get(i);
            item.setActive(item.section == section);
        }
    }

    protected Section currentIssue;

    /**
     * Clears the article history, so showing a section page forgets every article opened before.
     */
    protected void setCurrentIssue(Section section) {
        articleHistory.clear();
        this.currentIssue = section;
    }


    private boolean resumed = false;
    /**
     * Last known Configuration orientation; onConfigurationChanged refreshes only when the new
     * value differs.
     */
    private int orientation = 0;
    /**
     * Display width in pixels, read on create and on every configuration change; the page
     * transformer uses it as the page width.
     */
    private int screenWidth;


    /**
     * Portrait shows the plain logo, region and date, and any other orientation shows the Lc
     * variants. It touches the Lc views, which createPager binds only on phones, and it is called
     * only on phones.
     */
    private void updateTopBarLayout() {

        if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            topBarLogo.setVisibility(View.VISIBLE);
            regionNameTextView.setVisibility(View.VISIBLE);
            issueDateTextView.setVisibility(View.VISIBLE);
            topBarLogoLc.setVisibility(View.GONE);
            regionNameLcTextView.setVisibility(View.GONE);
            issueDateLcTextView.setVisibility(View.GONE);

        } else {
            topBarLogo.setVisibility(View.GONE);
            regionNameTextView.setVisibility(View.GONE);
            issueDateTextView.setVisibility(View.GONE);
            topBarLogoLc.setVisibility(View.VISIBLE);
            regionNameLcTextView.setVisibility(View.VISIBLE);
            issueDateLcTextView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Every navigation change ends here with the host and the page that is now shown.
     */
    public void refreshNavigation(PageHost host, int position) {
        applyPageState(host, position);
    }

    public void applyPageState(PageHost host, int page) {

        // A change means a new host or a new page since the last call; repeating the same pair
        // only updates visibility.
        boolean pageOrHostChanged = (this.currentReaderContent != host || page != currentPage);
        if (pageOrHostChanged) {
            this.currentReaderContent = host;
            this.currentPage = page;
        }

        if (host instanceof ArticlePage) {
            topBarView.setVisibility(View.GONE);
            ressortBarView.setVisibility(View.GONE);
            fontSizeButton.setVisibility(View.VISIBLE);
            // The bookmark button appears only when bookmark settings exist for bookSource.
            bookmarkButton.setVisibility(BaseApp.getInstance().getBookmarkSettings(bookSource) != null ? View.VISIBLE : View.GONE);
            // Speech needs both a preview for this page and a TTS controller delivered through
            // uiEvent.
            speechButton.setVisibility(host.hasPreview(page) && ttsController != null ? View.VISIBLE : View.GONE);
            currentSection = null;
            ArticlePage articlePage = (ArticlePage) host;
            Section section = articlePage.getCurrentArticle().getSection();
            updateRessortSelection(section);
            // Staying on the same article, for example after a reload, is not treated as a change,
            // so the history gets no duplicate.
            if (pageOrHostChanged && articlePage.getCurrentArticle() == currentArticle) {
                pageOrHostChanged = false;
            }
            topBarView.setTranslationX(0);
            if (ressortBarView != null) {
                ressortBarView.setTranslationX(0);
            }

            if (pageOrHostChanged) {
                currentArticle = articlePage.getCurrentArticle();
                // Pushing only when the head differs means that reopening the head from
                // goBackInArticleHistory leaves the stack as it is.
                if (articleHistory.peek() != currentArticle) articleHistory.push(currentArticle);
            }

            onArticleShown(articlePage.getCurrentArticle());
            // The activated state reflects whether the article is bookmarked, looked up by group
            // id, issue id and article id.
            bookmarkButton.setActivated(CloudBookmarks.getInstance().isBookmarked(
                    section.getIssue().getGroupId(),
                    section.getIssue().getId(),
                    articlePage.getCurrentArticle().getId()));
        } else if (host instanceof HtmlPagerAdapter) {


            topBarView.setVisibility(View.VISIBLE);
            ressortBarView.setVisibility(View.VISIBLE);
            bookmarkButton.setVisibility(View.GONE);
            speechButton.setVisibility(View.GONE);
            fontSizeButton.setVisibility(View.GONE);
            fontSizeSettings.setVisibility(View.GONE);

            currentArticle = null;
            // On the section pager the page number is the index into its list of section pages.
            Section section = ((HtmlPagerAdapter) host).pages.get(page);

            topBarView.setTranslationX(0);
            if (ressortBarView != null) {
                ressortBarView.setTranslationX(0);
            }

            updateRessortSelection(section);
            if (pageOrHostChanged && currentSection != section) {
                this.currentSection = section;
            }
            // Every section page clears the article history through setCurrentIssue.
            setCurrentIssue(section);


            if (BaseApp.getInstance().isPhone()) {
                updateTopBarLayout();
            }
        }

        // Share stays visible only while the host can go to this page; an exception from the host
        // leaves the button as it was.
        try {
            if (host.canGoTo(page)) {
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows a WebView's full-screen view: it fills fullScreenLayer, and the callback is kept so
     * that hideCustomView can tell the WebView when the view is gone.
     */
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fullScreenLayer.addView(view, layoutParameters);

        customView = view;
        customViewCallback = callback;

        fullScreenLayer.setVisibility(View.VISIBLE);
        fullScreenLayer.postInvalidate();

        customView.setVisibility(View.VISIBLE);
        // Besides the immediate redraw of the layer, the custom view redraws again 100 ms later.
        customView.postInvalidateDelayed(100);
    }

    @Override
    public void onPageStatesChanged(final int pageId, final int page, final boolean[] pageStates) {
        super.onPageStatesChanged(pageId, page, pageStates);

        // Moved to the UI thread because it touches the WebView and the pager.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Section sectionObj = (Section) displayedWebView.getTag(R.id.htmlWasNotReadyToLoadTagId);
                    if (sectionObj != null) {
                        if (page == sectionObj.getIndex()) {
                            if (getPageAdapter() instanceof ArticlePage) {
                                ((ArticlePage) getPageAdapter()).reload();
                            } else if (getPageAdapter() instanceof HtmlPagerAdapter) {
                                ((HtmlPagerAdapter.PageHolder) displayedWebView.getTag()).loadUrl(sectionObj.getUrl());
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }

                //1.. check all results
                for (int i = 0; i < pageStates.length; i++) {
                    boolean val = pageStates[i];

                }

                // Navigation is refreshed only while overlayState is set.
                if (overlayState != null) {
                    refreshNavigation(getPageAdapter(), pager.getCurrentItem());
                }
            }
        });
    }

    @Override
    protected void onPreviewReady(boolean available) {
        if (available) {
            List<Section> sections = getReaderApp().getSections();
            if (sections.isEmpty()) {
                finish();
                return;
            }

            // Clearing both keeps ressortItems in step with the container's views, one per section
            // in order.
            ressortsContainer.removeAllViews();
            ressortItems.clear();

            for (int i = 0; i < sections.size(); i++) {
                Section section = sections.get(i);
                RessortItem item = new RessortItem(ressortsContainer, section);
                ressortItems.add(item);
            }

            // The prefixes are set before any article opens, because handleUrl iterates over them.
            externalUrlPrefixes = BaseApp.getInstance().getEmptyTagSet();

            // A pending article found here is shown through pushPage, which refreshes on its own,
            // so the explicit refresh is needed only on the fallback path.
            if (!openPendingArticle()) {
                openArticleFromIntent();
                refreshNavigation(getPageAdapter(), pager.getCurrentItem());
            }

            pager.post(new Runnable() {
                @Override
                public void run() {
                    pager.setBackgroundColor(Color.BLACK);
                }
            });

            // The returned player is discarded; ttsController itself is assigned only in uiEvent
            // on evTtsInitDone.
            if (ttsController == null) {
                TtsController.getInstance(this, "DEU").getPlayer();
            }

        }
    }

    @Override
    public boolean goBackInHistory() {
        if (super.goBackInHistory()) {
            PageHost host = getPageAdapter();
            refreshNavigation(host, host.getCurrentPage());
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        if (goBackInArticleHistory()) {
            return;
        } else {
            Fragment fragment = getFullScreenFragment();
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        } else if (v == shareButton) {
            PageHost pageHost = getPageAdapter();
            if (pageHost == null) {
                return;
            }

            int currentPageInHost = pageHost.getCurrentPage();
            // Shares only when the host can go to its current page, the same rule that decides the
            // share button's visibility.
            if (pageHost.canGoTo(currentPageInHost)) {
                pageHost.sharePage(currentPageInHost);
            }
        } else if (v == bookmarkButton) {
            toggleBookmark();
        } else if (v == speechButton) {
            if (ttsController == null) {
                return;
            }
            ArticlePage articlePage;
            // An existing player means speech has already started, so the button toggles pause and
            // resume, and only a resume is tracked.
            if (ttsController.getPlayer() != null) {
                if (ttsController.getPlayer().isPlaying()) {
                    ttsController.getPlayer().pause();
                    return;
                } else {
                    ttsController.getPlayer().play();
                }
                articlePage = (ArticlePage) getPageAdapter();
            } else {
                // Without a player, speech starts only on an article page, with the text of its
                // current page keyed by the article id.
                if (getPageAdapter() instanceof ArticlePage) {
                    // Check if its an article and then get text

                    articlePage = (ArticlePage) getPageAdapter();
                    String text = articlePage.getSpeechText(articlePage.getCurrentPage());

                    // Initialize synthetizer
                    ttsController.setText(text, articlePage.getCurrentArticle().getId());
                    ttsController.getPlayer().play();
                } else {
                    return;
                }
            }

            AnalyticsTracker.trackEvent("app_event", "speech-out-article", articlePage.getCurrentArticle().getId());

        } else if ((v == fontSizeButton) || (v == closeFontOverlayButton)) {
            // Both buttons toggle the same settings panel.
            boolean isVisible = fontSizeSettings.getVisibility() == View.VISIBLE;
            fontSizeSettings.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Acts only on a cached page: it sets the page's selected flag to the inverse of its locked
     * flag, then posts a refresh so the bookmark button's activated state is read again.
     */
    private void toggleBookmark() {
        final PageHost pageHost = getPageAdapter();
        final int currentPageInHost = pageHost.getCurrentPage();
        if (pageHost.isPageCached(currentPageInHost)) {
            pageHost.setPageSelected(currentPageInHost, !pageHost.isPageLocked(currentPageInHost));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshNavigation(pageHost, currentPageInHost);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        this.screenWidth = getResources().getDisplayMetrics().widthPixels;

        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshNavigation(getPageAdapter(), pager.getCurrentItem());
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.screenWidth = getResources().getDisplayMetrics().widthPixels;

        try {
            getIntent().getStringExtra("extraMerkzettelItemJsonToOpen");
        } catch (Throwable ignored) {
        }

        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppConfig.debug) {
            CloudBookmarks.getInstance().release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;

        //pause tts
        if (ttsController != null) {
            ttsController.stop();
            ttsController.release();
        }

        if (getPageAdapter() instanceof ArticlePage) {
            ((ArticlePage) getPageAdapter()).reset();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        EventTracker.addListener("eventArticleActionBookmark", this);

        EventTracker.addListener("evTtsInitDone", this);
        EventTracker.addListener("evTtsSynthetizerPlaybackStarted", this);
        EventTracker.addListener("evTtsSynthetizerPlaybackStopped", this);
        EventTracker.addListener("evFontSizeChanged", this);

        TtsController.getInstance(this, "DEU").getPlayer();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each interaction is also reported to RateAppHelper.
        RateAppHelper.onUserInteraction(this);
    }

    @Override
    public boolean popPage(int page) {
        boolean result = super.popPage(page);
        if (result && page == pager.getCurrentItem()) {
            PageHost pageAdapter = getPageAdapter();
            refreshNavigation(pageAdapter, pageAdapter.getCurrentPage());
        }
        return result;
    }

    @Override
    public void pushPage(PageHost host, int position) {
        if (host instanceof ArticlePage) {
            position += ((ArticlePage) host).getPageOffset();
        }
        super.pushPage(host, position);
        refreshNavigation(host, position);
    }

    /**
     * Gives page swipes a fade and a half-speed slide, and snaps the top bar and section bar to
     * rest positions.
     */
    public class ReaderPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {

            int pageWidth = screenWidth;
            float distance = Math.min(1F, Math.abs(position));
            float alpha = 1F - distance;
            // A page leaving to the left fades and slides at half speed: at position -0.5 with
            // width 1000 it gets alpha 0.5 and translationX 250, so it lags behind the scroll.
            if (position < 0 && position >= -1F) {
                page.setAlpha(alpha);
                page.setTranslationX(pageWidth * -Math.min(1F, position) / 2F);
            } else if (position > 0 && position <= 1F) {
                page.setAlpha(1F);
                page.setTranslationX(0);
                page.postInvalidate();
            } else {
                page.setAlpha(1F);
                page.setTranslationX(0);
                page.postInvalidate();

                float x = topBarView.getTranslationX();
                if (Math.abs(x) < 10F) {
                    x = 0;
                } else if (x < -pageWidth + 10F) {
                    x = -pageWidth;
                } else if (x > pageWidth - 10F) {
                    x = pageWidth;
                }

                topBarView.setTranslationX(x);
                if (ressortBarView != null) {
                    ressortBarView.setTranslationX(x);
                }
            }

            // Exact resting positions are forced back to opaque and unshifted, which undoes the
            // fade branch at -1.
            if (position == -1F || position == 0 || position == 1) {
                page.setTranslationX(0);
                page.setAlpha(1F);
            }


        }
    }

    @Override
    public void hideCustomView() {

        // The view is removed and the layer hidden before the WebView is told it was hidden, and
        // both references are dropped afterwards.
        if (customView != null) {
            fullScreenLayer.removeView(customView);
        }
        fullScreenLayer.setVisibility(View.GONE);

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }

        customView = null;
        customViewCallback = null;
    }

    @Override
    protected ViewPager createPager() {

        if (App.getInstance().getState() == null) {
            return null;
        }

        setContentView(R.layout.html_reader_activity);

        setResult(Activity.RESULT_CANCELED);

        ViewPager pager = (ViewPager) findViewById(R.id.htmlViewPager);

        pager.setPageTransformer(false, new ReaderPageTransformer());

        fullScreenLayer = (ViewGroup) findViewById(R.id.fullScreenLayer);
        topBarView = findViewById(R.id.inclReaderTopBar);
        ressortBarView = findViewById(R.id.inclReaderRessortBar);

        topBarLogo = findViewById(R.id.readerTopBarLogo);
        topBarLogoLc = findViewById(R.id.readerTopBarLogoLC);

        logoView = findViewById(R.id.readerTopBarLogo);

        backButton = findViewById(R.id.navigationBarBackBtn);
        backButton.setOnClickListener(this);
        shareButton = findViewById(R.id.navigationBarShareBtn);
        shareButton.setOnClickListener(this);
        bookmarkButton = findViewById(R.id.navigationBarBookmarkBtn);
        bookmarkButton.setOnClickListener(this);
        speechButton = findViewById(R.id.navigationBarSpeechBtn);
        speechButton.setOnClickListener(this);
        fontSizeButton = findViewById(R.id.navigationBarFontSizeBtn);
        fontSizeButton.setOnClickListener(this);
        fontSizeSettings = findViewById(R.id.htmlArticleFontSizeSettings);
        closeFontOverlayButton = findViewById(R.id.closeFontOverlay);
        closeFontOverlayButton.setOnClickListener(this);

        regionNameTextView = (TextView) findViewById(R.id.readerRegionName);
        // The region line is "Ausgabe " followed by the group title of this issue's group.
        regionNameTextView.setText("Ausgabe " + BaseApp.getInstance().getGroupTitle(App.getInstance().getState().getCatalog().getGroup(getGroupId())));
        issueDateTextView = (TextView) findViewById(R.id.readerIssueDate);
        issueDateTextView.setText(formatIssueDate(getReleaseDate()));

        // The Lc views exist only on phones, which matches the phone-only calls of
        // updateTopBarLayout.
        if (BaseApp.getInstance().isPhone()) {

            regionNameLcTextView = (TextView) findViewById(R.id.readerRegionNameLC);
            regionNameLcTextView.setText("Ausgabe " + BaseApp.getInstance().getGroupTitle(App.getInstance().getState().getCatalog().getGroup(getGroupId())));
            issueDateLcTextView = (TextView) findViewById(R.id.readerIssueDateLC);
            issueDateLcTextView.setText(formatIssueDate(getReleaseDate()));


        }

        ressortsContainer = (ViewGroup) findViewById(R.id.readerTopBarRessortsContainer);
        ressortScrollView = (HorizontalScrollView) findViewById(R.id.readerTopBarNavScroll);


        ressortLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        ressortLayoutManager.setStackFromEnd(true);
        fontSizeController = new FontSizeSelector(fontSizeSettings);

        return pager;
    }

    /**
     * Formats with the pattern from readerIssueDateFormat in the German locale; the formatter is
     * created on the first call and reused.
     */
    private String formatIssueDate(Date date) {
        if (issueDateFormat == null) {
            issueDateFormat = new SimpleDateFormat(getString(R.string.readerIssueDateFormat), Locale.GERMAN);
        }

        return issueDateFormat.format(date);
    }

    @Override
    public void onPageSettled(int page) {

        if (ttsController != null) {
            if (ttsController.getPlayer() != null) {
                //do not read anymore
                ttsController.stop();
            }
        }

        pager.post(new Runnable() {
            @Override
            public void run() {
                PageHost pageHost = getPageAdapter();
                refreshNavigation(pageHost, pageHost.getCurrentPage());
            }
        });

        try {
            View view = pager.getChildAt(pager.getCurrentItem());
            view.setAlpha(1F);
        } catch (Throwable ignored) {

        }

        pager.postInvalidate();
    }

    @Override
    public boolean uiEvent(String type, Object data) {

        if (!isResumed()) {
            return false;
        }

        if (type.equals("eventArticleActionBookmark")) {
            toggleBookmark();
        } else if (type.equals("evTtsInitDone")) {
            // A null payload clears the controller, which hides the speech button below.
            if (data != null) {
                ttsController = (TtsController) data;
            } else {
                ttsController = null;
            }

            if (getPageAdapter() != null) {
                try {
                    // Any exception while checking the preview hides the button.
                    speechButton.setVisibility((getPageAdapter().hasPreview(getPageAdapter().getCurrentPage()) && ttsController != null) ? View.VISIBLE : View.GONE);
                } catch (Exception p) {
                    speechButton.setVisibility(View.GONE);
                }
            }
        } else if (type.equals("evTtsSynthetizerPlaybackStarted")) {
            speechButton.setActivated(true);

        } else if (type.equals("evTtsSynthetizerPlaybackStopped")) {
            speechButton.setActivated(false);

        } else if (type.equals("evFontSizeChanged")) {
            if (getPageAdapter() instanceof ArticlePage) {
                ArticlePage articlePage = (ArticlePage) getPageAdapter();
                // Walks pager children up to the article count; only children whose WebView
                // carries an Integer tag, used as the article index, get the new font size.
                for (int i = 0; i < articlePage.getArticleCount(); i++) {
                    View child = pager.getChildAt(i);
                    if (child == null) {
                        continue;
                    }

                    WebView webView = BaseHtmlPagerAdapter.findWebView(child);
                    if (webView == null) {
                        continue;
                    }

                    if (!(webView.getTag() instanceof Integer)) {
                        continue;
                    }

                    int articleIndex = (int) webView.getTag();

                    articlePage.applyFontSize(child, articleIndex);
                }
            }
        }

        return true;
    }
}
