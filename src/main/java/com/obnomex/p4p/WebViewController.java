/*
 * Registers itself as the chrome client of the given WebView when constructed. It then forwards
 * the chrome's full-screen show and hide events to the reader callbacks, which own the custom
 * view.
 */
package com.obnomex.p4p;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Gives a reader's WebView a chrome client that hands full-screen views (such as a video) to the
 * reader screen and takes them down again.
 */
public class WebViewController extends WebChromeClient {

	protected final WebReader.ReaderCallbacks callbacks;
	protected final WebView webView;

	public WebViewController(WebReader.ReaderCallbacks callbacks, WebView webView) {
		this.callbacks = callbacks;
		this.webView = webView;
		// Constructing the controller is enough to register it. Setting another chrome client on
		// the view later replaces this one.
		webView.setWebChromeClient(this);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		callbacks.onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		callbacks.hideCustomView();
	}
}
