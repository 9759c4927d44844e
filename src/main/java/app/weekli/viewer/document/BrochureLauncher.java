/*
 * Looks up a stored brochure by id among DocumentHelper's offline documents and loads its stored
 * index.html into the given WebView through DocumentBrowser.
 */
package app.weekli.viewer.document;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.document.BrochureItem;
import app.document.DocumentHelper;
import app.document.ProductType;
import app.viewer.DocumentBrowser;

/**
 * Opens a stored brochure, found by its id, in the brochure viewer.
 */
public class BrochureLauncher {

    public static BrochureLauncher create() {
        return new BrochureLauncher();
    }

    public void open(FragmentActivity activity, WebView webView, int brochureId) {
        for (Object item : DocumentHelper.getDocuments(activity, ProductType.WISProductTypeBrochure)) {
            BrochureItem brochure = (BrochureItem) item;
            // Stops at the first match; when no stored brochure has the id, nothing is loaded and
            // nothing is reported. The url is the file: URI that getDocuments sets.
            if (brochure.getId() == brochureId) {
                DocumentBrowser.create()
                        .setActivity(activity)
                        .setWebView(webView)
                        .setUrl(brochure.getUrl())
                        .load();
                return;
            }
        }
    }
}
