/*
 * Full-screen WebView activity that loads the URL given in EXTRA_URL. Its static helpers turn on
 * cookie acceptance and configure any web view. onCreate builds and configures the view, and back
 * navigation walks the page history before leaving the screen.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.p4p.compat.P4PActivityBase;

/**
 * Shows a web page (EXTRA_URL) inside the app, e.g. help, imprint or a message's link.
 */
public class InappBrowserActivity extends P4PActivityBase {

	public static final String EXTRA_URL = "url";

	/** Web pages in the app keep their cookies (sign-in, consent). */
	public static void init(Context context) {
		// Any Throwable is swallowed, so init never stops app start when the WebView cannot be
		// created.
		try {
			CookieManager.getInstance().setAcceptCookie(true);
		} catch (Throwable t) {
			// no WebView provider in this process
		}
	}

	/**
	 * Sets a web view up for the app's pages: links stay in the view unless a client is given,
	 * JavaScript as asked.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void setupWebView(WebView view, WebViewClient client, boolean javaScript) {
		// DOM storage follows the same switch as JavaScript, so pages without scripts also get no
		// local storage.
		view.getSettings().setJavaScriptEnabled(javaScript);
		view.getSettings().setDomStorageEnabled(javaScript);
		// A plain WebViewClient keeps link navigation inside the view instead of handing it to an
		// external browser.
		view.setWebViewClient(client != null ? client : new WebViewClient());
	}

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setupWebView(webView, null, true);
		setContentView(webView);
		String url = getIntent().getStringExtra(EXTRA_URL);
		// Without the extra the view stays blank.
		if (url != null)
			webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// The null check covers a back press before onCreate has assigned the view.
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
}
