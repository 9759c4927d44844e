/*
 * Two separate string helpers on HTML: one flattens it to plain text, the other pulls an element's
 * inner markup by regex.
 */
package com.obnomex.util;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain text out of the HTML of articles.
 */
public class HtmlUtil {

	/** The text without its tags, entities decoded. */
	public static String stripTags(String html) {
		if (html == null)
			return "";
		// Tags become spaces so the words on either side stay apart; fromHtml then only has
		// entities such as &amp; left to decode.
		return Html.fromHtml(html.replaceAll("<[^>]*>", " "), Html.FROM_HTML_MODE_LEGACY).toString();
	}

	/** The content of the first element with this tag name (tags inside it kept); null if none. */
	public static String getTagText(String html, String tag) {
		if (html == null)
			return null;
		// The optional whitespace group keeps "<pre>" from matching the tag "p", and the lazy
		// group ends the match at the first closing tag of that name.
		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + "\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
		return m.find() ? m.group(2) : null;
	}
}
