package app.res.values;

import de.sz.obnomex.R;

/** The view ids of the search filter bar. */
public final class Ids {
	public static final int filterDatesButton = R.id.filterDatesButton;
	public static final int filterPdfButton = R.id.filterPdfButton;
	public static final int filterOptionsButton = R.id.filterOptionsButton;
	public static final int filterAnchor = R.id.filterAnchor;
}
