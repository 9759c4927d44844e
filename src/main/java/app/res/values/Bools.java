package app.res.values;

import de.sz.obnomex.R;

/** Layout switches of the search filter bar. */
public final class Bools {
	public static final int is_tablet = R.bool.is_tablet;
}
