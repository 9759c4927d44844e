/*
 * Shows a local HTML5 package in a full-screen WebView. startHtml5Activity turns the media's entry
 * file into a file URI and passes it as EXTRA_URI. onCreate derives baseUrl from that URI, and the
 * WebViewClient keeps links under that base in the WebView and hands all others to an ACTION_VIEW
 * intent. onStart configures the WebView and loads the URI, and onStop clears the view and cache,
 * so the page loads again each time the activity is started. A load error shows a dialog whose
 * button or cancel closes the activity.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnomex.p4p.media.MediaManager;

import de.sz.obnomex.R;

public class PdfHTML5Activity  extends PdfReaderBaseActivity {
	public final static String logTag = PdfHTML5Activity.class.getSimpleName();

	private WebView webView;
	private ProgressBar progressBar;

	private String articleUri = null;
	private String baseUrl = "";

	WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			// Logs the page's JavaScript console output with its source and line.
			Log.i(logTag, sourceID  + "/line:" + lineNumber + "/msg: " + message);
		}
	};

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			// The progress bar shows from page start to page finish.
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PdfHTML5Activity.this);
			// Uses the WebView's error description, or a stock message when there is none. The
			// dialog can't be dismissed by touching outside it.
			String msg = description == null ? getString(R.string.pdf_err_loading_article) : description;
			builder.setMessage(getString(R.string.pdf_err_custom, msg));
			builder.setNeutralButton(getString(R.string.pdf_err_ok), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dlg, int id) {
					closeActivity(null);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					closeActivity(null);
				}
			});
			AlertDialog dlg = builder.create();
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.startsWith(baseUrl)) {
				return false;
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				// With no app for the link, the page stays as it is.
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
		}
	};


	public static boolean startHtml5Activity(Activity a, MediaManager.Html5Media art, MediaManager mgr) {
		try {
			// Returns false without launching when no HTML5 activity class is configured;
			// exceptions are logged and also give false.
			if (PdfConfig.getInstance().html5Class == null)
				return false;
			
			Uri uri = Uri.fromFile(art.getEntryFile());
			if(uri == null)
				return false;
			
			Intent i = new Intent(a, PdfConfig.getInstance().html5Class);
			i.putExtra("EXTRA_URI", uri.toString());
			a.startActivity(i);
			
			boolean anim = true;
			if(a instanceof PdfReaderBaseActivity)
				anim = ((PdfReaderBaseActivity)a).useTransitionAnimations();
			// Only an enter animation is set; the exit animation is set by closeActivity.
			if(anim)
				a.overridePendingTransition(R.anim.html5_open_enter, 0);

			return true;

		} catch (Throwable e) {
			Log.e(logTag, "Error launching article", e);
		}

		return false;
	}

	public void closeActivity(View v) {
		finish();

		if (useTransitionAnimations())
			overridePendingTransition(0, R.anim.html5_close_exit);
	}

	@Override
	public void onBackPressed() {
		closeActivity(null);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			articleUri = getIntent().getStringExtra("EXTRA_URI");
		} catch (Throwable e) {

		}

		try {
			Uri uri = Uri.parse(articleUri);
			baseUrl = articleUri.substring(0, articleUri.lastIndexOf(Uri.encode(uri.getLastPathSegment())));
		} catch (Throwable e) {

		}

		// Without a URI there is nothing to show, so the activity finishes before its layout is
		// set.
		if (articleUri == null) {
			finish();
			return;
		}

		setContentView(R.layout.pdf_article_html5_view);
		webView = (WebView) findViewById(R.id.pdf_html5_webview);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// The settings and clients are applied again on every start, before the load.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);

		webView.getSettings().setBuiltInZoomControls(true);
		if(Build.VERSION.SDK_INT >= 11) {
			webView.getSettings().setDisplayZoomControls(false);
		}


		// The progress bar is found before loadUrl so the client callbacks can reach it.
		progressBar = (ProgressBar) findViewById(R.id.pdf_html5_progress);
		webView.loadUrl(articleUri);
	}



	@Override
	protected void onStop() {
		super.onStop();
		// Clears the page and its cache when the activity leaves the screen; onStart loads the
		// page again.
		webView.clearView();
		webView.clearCache(false);
	}

}
