package lib.ui.res;

import de.sz.obnomex.R;

/** The view ids of com.obnomex.uilib's message dialog; its web views are the app's HelloMessageDialog ones. */
public final class Ids {
	public static final int choice_container = R.id.choice_container;
	public static final int navigation_container = R.id.navigation_container;
	public static final int close_button = R.id.close_button;
	public static final int message_text = R.id.message_text;
	public static final int page_indicator = R.id.page_indicator;
	public static final int hello_radio = R.id.hello_radio;
	public static final int update_radio = R.id.update_radio;
	public static final int eol_radio = R.id.eol_radio;
	public static final int hello_web_view = R.id.HelloMessageDialog_HelloWebView;
	public static final int update_web_view = R.id.HelloMessageDialog_UpdateWebView;
	public static final int eol_web_view = R.id.HelloMessageDialog_EOLWebView;
	public static final int previous_button = R.id.previous_button;
	public static final int next_button = R.id.next_button;
}
