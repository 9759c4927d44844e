/*
 * Renders a list of Section pages in a pager, one WebView per page view. A PageHolder is tagged on
 * both the page view and its WebView and carries the bound Section, the requested URL and the
 * loading indicator. createPageView builds a view that uses the shared PageWebViewClient, and
 * bindPageView assigns a Section and loads it. The client's callbacks then toggle the indicator,
 * clear history through the holder and push the online flag. The same client sends link taps to
 * the attachment viewer or to the activity and applies the selected font size by rewriting the app
 * stylesheet, while PageHolder.loadUrl applies it to file pages by injecting a style.
 */
package com.obnomex.baseapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.html.BaseHtmlPagerAdapter;
import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.WebViewController;
import com.obnomex.util.FileUtil;
import com.obnomex.util.NetworkMonitor;

import de.sz.obnomex.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shows each Section page in a WebView page view and pushes the online/offline state to loaded pages
 * whenever the network monitor reports a change.
 */
public class HtmlPagerAdapter extends BaseHtmlPagerAdapter implements UiEventListener {

    protected List<Section> pages;
    /**
     * One client instance is shared by every page WebView, so its lastUrl is shared across pages
     * too.
     */
    protected PageWebViewClient webViewClient;
    /**
     * Cached connection type, read when a page finishes loading and refreshed on every network
     * status event.
     */
    protected NetworkMonitor.ConnectionType networkStatus;
    /**
     * Index into AttachmentPagerAdapter.fontSizes, used for the size rule appended to the app
     * stylesheet.
     */
    protected int fontSizeIndex = 0;

    public HtmlPagerAdapter(HtmlReader reader, List<Section> pages) {
        super(reader, false);
        this.pages = pages;
        this.webViewClient = new PageWebViewClient();

        fontSizeIndex = BaseApp.getInstance().getSelectedFontLevel();
        // Clamps the stored level into the array range so the stylesheet lookup stays in bounds;
        // with a four-entry array a level of 6 becomes 3 and -1 becomes 0.
        if (fontSizeIndex < 0) fontSizeIndex = 0;
        if (fontSizeIndex >= AttachmentPagerAdapter.fontSizes.length) {
            fontSizeIndex = AttachmentPagerAdapter.fontSizes.length - 1;
        }

        // Subscribes uiEvent to status changes and takes the current state, so pages loaded before
        // the first event still get a correct flag.
        EventTracker.addListener("evNetworkMonitorStatusUpdate", this);
        networkStatus = NetworkMonitor.getInstance().getConnectionType();
    }

    private String getDefaultRessortUrl() {
        return getHtmlActivity().getString(R.string.defaultRessortUrlStringProd);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void setCurrentPage(ViewGroup collection, int i, Object o) {
        super.setCurrentPage(collection, i, o);

        // Hands the WebView of the newly current page view to the activity.
        WebView active = BaseHtmlPagerAdapter.findWebView(this.getCurrentView());
        getHtmlActivity().setDisplayedWebView(active);
    }

    class PageWebViewClient extends WebViewClient {
        protected String lastUrl = null;

        /**
         * Returns true when the URL is handled in the app. A URL that ends with an attachment's
         * file name opens an AttachmentPagerAdapter at that attachment's index. When the same URL
         * comes again right after, lastUrl skips this match and the request goes to the activity's
         * handleUrl instead.
         */
        public boolean shouldOpenUrl(WebView view, String url) {
            PageHolder pageHolder = (PageHolder) view.getTag();

            if( lastUrl == null || !url.equals(lastUrl) ) {
                for (int i = 0; i < pageHolder.page.getAttachments().size(); i++) {
                    Section.Attachment linkInfo = (Section.Attachment) pageHolder.page.getAttachments().get(i);
                    if (url.endsWith(linkInfo.getFileName())) {
                        AttachmentPagerAdapter attachments = new AttachmentPagerAdapter(HtmlPagerAdapter.this.getReader(), pageHolder.page, HtmlPagerAdapter.this.pages);
                        HtmlPagerAdapter.this.getReader().getActivity().showAttachments(attachments, i);
                        lastUrl = url;
                        return true;
                    }
                }
            }

            // The last argument is the inverse of the loading flag that onPageStarted and
            // onPageFinished keep on the WebView, so it is true only once the page has finished
            // loading.
            boolean result = getHtmlActivity().handleUrl(url, pageHolder.page, null, !((Boolean) view.getTag(R.id.htmlIsLoadingTagId)));
            if( result )
                return true;

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // WebResourceRequest.getUrl exists only from API 21, hence the version check; older
            // systems use the String overload below.
            if (Build.VERSION.SDK_INT >= 21 && shouldOpenUrl(view, request.getUrl().toString()))
                return true;
            return super.shouldOverrideUrlLoading( view, request );
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if( shouldOpenUrl(view, url) )
                return true;
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // The loading flag is cleared first, so links tapped from now on pass a not-loading
            // state to handleUrl.
            view.setTag(R.id.htmlIsLoadingTagId, false);
            final PageHolder pageHolder = (PageHolder)view.getTag();
            // The holder compares the finished URL with the one it requested and clears the
            // history after a fresh bind.
            pageHolder.onPageLoaded( view.getOriginalUrl(), url );

            // The indicator is changed in a posted Runnable; any failure, such as a page view
            // without a loading view, is ignored.
            view.post(new Runnable()
            {
                public void run()
                {
                    try {
                        pageHolder.loadingView.setVisibility(View.INVISIBLE);
                    }
                    catch (Throwable ignored) {
                    }
                }

            });
            EventTracker.postEvent("eventWebViewLoadingFinished", view);
            // Every finished load gets the cached flag, so a newly loaded page receives the
            // current state, not only pages that were present at the last status event.
            HtmlPagerAdapter.this.updateOnlineFlag(view, pageHolder.page);

            super.onPageFinished( view, url );
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The page is marked as loading before the indicator shows, so URL checks during the
            // load see it.
            view.setTag(R.id.htmlIsLoadingTagId, true);
            final PageHolder pageHolder = (PageHolder)view.getTag();
            view.post(new Runnable()
            {
                public void run()
                {
                    try {
                        pageHolder.loadingView.setVisibility(View.VISIBLE);
                    }
                    catch (Throwable ignored) {
                    }
                }
            });
            EventTracker.postEvent("eventWebViewLoadingStarted", view);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError( view, errorCode, description, failingUrl );

            // Tags the WebView with the Section whose load failed; bindPageView sets the same tag
            // for a page that is not ready.
            view.setTag(R.id.htmlWasNotReadyToLoadTagId, ((PageHolder)view.getTag()).page);
        }

        // The app stylesheet is served with an extra rule for the selected font size appended
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if( url != null ) {
                // Only a request whose last path segment is styles-app.min.css is served here.
                // File URLs are read from disk, and others are fetched through URL.openStream.
                Uri uri = Uri.parse(url);
                if( uri != null && uri.getLastPathSegment() != null ) {
                    if( uri.getLastPathSegment().equalsIgnoreCase("styles-app.min.css") ) {
                        InputStream inputStream = null;
                        if( uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("file")) {
                            try {
                                inputStream = new FileInputStream(uri.getPath());
                            } catch (Throwable e) {
                            }
                        }
                        else {
                            try {
                                inputStream = new URL(url).openStream();
                            } catch (Throwable e) {
                            }
                        }
                        if( inputStream != null ) {
                            // The rule comes after the whole original stylesheet, so with
                            // !important it overrides earlier font sizes. If
                            // fontSizes[fontSizeIndex] is 18, the appended text is .edition-view {
                            // font-size: 18px !important; }.
                            String fontSizeAdditions = String.format(".edition-view { font-size: %1$dpx !important; }\n", AttachmentPagerAdapter.fontSizes[fontSizeIndex]);
                            List<InputStream> streams = Arrays.asList(inputStream, new ByteArrayInputStream(fontSizeAdditions.getBytes()));
                            // SequenceInputStream reads the stylesheet to its end and then the
                            // rule, giving the WebView one concatenated response.
                            InputStream total = new SequenceInputStream(Collections.enumeration(streams));
                            return new WebResourceResponse("text/css", "utf-8", total);
                        }
                    }
                }
            }
            // If the file could not be opened or fetched, the request goes on unchanged.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            try {
                // Same stylesheet rewrite as the String overload, for API 21 and later; any
                // exception here falls back to the default handling.
                if( Build.VERSION.SDK_INT >= 21 ) {
                    if( request != null && request.getUrl() != null && request.getUrl().getLastPathSegment() != null ) {
                        if( request.getUrl().getLastPathSegment().equalsIgnoreCase("styles-app.min.css") ) {
                            InputStream inputStream = null;
                            if( request.getUrl().getScheme() != null && request.getUrl().getScheme().equalsIgnoreCase("file")) {
                                try {
                                    inputStream = new FileInputStream(request.getUrl().getPath());
                                } catch (Throwable e) {
                                }
                            }
                            else {
                                try {
                                    inputStream = new URL(request.getUrl().toString()).openStream();
                                } catch (Throwable e) {
                                }
                            }

                            if( inputStream != null ) {
                                String fontSizeAdditions = String.format(".edition-view { font-size: %1$dpx !important; }\n", AttachmentPagerAdapter.fontSizes[fontSizeIndex]);
                                List<InputStream> streams = Arrays.asList(inputStream, new ByteArrayInputStream(fontSizeAdditions.getBytes()));
                                InputStream total = new SequenceInputStream(Collections.enumeration(streams));
                                return new WebResourceResponse("text/css", "utf-8", total);
                            }
                        }
                    }
                }
            }
            catch(Throwable e){
            }
            return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    protected View createPageView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.html_reader_page, parent, false);
        PageHolder pageHolder = new PageHolder();
        pageHolder.webView = ((WebView)view.findViewById(R.id.htmlPageWebView));
        pageHolder.webView.setWebViewClient(webViewClient);
        pageHolder.webView.getSettings().setJavaScriptEnabled(true);
        pageHolder.webView.getSettings().setAllowFileAccess(true);
        pageHolder.loadingView = view.findViewById(R.id.htmlPageLoading);
        // The layout may lack the indicator; the posted Runnables that toggle it catch the failure
        // this leads to.
        if( pageHolder.loadingView != null ) pageHolder.loadingView.setVisibility(View.VISIBLE);

        // The holder is tagged on both views: the adapter receives the page view, while client
        // callbacks receive only the WebView.
        view.setTag(pageHolder);
        pageHolder.webView.setTag(pageHolder);

        new WebViewController(this.getHtmlActivity(), pageHolder.webView);
        return view;
    }

    /**
     * Per-view state. url is the last URL requested through loadUrl, page is the bound Section,
     * and reloadPending means the history must be cleared on the next finished load.
     */
    public class PageHolder {
        String url;
        Section page;
        boolean reloadPending = false;
        View loadingView;
        WebView webView;

        public void loadUrl( String url ) {
            this.url = url;
            String additionalHead = null;

            if (url.startsWith("file://")) {
                try {
                    String level;
                    // Maps the font level to a body font-size percentage: level 2 gives 100%,
                    // level 3 gives 230%, and any level outside 0 to 3 gives 85%. This reads the
                    // raw selected level, not the clamped fontSizeIndex.
                    switch (BaseApp.getInstance().getSelectedFontLevel()) {
                        case 0:
                            level = "70";
                            break;
                        case 1:
                            level = "85";
                            break;
                        case 2:
                            level = "100";
                            break;

                        case 3:
                            level = "230";
                            break;

                        default:
                            level = "85";
                            break;
                    }

                    // A file without </head> passes through replace unchanged. Any read failure
                    // sets additionalHead to null, which falls back to a plain loadUrl.
                    additionalHead = FileUtil.readText(new File(page.getFilePath())).replace("</head>", "<style>body {font-size:"+level+"%;}</style></head>");
                } catch (Exception ex) {
                    additionalHead = null;
                }
            }

            if( additionalHead != null ) {
                // Passing url as base URL lets relative links and resources in the page resolve as
                // they would with a direct load.
                webView.loadDataWithBaseURL(url, additionalHead, "text/html; charset=utf-8", "utf-8", null);
            }
            else
                webView.loadUrl(url);
        }

        public void onPageLoaded( String url, String loadedUrl ){
            // History is cleared once after prepareReload, or whenever the requested URL itself
            // finishes, so the WebView's history starts at the bound page.
            if( reloadPending || loadedUrl.equals(this.url) ) {
                reloadPending = false;
                webView.clearHistory();
            }
        }

        public void prepareReload(){
            reloadPending = true;
            // History is cleared here and again when the load finishes, since the new load adds
            // entries after this call.
            webView.clearHistory();
        }
    }

    @Override
    protected void bindPageView(View view, int index) {
        final Section page = this.pages.get(index);

        final PageHolder tag = (PageHolder)view.getTag();
        Runnable showLoading = new Runnable(){
            public void run()
            {
                try {
                    tag.loadingView.setVisibility(View.VISIBLE);
                } catch (Throwable ignored) {
                }

            }
        };
        tag.webView.post(showLoading);
        // The Section must be set before loadUrl, which reads its file path.
        tag.page = page;
        tag.webView.onResume();
        // Stops any load still running for the previously bound Section before the new one starts.
        tag.webView.stopLoading();

        tag.prepareReload();
        // A page that is not ready is not loaded; the WebView is only tagged with it.
        if (page.isReady()) {
            tag.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, null);
            tag.loadUrl(page.getUrl());
        } else {
            tag.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, page);
        }
    }

    @Override
    public boolean sharePage(int index)
    {
        try
        {
            Section page = this.pages.get(index);
            // The share URL format comes from the settings and falls back to the resource default
            // when missing or empty. It gets the issue id and the URL-encoded share path: with the
            // format %s/%s, id 42 and path a b, the result is 42/a+b.
            String urlFormat = App.getInstance().getState().getSettings().getParam("ressortShareUrl");
            if ((urlFormat == null) || (urlFormat.isEmpty())) {
                urlFormat = getDefaultRessortUrl();
            }
            shareText(String.format(urlFormat, getHtmlActivity().getIssueId(), URLEncoder.encode(page.getSharePath())));
            return true;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean openPageOptions(int index)
    {
        return false;
    }

    public boolean shareText(String url)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Html.fromHtml turns HTML entities and tags in the text into styled text before
            // sending.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(url));
            // A chooser titled from resources lets the user pick the sending app; any exception is
            // printed and yields false.
            getHtmlActivity().startActivity(Intent.createChooser(intent, getHtmlActivity().getString(R.string.share_mail_choose_app)));
            return true;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return false;
    }

    @Override
    public int getPageCount()
    {
        return this.pages.size();
    }

    @Override
    public int getPagePosition(Object view)
    {
        // Returns POSITION_NONE for objects that are not views, views without a PageHolder, and
        // pages no longer in the list.
        if (!(view instanceof View)) {
            return POSITION_NONE;
        }
        Object o = ((View)view).getTag();
        if ((o instanceof PageHolder))
        {
            PageHolder holder = (PageHolder)o;
            int idx = this.pages.indexOf(holder.page);
            if (idx < 0) {
                return POSITION_NONE;
            }
            return idx;
        }
        return POSITION_NONE;
    }

    @Override
    public void onPageUpdated(int id, int index, boolean[] flags)
    {
        // Only the visible page is rebound at once; other pages pick up the change the next time
        // they are bound.
        if (index == this.getCurrentIndex()) {
            bindPageView(this.getCurrentView(), this.getCurrentIndex());
        }
    }

    @Override
    public boolean uiEvent(String event, Object params) {
        // With no container yet, the event is reported as not handled.
        if( this.container == null )
            return false;

        if (event.equals("evNetworkMonitorStatusUpdate")) {
            this.networkStatus = NetworkMonitor.getInstance().getConnectionType();
            // Pushes the new flag into every page entry's WebView through a javascript: URL. A
            // failure on one entry is ignored, so the rest still get updated.
            for (BaseHtmlPagerAdapter.PageEntry entry : this.pageEntries) {
                try {
                    PageHolder holder = (HtmlPagerAdapter.PageHolder)entry.getView().getTag();
                    if (this.networkStatus == NetworkMonitor.ConnectionType.NONE) {
                        holder.webView.loadUrl("javascript:EditionApp.setOnlineFlag(false);\n");
                    } else {
                        holder.webView.loadUrl("javascript:EditionApp.setOnlineFlag(true);\n");
                    }
                } catch (Throwable d) {}
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the cached networkStatus, which reflects the last status event or the state taken in
     * the constructor.
     */
    private void updateOnlineFlag(WebView view, Section page)
    {
        String onlineFlagAdd = "";
        if (this.networkStatus == NetworkMonitor.ConnectionType.NONE) {
            onlineFlagAdd = "EditionApp.setOnlineFlag(false);\n";
        } else {
            onlineFlagAdd = "EditionApp.setOnlineFlag(true);\n";
        }
        view.loadUrl("javascript:" + onlineFlagAdd);
    }

    public HtmlActivity getHtmlActivity() {
        // Assumes the reader's activity is an HtmlActivity.
        return (HtmlActivity)getReader().getActivity();
    }

    @Override
    public void onPageSelected(int i) {
        super.onPageSelected(i);
        // Posts the selected Section's id, while analytics logs the pager index.
        EventTracker.postEvent("htmlReaderItemSelected", this.pages.get(i).getId());
        AnalyticsTracker.log("Page: "+i);
    }
}
