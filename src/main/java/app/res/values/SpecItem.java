package app.res.values;

import de.sz.obnomex.R;

/**
 * Keys of the special rows of the search results: the rows are keyed by the layouts that show
 * them, as SearchLoader builds them.
 */
public final class SpecItem {
	public static final int SPEC_ITEM_LOAD_MORE = R.layout.tmgs_load_more;
	public static final int SPEC_ITEM_OTHER_RESULTS = R.layout.tmgs_other_results;
}
