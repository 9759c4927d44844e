/*
 * Configures a WebView to show a document page and answers the page's JavaScript calls through
 * DocumentBridge, whose listener starts downloads, returns stored offline documents, opens
 * browsers, shares links and closes the activity. Callers chain the setters and then call load(),
 * which needs an activity, a WebView and a URL or HTML. Download results go back to the page as
 * JavaScript calls and, when a WISDocumentBrowserConf is set, to its callback runnables. Load
 * errors and the offline case replace the WebView with the layout's error view.
 */
package app.viewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.sz.obnomex.R;
import app.document.BrochureItem;
import app.document.DocumentHelper;
import app.document.ProductType;
import app.document.PublicationItem;

import de.weekli.weekliwebwidgets.download.DocumentDownloader;
import de.weekli.weekliwebwidgets.download.DownloadItem;
import de.weekli.weekliwebwidgets.download.WISDocumentBrowserConf;

import java.util.ArrayList;

import org.json.JSONObject;

public class DocumentBrowser {

    private FragmentActivity activity;

    private WebView webView;

    private String url;

    /**
     * When true and the device is offline, load() shows the offline message instead of loading;
     * false by default.
     */
    private boolean offlineFallback;

    private String html;

    /**
     * Optional; when set it supplies the offline text and the runnables run after a download
     * finishes, fails or errors.
     */
    private WISDocumentBrowserConf conf;

    public DocumentBrowser() {
        offlineFallback = false;
    }

    /**
     * Create a browser.
     *
     * @return DocumentBrowser
     */
    public static DocumentBrowser create() {
        return new DocumentBrowser();
    }

    /**
     * Takes a View so it can serve as the error view's click listener through a method reference.
     */
    private void closeActivity(View view) {
        activity.finish();
    }

    private void showOfflineMessage() {

        // Prefers the conf's text; without a conf it falls back to the app's offline_text string.
        String msg = this.conf != null ? this.conf.getOfflineText() : activity.getString(R.string.offline_text);

        showErrorView(msg);
    }

    /**
     * Shared by onFailed and onPause: drops the stored download for this id, tells the page the
     * download ended with an error, and runs the conf's failure runnable if one is set.
     */
    private void onDownloadError(ProductType productType, int documentId) {
        DocumentHelper.removeDownload(this.activity, productType, documentId);

        String msg;

        if (webView != null) {
            webView.loadUrl("javascript:WeekliWebInterface.documentDidFinishDownloadWithError(" + documentId + ",'" + activity.getResources().getText(R.string.error_unknown) + "')");
        }

        msg = (String) activity.getResources().getText(R.string.document_loading_failed);

        if (this.conf != null && this.conf.getOnDownloadFailed() != null) {
            this.conf.getOnDownloadFailed().run();
        }
    }

    /**
     * Always removes the download and notifies the page; only ERROR_HTTP and ERROR_STORAGE also
     * run the conf's onDownloadError runnable, so any other code leaves the conf untouched.
     */
    private void onDownloadErrorWithCode(ProductType productType, int documentId, int errorCode) {
        DocumentHelper.removeDownload(this.activity, productType, documentId);

        String msg;

        if (webView != null) {
            webView.loadUrl("javascript:WeekliWebInterface.documentDidFinishDownloadWithError(" + documentId + ",'" + activity.getResources().getText(R.string.error_unknown) + "')");
        }

        switch (errorCode) {
            case DocumentDownloader.ERROR_HTTP:
            case DocumentDownloader.ERROR_STORAGE:
                msg = (String) activity.getResources().getText(R.string.error_unknown);

                if (this.conf != null && this.conf.getOnDownloadError() != null) {
                    this.conf.getOnDownloadError().run();
                }

                break;
        }
    }

    private void showErrorView(String errorMessage) {
        // The WebView is hidden first, so if the layout has no errorView the screen ends up with
        // neither view visible.
        webView.setVisibility(View.GONE);

        LinearLayout errorView = activity.findViewById(R.id.errorView);

        if (errorView == null) {
            return;
        }

        errorView.setVisibility(View.VISIBLE);

        // Tapping the error view finishes the activity.
        errorView.setOnClickListener(this::closeActivity);

        TextView errorText = activity.findViewById(R.id.errorText);

        // A null message keeps whatever text the layout already holds; onReceivedError passes
        // null.
        if (errorMessage != null) {
            errorText.setText(errorMessage);
        }
    }

    /**
     * Set activity.
     *
     * @param activity FragmentActivity
     * @return Document Browser
     */
    public DocumentBrowser setActivity(FragmentActivity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Set offlineFallback
     *
     * @param offlineFallback boolean
     * @return Document Browser
     */
    public DocumentBrowser setOfflineFallback(boolean offlineFallback) {
        this.offlineFallback = offlineFallback;
        return this;
    }

    /**
     * Set conf.
     *
     * @param conf WISDocumentBrowserConf
     * @return Document Browser
     */
    public DocumentBrowser setConf(WISDocumentBrowserConf conf) {
        this.conf = conf;
        return this;
    }

    /**
     * Load document.
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void load() {
        // All three checks log and return before anything is attached to the WebView, so a failed
        // call leaves it unconfigured.
        if (activity == null) {
            Log.e("WISDocumentBrowser", "Activity is null");
            return;
        }

        if (webView == null) {
            Log.e("WISDocumentBrowser", "WebView is null");
            return;
        }

        if (url == null && html == null) {
            Log.e("WISDocumentBrowser", "URL or HTML is null");
            return;
        }

        DocumentBridge documentBridge = new DocumentBridge();

        documentBridge.setListener(new DocumentBridge.DocumentBridgeListener() {

            @Override
            public void onDownloadRequested(String url, int productType) {

                // The page passes the product type as an int; fromValue maps it to the enum used
                // for every DocumentHelper call below.
                ProductType pt = ProductType.fromValue(productType);

                Object item = DocumentHelper.findDocument(activity, pt, url);

                // Stays 0 when no stored document matches the URL or the type is neither brochure
                // nor publication, so such downloads share the path ending in /0.
                int id = 0;

                switch (pt) {
                    case WISProductTypeBrochure:
                        id = item != null ? ((BrochureItem) item).getId() : 0;
                        break;

                    case WISProductTypePublication:
                        id = item != null ? ((PublicationItem) item).getId() : 0;
                        break;
                }

                // Query

                ArrayList<DownloadItem> querySet = DocumentHelper.getDownloadItems(item, pt, activity);

                // Each document downloads into a file named by its id, e.g. directory /files/pub
                // and id 42 give /files/pub/42.
                String downloadsDir = DocumentHelper.getDownloadDirectory(activity, pt);

                // File

                String filePath = downloadsDir + "/" + id;

                // Downloader

                DocumentDownloader downloader = new DocumentDownloader(activity.getSupportFragmentManager(), activity);

                // Download directory

                downloader.setDownloadPath(filePath);

                // The downloader gets the same conf this browser holds.
                downloader.setConf(conf);

                // Final copy of id so the anonymous DownloadListener below can capture it and
                // report the same id on every outcome.
                final int documentId = id;

                // Listener

                downloader.setListener(new DocumentDownloader.DownloadListener() {

                    @Override
                    public void onFinished() {
                        if (webView != null) {
                            // Tells the page which document finished, by id, through its
                            // JavaScript object.
                            webView.loadUrl("javascript:WeekliWebInterface.documentDidFinishDownload(" + documentId + ")");
                        }

                        String msg = (String) activity.getResources().getText(R.string.document_loading_finished);

                        if (conf != null && conf.getOnDownloadFinished() != null) {
                            conf.getOnDownloadFinished().run();
                        }
                    }

                    @Override
                    public void onFailed() {
                        onDownloadError(pt, documentId);
                    }

                    @Override
                    public void onError(int errorCode) {
                        onDownloadErrorWithCode(pt, documentId, errorCode);
                    }

                    // A paused download is handled exactly like a failure: the stored download is
                    // removed and the page is told it failed.
                    @Override
                    public void onPause() {
                        onDownloadError(pt, documentId);
                    }
                });

                // Start download

                downloader.start(querySet);
            }

            @Override
            public void onOfflineDocumentRequested(int documentId, int productType) {
                if (webView != null) {
                    ProductType pt = ProductType.fromValue(productType);

                    JSONObject document = DocumentHelper.getOfflineDocument(activity, pt, documentId);

                    // Nothing is sent back to the page when no offline document is found.
                    if (document != null) {
                        // JavascriptInterface methods run off the UI thread, so the WebView call
                        // is posted to the thread that owns it.
                        webView.post(() -> {
                            // An empty JSON object is sent as the JavaScript literal null, e.g. {}
                            // for id 7 becomes setOfflineDocumentForIdentifier(null, 7).
                            String json = document.length() > 0 ? document.toString() : null;

                            webView.loadUrl("javascript:WeekliWebInterface.setOfflineDocumentForIdentifier(" + json + ", " + documentId + ")");
                        });
                    }
                }
            }

            @Override
            public void onExternalBrowserRequested(String url) {
                if (url == null) {
                    return;
                }

                DocumentHelper.openExternalBrowser(activity, url);
            }

            @Override
            public void onInternalBrowserRequested(String url) {
                if (url == null) {
                    return;
                }

                DocumentHelper.openInternalBrowser(activity, url);
            }

            @Override
            public void onShareRequested(String link, String product_name, String mail_subject) {
                if (activity != null) {
                    if (link != null) {
                        String message = "";

                        // Builds the share text: the mail subject wins when present, otherwise the
                        // product name, otherwise the bare link; e.g. subject S and link L give "S
                        // L" whatever the name is.
                        if (product_name != null && mail_subject == null) {
                            message = product_name + " " + link;
                        }

                        if (mail_subject != null && product_name == null) {
                            message = mail_subject + " " + link;
                        }

                        if (product_name != null && mail_subject != null) {
                            message = mail_subject + " " + link;
                        }

                        if (product_name == null && mail_subject == null) {
                            message = link;
                        }

                        // An empty message, which only arises from an empty link with no name or
                        // subject, cancels the share.
                        if (message.equals("")) {
                            return;
                        }

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        intent.setType("text/plain");

                        // The product name is used as the chooser's title.
                        activity.startActivity(Intent.createChooser(intent, product_name));
                    }
                }
            }

            @Override
            public void onCloseRequested() {
                activity.finish();
            }
        });

        // The page reaches the bridge under this name, the same object the download and offline
        // replies above call back into.
        webView.addJavascriptInterface(documentBridge, "WeekliWebInterface");
        /*

        Add WebViewClient

         */
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Any page load error swaps the WebView for the error view without a message.
                showErrorView(null);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("WISDocumentBrowser", consoleMessage.message());
                // Returning true marks the console message as handled after it is logged.
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();

        // Enable JS

        webSettings.setJavaScriptEnabled(true);

        // Enable auto windows

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // User agent string

        String userAgent = "Mozilla/5.0 (Linux; Android 4.1.2; C1905 Build/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";
        // A fixed mobile browser user agent, the same string ProductViewer sends.
        webSettings.setUserAgentString(userAgent);

        // DOM storage

        webSettings.setDomStorageEnabled(true);

        // Allow file access
        webSettings.setAllowFileAccess(true);

        // Offline
        if (!DocumentHelper.isOnline(webView.getContext()) && offlineFallback) {
            // Returns before loading so the WebView keeps no content; when offlineFallback is
            // false an offline device still tries to load.
            showOfflineMessage();
            return;
        }

        // Load URL or HTML
        if (this.url != null) {
            // A URL takes precedence; HTML is loaded only when no URL is set, with caching turned
            // off.
            webView.loadUrl(this.url);
        } else if (this.html != null) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadDataWithBaseURL("", this.html, "text/html", "UTF-8", "");
        }
    }

    /**
     * Set Url
     *
     * @param url String
     * @return Document Browser
     */
    public DocumentBrowser setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Set web view.
     *
     * @param webView WebView
     * @return Document Browser
     */
    public DocumentBrowser setWebView(WebView webView) {
        this.webView = webView;
        return this;
    }

    /**
     * Object exposed to page JavaScript; each annotated method forwards to the listener and does
     * nothing if none is set.
     */
    public static class DocumentBridge {

        public DocumentBridgeListener listener;

        public void setListener(DocumentBridgeListener listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public void offlineDocumentForIdentifier(int documentId, int productType) {
            if (this.listener != null) {
                listener.onOfflineDocumentRequested(documentId, productType);
            }
        }

        @JavascriptInterface
        public void downloadDocument(String url, int product_type) {
            if (this.listener != null) {
                listener.onDownloadRequested(url, product_type);
            }
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            if (this.listener != null) {
                listener.onInternalBrowserRequested(url);
            }
        }

        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            if (this.listener != null) {
                listener.onExternalBrowserRequested(url);
            }
        }

        @JavascriptInterface
        public void closeBrochureViewer() {
            if (this.listener != null) {
                listener.onCloseRequested();
            }
        }

        /**
         * The x and y coordinates are accepted but not passed on to the listener.
         */
        @JavascriptInterface
        public void shareLink(String link, String product_name, String mail_subject, float x, float y) {
            if (this.listener != null) {
                listener.onShareRequested(link, product_name, mail_subject);
            }
        }

        /**
         * Implemented inside load(); each method matches one bridge call from the page.
         */
        public interface DocumentBridgeListener {
            void onCloseRequested();

            void onOfflineDocumentRequested(int documentId, int productType);

            void onExternalBrowserRequested(String url);

            void onInternalBrowserRequested(String url);

            void onShareRequested(String link, String product_name, String mail_subject);

            void onDownloadRequested(String url, int productType);
        }
    }
}
