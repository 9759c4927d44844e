package lib.base.resources;

import de.sz.obnomex.R;

public class Colors {
	public static final int thumbnail_selected = R.color.thumbnail_selected;
}
