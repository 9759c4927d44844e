/*
 * Builds and starts a request that shows the brochure page in a given WebView. builder() collects
 * the activity, the WebView and, through config(), the base address. url(query) appends the query
 * to the base and freezes all three into a Request. start hands the Request to DocumentBrowser
 * with offline fallback on, adding the optional mapping as a region parameter. Call config,
 * activity and webView before url, because the Request copies their values at that point.
 */
package app.web.document.loader;

import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.viewer.DocumentBrowser;

import com.obnomex.baseapp.AppSettings;

/**
 * Loads the brochure web page into a web view through the brochure viewer's bridge. The URL is
 * the server's brochure page (AppSettings.serverUrl + "weekli/index.html") followed by the given
 * query and the region mapping.
 */
public class DocumentLoader {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String baseUrl;
        private FragmentActivity activity;
        private WebView webView;

        /** Takes the page's address from the app's settings. */
        public Builder config() {
            // Reads AppSettings, which throws if the settings asset cannot be read.
            baseUrl = AppSettings.load().serverUrl + "weekli/index.html";
            return this;
        }

        public Builder activity(FragmentActivity activity) {
            this.activity = activity;
            return this;
        }

        public Builder webView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public Request url(String query) {
            // Without config() the base is empty and the query alone becomes the URL; the query is
            // appended as is, so it must bring its own "?".
            return new Request(activity, webView, (baseUrl == null ? "" : baseUrl) + query);
        }
    }

    public static class Request {
        private final FragmentActivity activity;
        private final WebView webView;
        private final String url;
        /**
         * Starts empty, so start adds no region unless setMapping was called.
         */
        private String mapping = "";

        Request(FragmentActivity activity, WebView webView, String url) {
            this.activity = activity;
            this.webView = webView;
            this.url = url;
        }

        /** The region of the current issue as the brochure page knows it; empty for none. */
        public void setMapping(String mapping) {
            this.mapping = mapping;
        }

        public void start() {
            // The region is joined with "&", so the URL must already have a query: query "?id=5"
            // with mapping "Nord Ost" gives ...index.html?id=5&region=Nord%20Ost.
            DocumentBrowser.create()
                    .setActivity(activity)
                    .setWebView(webView)
                    .setOfflineFallback(true)
                    .setUrl(mapping.isEmpty() ? url : url + "&region=" + Uri.encode(mapping))
                    .load();
        }
    }
}
