/*
 * Shows a crossword page in a WebView, taking the address from the crosswordsUrl config property,
 * with a progress bar while pages load. The webClient field is built together with the fragment,
 * so bindViews can attach it. Its callbacks show the bar when a page starts or a link is followed,
 * and hide it when loading finishes.
 */
package com.obnomex.baseapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PWebViewClient;

import de.sz.obnomex.R;

public class PuzzleFragment extends BaseFragment {

	private WebView webView;
	private View progressBar;

	private void bindViews(View layout) {
		progressBar = layout.findViewById(R.id.webViewProgressBar);

		webView = (WebView) layout.findViewById(R.id.puzzleWebView);
		webView.setBackgroundColor(Color.TRANSPARENT);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(webClient);
	}

	@Override
	public int getHeaderIcon() {
		return R.drawable.icon_header_puzzle;
	}

	@Override
	public String getHeaderTitle() {
		return getString(R.string.headerPuzzle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_puzzle, container, false);
		bindViews(layout);

		String url = App.getInstance().getState().getConfig().getProperty("crosswordsUrl");

		// With no configured URL nothing is loaded and the WebView stays blank.
		if (url != null && !url.isEmpty()) {
			webView.loadUrl(url);
		}

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	WebViewClient webClient = new P4PWebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url,
								  Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			progressBar.setVisibility(View.VISIBLE);
			// Returning false lets the WebView load the link itself; onPageFinished hides the bar
			// again.
			return false;
		}

	};

}
