package lib.base.resources;

import de.sz.obnomex.R;

public class Ids {
	public static final int thumbnail_panel = R.id.thumbnail_panel;
	public static final int thumbnail_footer = R.id.thumbnail_footer;
	public static final int thumbnail_list = R.id.thumbnail_list;
	public static final int document_title = R.id.document_title;
	public static final int overlay = R.id.overlay;
	public static final int bookmark_button = R.id.bookmark_button;
	public static final int navigation_button = R.id.navigation_button;
	public static final int share_button = R.id.share_button;
	public static final int search_button = R.id.search_button;
	public static final int share_panel = R.id.share_panel;
	public static final int share_confirm_button = R.id.share_confirm_button;
	public static final int zoom_button = R.id.zoom_button;
	public static final int zoom_panel = R.id.zoom_panel;
	public static final int zoom_in_button = R.id.zoom_in_button;
	public static final int zoom_out_button = R.id.zoom_out_button;
	public static final int bookmark_add_panel = R.id.bookmark_add_panel;
	public static final int bookmark_add_button = R.id.bookmark_add_button;
	public static final int bookmark_remove_panel = R.id.bookmark_remove_panel;
	public static final int bookmark_remove_button = R.id.bookmark_remove_button;
	public static final int search_panel = R.id.search_panel;
	public static final int search_field = R.id.search_field;
	public static final int search_results = R.id.search_results;
	public static final int thumbnail_label = R.id.thumbnail_label;
	public static final int thumbnail_image = R.id.thumbnail_image;
	public static final int thumbnail_image_wide = R.id.thumbnail_image_wide;
	public static final int thumbnail_bookmark_marker = R.id.thumbnail_bookmark_marker;
	public static final int thumbnail_frame = R.id.thumbnail_frame;
}
