/*
 * Turns off horizontal scroll bars and reports no horizontal scrolling in either direction, so a
 * parent pager that asks its children takes every sideways drag.
 */
package com.obnomex.baseapp.views;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of an article page in the article pager: the article scrolls up and down only,
 * so sideways swipes go to the pager.
 */
public class ArticleWebView extends WebView {

	public ArticleWebView(Context context) {
		super(context);
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return false;
	}
}
