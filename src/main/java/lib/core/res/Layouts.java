package lib.core.res;

import de.sz.obnomex.R;

public class Layouts {
	public static final int html_reader = R.layout.html_reader_activity;
}
