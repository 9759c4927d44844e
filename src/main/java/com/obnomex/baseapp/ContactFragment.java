/*
 * Supplies the contact page's icon, title and URL to WebViewFragment, which loads it; the URL is
 * read from AppSettings on each getUrl call.
 */
package com.obnomex.baseapp;

import de.sz.obnomex.R;

/**
 * The publisher's contact page (AppSettings.contactUrl).
 */
public class ContactFragment extends WebViewFragment {

	@Override
	public int getHeaderIcon() {
		return R.drawable.icon_header_contact;
	}

	@Override
	public String getHeaderTitle() {
		return getString(R.string.headerContact);
	}

	@Override
	protected String getUrl() {
		return AppSettings.load().contactUrl;
	}
}
