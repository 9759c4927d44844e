/*
 * Loads a brochure or publication page into a WebView and registers a JavaScript bridge matching
 * the product type, whose calls are forwarded to the caller's BrochureListener or
 * PublicationListener. Set the product type, WebView, URL and the listener for that type, then
 * call load(). load() checks these, wraps the listener in the right bridge, and configureWebView()
 * registers the bridge, sets the WebView up and loads the URL only while online.
 */
package app.viewer;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.document.DocumentHelper;
import app.document.ProductType;

public class ProductViewer {

    /**
     * Chooses which bridge, listener and log tag are used; load() refuses to run while it is null.
     */
    private ProductType productType;

    /**
     * Must be set before load(); configureWebView registers the bridge on it and loads the URL.
     */
    private WebView webView;

    /**
     * The product page address; load() refuses to run while it is null and only loads it when
     * online.
     */
    private String url;

    /**
     * Only the listener for the current product type is used; the other stays unread.
     */
    private ProductViewer.BrochureListener brochureListener;

    private ProductViewer.PublicationListener publicationListener;

    /**
     * Created by the attach methods during load(); each load builds a fresh bridge.
     */
    private ProductViewer.BrochureBridge brochureBridge;

    private ProductViewer.PublicationBridge publicationBridge;

    /**
     * Create a viewer.
     *
     * @return ProductViewer
     */
    public static ProductViewer create() {
        // Returns a new viewer with all fields null; every setter returns this so calls can be
        // chained.
        return new ProductViewer();
    }

    /**
     * Attach the brochure listener.
     */
    private void attachBrochureListener() {
        // Without a listener no bridge is built, so the field keeps any earlier bridge or stays
        // null.
        if (this.brochureListener == null) {
            Log.e("WISBrochureProduct", "Listener is null");
            return;
        }

        brochureBridge = new BrochureBridge();

        // The wrapper reads brochureListener at each call, so a listener set after load() receives
        // later page calls.
        brochureBridge.setListener(new BrochureBridge.BrochureBridgeListener() {

            @Override
            public void onExternalBrowserRequested(String url) {
                if (brochureListener != null) {
                    brochureListener.onExternalBrowserRequested(url);
                }
            }

            @Override
            public void onInternalBrowserRequested(String url) {
                if (brochureListener != null) {
                    brochureListener.onInternalBrowserRequested(url);
                }
            }

            @Override
            public void onCloseRequested() {
                if (brochureListener != null) {
                    brochureListener.onCloseRequested();
                }
            }

            // Document requests keep the page's int product type; converting it is left to the
            // listener.
            @Override
            public void onDocumentRequested(String url, int productType, int documentId) {
                if (brochureListener != null) {
                    brochureListener.onDocumentRequested(url, productType, documentId);
                }
            }
        });
    }

    /**
     * Attach the publication listener.
     */
    private void attachPublicationListener() {
        // Mirrors attachBrochureListener for publications, with the same early return when no
        // listener is set.
        if (this.publicationListener == null) {
            Log.e("WISPublicationProduct", "Listener is null");
            return;
        }

        publicationBridge = new PublicationBridge();

        publicationBridge.setListener(new PublicationBridge.PublicationBridgeListener() {

            @Override
            public void onExternalBrowserRequested(String url) {
                if (publicationListener != null) {
                    publicationListener.onExternalBrowserRequested(url);
                }
            }

            @Override
            public void onInternalBrowserRequested(String url) {
                if (publicationListener != null) {
                    publicationListener.onInternalBrowserRequested(url);
                }
            }

            @Override
            public void onDocumentRequested(String url, int productType, int documentId) {
                if (publicationListener != null) {
                    publicationListener.onDocumentRequested(url, productType, documentId);
                }
            }

            @Override
            public void onCloseRequested() {
                if (publicationListener != null) {
                    publicationListener.onCloseRequested();
                }
            }
        });
    }

    /**
     * Configure web view.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configureWebView() {
        // Both bridges are registered under the same JavaScript name, so the page calls the same
        // methods whichever product is shown.
        switch (productType) {
            case WISProductTypeBrochure:
                webView.addJavascriptInterface(brochureBridge, "WeekliWebInterface");
                break;

            case WISProductTypePublication:
                webView.addJavascriptInterface(publicationBridge, "WeekliWebInterface");
                break;
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.loadUrl("");
            }
        });

        WebSettings webSettings = webView.getSettings();

        // Enable JS
        webSettings.setJavaScriptEnabled(true);

        // Allow file access
        webSettings.setAllowFileAccess(true);

        // Enable auto windows
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // User agent string
        String userAgent = "Mozilla/5.0 (Linux; Android 4.1.2; C1905 Build/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";
        // The same fixed mobile user agent that DocumentBrowser sets.
        webSettings.setUserAgentString(userAgent);

        // DOM storage
        webSettings.setDomStorageEnabled(true);

        // When offline the URL is not loaded at all and no message is shown; the settings and
        // bridge stay in place.
        if (DocumentHelper.isOnline(webView.getContext())) {
            webView.loadUrl(this.url);
        }
    }

    /**
     * Set product.
     *
     * @param productType ProductType
     * @return Product Viewer
     */
    public ProductViewer setProductType(ProductType productType) {
        this.productType = productType;
        return this;
    }

    /**
     * Load product.
     */
    public void load() {
        // Product type
        if (productType == null) {
            Log.e("WISWebView", "Product type is null");
            return;
        }

        // Log tag
        String tag = null;

        // The tag only names the product in log lines; for any other product type it stays null.
        switch (productType) {
            case WISProductTypeBrochure:
                tag = "WISBrochureProduct";
                break;

            case WISProductTypePublication:
                tag = "WISPublicationProduct";
                break;
        }

        // WebView
        if (webView == null) {
            // A missing WebView or URL stops load() before any bridge is built or setting changed.
            Log.e(tag, "WebView is null");
            return;
        }

        // URL
        if (url == null) {
            Log.e(tag, "URL is null");
            return;
        }

        // Attach listener
        switch (productType) {
            // Attaching must come before configureWebView(), which registers the bridge field
            // these methods fill in.
            case WISProductTypeBrochure:
                attachBrochureListener();
                break;

            case WISProductTypePublication:
                attachPublicationListener();
                break;
        }

        // Configure the web view
        configureWebView();
    }

    /**
     * Set URL.
     *
     * @param url String
     * @return ProductViewer
     */
    public ProductViewer setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Set listener.
     *
     * @param listener Listener
     * @return ProductViewer
     */
    public ProductViewer setListener(ProductViewer.BrochureListener listener) {
        this.brochureListener = listener;
        return this;
    }

    /**
     * Overload for publications; both listeners can be held at once, and the product type decides
     * which one a bridge wraps.
     */
    public ProductViewer setListener(ProductViewer.PublicationListener listener) {
        this.publicationListener = listener;
        return this;
    }

    /**
     * Set web view.
     *
     * @param webView WebView
     * @return ProductViewer
     */
    public ProductViewer setWebView(WebView webView) {
        this.webView = webView;
        return this;
    }

    /**
     * Caller-side callbacks for brochure pages, reached through BrochureBridge.
     */
    public interface BrochureListener {
        void onExternalBrowserRequested(String url);

        void onInternalBrowserRequested(String url);

        void onCloseRequested();

        void onDocumentRequested(String url, int productType, int documentId);
    }

    /**
     * Exposed to page JavaScript for brochures; each method forwards to the listener and does
     * nothing while none is set.
     */
    public static class BrochureBridge {

        public BrochureBridgeListener listener;

        /**
         * Package-private, so only code in this package, such as the attach methods, can wire it.
         */
        void setListener(BrochureBridgeListener listener) {
            this.listener = listener;
        }

        /**
         * These annotated methods are the only members the page can call; setListener is not
         * annotated.
         */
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

        /**
         * product_type and documentId come straight from the page and are passed on unchanged.
         */
        @JavascriptInterface
        public void openDocumentViewer(String url, int product_type, int documentId) {
            if (this.listener != null) {
                listener.onDocumentRequested(url, product_type, documentId);
            }
        }

        @JavascriptInterface
        public void closeDocumentViewer() {
            if (listener != null) {
                listener.onCloseRequested();
            }
        }

        public interface BrochureBridgeListener {
            void onExternalBrowserRequested(String url);

            void onInternalBrowserRequested(String url);

            void onCloseRequested();

            void onDocumentRequested(String url, int productType, int documentId);
        }
    }

    /**
     * Same callbacks as BrochureListener, for publication pages, reached through
     * PublicationBridge.
     */
    public interface PublicationListener {
        void onExternalBrowserRequested(String url);

        void onInternalBrowserRequested(String url);

        void onDocumentRequested(String url, int productType, int documentId);

        void onCloseRequested();
    }

    /**
     * Publication counterpart of BrochureBridge with the same four page methods and the same
     * null-listener guard.
     */
    public static class PublicationBridge {

        public PublicationBridgeListener listener;

        void setListener(PublicationBridgeListener listener) {
            this.listener = listener;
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
        public void openDocumentViewer(String url, int product_type, int documentId) {
            if (this.listener != null) {
                listener.onDocumentRequested(url, product_type, documentId);
            }
        }

        @JavascriptInterface
        public void closeDocumentViewer() {
            if (this.listener != null) {
                listener.onCloseRequested();
            }
        }

        /**
         * Implemented inside attachPublicationListener, which forwards each method to the
         * PublicationListener.
         */
        public interface PublicationBridgeListener {
            void onExternalBrowserRequested(String url);

            void onInternalBrowserRequested(String url);

            void onDocumentRequested(String url, int productType, int documentId);

            void onCloseRequested();
        }
    }
}
