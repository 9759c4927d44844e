/*
 * Sends mailto, tel and market links out of the WebView through ACTION_VIEW intents and lets the
 * WebView load every other URL itself.
 */
package com.obnomex.p4p;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the app's web screens. Mail, phone and Play Store links leave the app through
 * an intent; every other link is left to the subclass or the WebView.
 */
public class P4PWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url != null && (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("market:"))) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().startActivity(intent);
			} catch (Throwable ignored) {
			}
			// True even when starting the intent failed, so the WebView never loads such a link
			// itself.
			return true;
		}
		return false;
	}
}
