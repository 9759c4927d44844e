package app.main.res;

import de.sz.obnomex.R;

/** The layouts of the bookmark and topic screens. */
public final class Layouts {
	public static final int tmgs_bookmarks = R.layout.tmgs_bookmarks;
	public static final int tmgs_delete_topic_confirm = R.layout.tmgs_delete_topic_confirm;
}
