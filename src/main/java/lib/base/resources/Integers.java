package lib.base.resources;

import de.sz.obnomex.R;

public class Integers {
	public static final int export_width_double = R.integer.export_width_double;
	public static final int export_width_single = R.integer.export_width_single;
	public static final int export_height = R.integer.export_height;
}
