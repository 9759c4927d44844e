/*
 * Shows the attachments of one section, one page each, in WebViews that load the attachment's URL
 * with built-in zoom. getPagePosition finds a page through the attachment stored as its view's
 * tag. Sharing, moving to a position and page options are all refused.
 */
package com.obnomex.baseapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnomex.html.BaseHtmlPagerAdapter;
import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.WebViewController;

import de.sz.obnomex.R;

import java.util.List;

/**
 * The attachments a section page links to, one WebView page each, pushed over the reader's
 * current pages.
 */
public class AttachmentPagerAdapter extends BaseHtmlPagerAdapter {

	/** Text size in px of the edition's text (".edition-view") for each font level. */
	public static int[] fontSizes = {14, 16, 18, 24};

	protected final Section page;

	public AttachmentPagerAdapter(HtmlReader reader, Section page, List pages) {
		super(reader, false);
		this.page = page;
	}

	protected Section.Attachment getAttachment(int index) {
		// The attachment list is raw, hence the cast; every entry must be a Section.Attachment.
		return (Section.Attachment) page.getAttachments().get(index);
	}

	@Override
	protected View createPageView(ViewGroup container) {
		View view = LayoutInflater.from(container.getContext()).inflate(R.layout.html_reader_page, container, false);
		WebView webView = (WebView) view.findViewById(R.id.htmlPageWebView);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		view.findViewById(R.id.htmlPageLoading).setVisibility(View.GONE);
		new WebViewController(getReader().getActivity(), webView);
		return view;
	}

	@Override
	protected void bindPageView(View view, int index) {
		// The attachment object itself becomes the tag, so getPagePosition can find it again with
		// indexOf.
		view.setTag(getAttachment(index));
		findWebView(view).loadUrl(getAttachment(index).getUrl());
	}

	@Override
	public int getPageCount() {
		return page.getAttachments().size();
	}

	@Override
	public int getPagePosition(Object view) {
		int idx = view instanceof View ? page.getAttachments().indexOf(((View) view).getTag()) : -1;
		// An untagged view, or one whose attachment is no longer listed, gives -2 (POSITION_NONE),
		// so the pager drops that page.
		return idx < 0 ? -2 : idx;
	}

	@Override
	public boolean sharePage(int index) {
		return false;
	}

	@Override
	public boolean canGoTo(int position) {
		return false;
	}

	@Override
	public boolean openPageOptions(int index) {
		return false;
	}

	@Override
	public void onPageUpdated(int id, int index, boolean[] flags) {
	}
}
