package app.res.values;

import de.sz.obnomex.R;

/** The sizes of the search filter popups. */
public final class Dimens {
	public static final int filterPopupWidth = R.dimen.filterPopupWidth;
	public static final int filterPopupOffset = R.dimen.filterPopupOffset;
}
