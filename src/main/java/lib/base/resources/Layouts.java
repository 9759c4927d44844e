package lib.base.resources;

import de.sz.obnomex.R;

public class Layouts {
	public static final int page_thumbnail_item = R.layout.page_thumbnail_item;
}
