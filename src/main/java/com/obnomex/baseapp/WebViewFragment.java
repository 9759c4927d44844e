/*
 * Builds a WebView screen whose page comes from the fragment arguments. onCreateView wires a
 * P4PWebViewClient subclass that toggles the progress bar on page start and finish, then loads the
 * URL; handleBack lets the page's own history consume Back and otherwise returns false.
 */
package com.obnomex.baseapp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnomex.p4p.P4PWebViewClient;

import de.sz.obnomex.R;

/**
 * A web page in the main container: the URL given in the "urlBundle" argument, with a progress
 * indicator while it loads. Links stay in the view; mail and other schemes leave through
 * P4PWebViewClient.
 */
public class WebViewFragment extends BaseFragment {

	protected WebView webView;
	protected View progressBar;

	@Override
	public int getHeaderIcon() {
		return R.drawable.icon_header_web;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_webview, container, false);
		progressBar = layout.findViewById(R.id.webViewProgressBar);
		webView = layout.findViewById(R.id.screenWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Both callbacks call super first, so P4PWebViewClient keeps its own handling of each
		// page.
		webView.setWebViewClient(new P4PWebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// INVISIBLE keeps the bar's space reserved in the layout.
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
		String url = getUrl();
		// Without arguments or a urlBundle entry nothing is loaded and the view stays empty.
		if (url != null) {
			webView.loadUrl(url);
		}
		return layout;
	}

	/** The page to show. */
	protected String getUrl() {
		return getArguments() == null ? null : getArguments().getString("urlBundle");
	}

	/** Back goes back in the page's history first. */
	@Override
	public boolean handleBack() {
		// webView is null before onCreateView; returning false leaves Back to the caller.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}
}
