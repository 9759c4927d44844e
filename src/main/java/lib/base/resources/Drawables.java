package lib.base.resources;

import de.sz.obnomex.R;

public class Drawables {
	public static final int ic_bookmark = R.drawable.ic_bookmark;
	public static final int ic_bookmarked = R.drawable.ic_bookmarked;
}
