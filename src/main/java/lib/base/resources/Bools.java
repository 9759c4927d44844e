package lib.base.resources;

import de.sz.obnomex.R;

public class Bools {
	public static final int thumbnail_panel_enabled = R.bool.thumbnail_panel_enabled;
}
