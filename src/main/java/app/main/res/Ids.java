package app.main.res;

import de.sz.obnomex.R;

/** The view ids of the bookmark and topic screens. */
public final class Ids {
	public static final int recycler = R.id.recycler;
	public static final int compact_switch = R.id.compact_switch;
	public static final int header = R.id.header;
	public static final int footer = R.id.footer;
	public static final int empty_view = R.id.empty_view;
	public static final int empty_message = R.id.empty_message;
	public static final int edit_button = R.id.edit_button;
	public static final int select_all = R.id.select_all;
	public static final int reset_button = R.id.reset_button;
	public static final int delete_button = R.id.delete_button;
	public static final int header_start = R.id.header_start;
	public static final int header_middle = R.id.header_middle;
	public static final int header_end = R.id.header_end;
	public static final int progress = R.id.progress;
	public static final int content = R.id.content;
	public static final int hint = R.id.hint;
	public static final int confirm_button = R.id.confirm_button;
}
