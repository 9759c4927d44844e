/*
 * Groups the reader's WebView types. The nested interface is how the views' clients reach the
 * screen that hosts them.
 */
package com.obnomex.p4p;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Reader screens built on WebViews.
 */
public class WebReader {

	/**
	 * Implemented by the screen hosting the WebViews: it decides about links and shows a page's
	 * full-screen view (such as a video) over itself.
	 */
	public interface ReaderCallbacks {
		boolean shouldOverrideUrlLoading(WebView view, String url);

		void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

		/**
		 * Called when a page leaves full-screen mode, so the host can take down the view it
		 * showed.
		 */
		void hideCustomView();
	}
}
