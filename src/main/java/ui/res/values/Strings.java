package ui.res.values;

import de.sz.obnomex.R;

/** The string resources of com.obnomex.uilib. */
public final class Strings {
	public static final int ok = R.string.ok;
	public static final int cancel = R.string.cancel;
	public static final int app_name = R.string.app_name;
	public static final int rate_app_title = R.string.rate_app_title;
	public static final int rate_app_message = R.string.rate_app_message;
	public static final int rate_app_now = R.string.rate_app_now;
	public static final int rate_app_later = R.string.rate_app_later;
	public static final int rate_app_never = R.string.rate_app_never;
}
