/*
 * Turns the urlBundle argument into the address WebViewFragment loads and into the header title.
 * super.getUrl() returns the raw argument: getUrl maps page names to AppSettings URLs, while
 * getHeaderTitle compares the raw name.
 */
package com.obnomex.baseapp;

import de.sz.obnomex.R;

/**
 * A page of the menu (imprint, privacy, help, FAQ, terms, contact) in the main container. The
 * "urlBundle" argument is a URL or the name of one of these pages, whose URL comes from the
 * AppSettings.
 */
public class MenuWebViewFragment extends WebViewFragment {

	@Override
	public int getHeaderIcon() {
		return R.drawable.icon_header_menu;
	}

	/** The menu entry's title for the imprint, privacy and help pages; none for other pages. */
	@Override
	public String getHeaderTitle() {
		String page = super.getUrl();
		if ("imprint".equals(page)) {
			return getString(R.string.menuImprint);
		} else if ("privacy".equals(page)) {
			return getString(R.string.menuPrivacy);
		} else if ("help".equals(page)) {
			return getString(R.string.menuHelp);
		}
		return null;
	}

	@Override
	protected String getUrl() {
		String url = super.getUrl();
		// A colon marks a full address with a scheme, which is loaded as given; a null argument is
		// also returned unchanged.
		if (url == null || url.contains(":")) {
			return url;
		}
		AppSettings settings = AppSettings.load();
		switch (url) {
			case "imprint":
				return settings.imprintUrl;
			case "privacy":
				return settings.privacyUrl;
			case "help":
				return settings.helpUrl;
			case "faq":
				return settings.faqUrl;
			case "terms":
				return settings.termsUrl;
			case "contact":
				return settings.contactUrl;
			default:
				// Any other name is treated as a path on the server: serverUrl and the name are
				// joined directly, with nothing inserted between them.
				return settings.serverUrl + url;
		}
	}
}
