package app.main.res;

import de.sz.obnomex.R;

/** Layout switches of the search popups. */
public final class Bools {
	public static final int is_tablet = R.bool.is_tablet;
}
