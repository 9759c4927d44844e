/*
 * Finds the publication whose id matches among those DocumentHelper returns for the publication
 * product type, then opens its URL in a DocumentBrowser bound to the given activity and WebView.
 * create() must run before open(), since it sets the shared static product type that open() passes
 * to the lookup.
 */
package app.document;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.viewer.DocumentBrowser;

import java.util.List;

public class PublicationLauncher {

    /**
     * Static and shared by all instances; it stays null until create() first runs.
     */
    private static ProductType productType;

    /**
     * Create launcher.
     *
     * @return PublicationLauncher
     */
    public static PublicationLauncher create() {
        productType = ProductType.WISProductTypePublication;
        return new PublicationLauncher();
    }

    /**
     * Open publication.
     *
     * @param activity FragmentActivity
     */
    public void open(FragmentActivity activity, WebView webView, int publicationId) {
        List<?> publications = DocumentHelper.getDocuments(activity, productType);
        PublicationItem publicationItem = null;
        // The loop has no break, so if two items share the id the last one wins; if none matches,
        // open() returns without loading anything.
        for (Object publication : publications) {
            if (((PublicationItem) publication).getId() == publicationId) {
                publicationItem = (PublicationItem) publication;
            }
        }

        if (publicationItem == null) {
            return;
        }

        DocumentBrowser.create()
                .setActivity(activity)
                .setWebView(webView)
                .setUrl(publicationItem.getUrl())
                .load();
    }
}
