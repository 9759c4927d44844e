package lib.base.resources;

import de.sz.obnomex.R;

public class Strings {
	public static final int page_title_single = R.string.page_title_single;
	public static final int page_title_pair = R.string.page_title_pair;
	public static final int page_title_range = R.string.page_title_range;
	public static final int share_subject_format = R.string.share_subject_format;
	public static final int app_name = R.string.app_name;
	public static final int share_chooser_title = R.string.share_chooser_title;
	public static final int no_app_found = R.string.no_app_found;
	public static final int ok = R.string.ok;
	public static final int export_file_name_format = R.string.export_file_name_format;
	public static final int export_progress = R.string.export_progress;
}
