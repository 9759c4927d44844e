package app.main.res;

import de.sz.obnomex.R;

/** The texts of the bookmark screen. */
public final class Strings {
	public static final int delete_bookmarks_question = R.string.delete_bookmarks_question;
	public static final int delete = R.string.delete;
	public static final int cancel = R.string.cancel;
	public static final int select_all = R.string.select_all;
	public static final int deselect_all = R.string.deselect_all;
}
