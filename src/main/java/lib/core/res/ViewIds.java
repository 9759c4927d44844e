package lib.core.res;

import de.sz.obnomex.R;

public class ViewIds {
	public static final int pager = R.id.htmlViewPager;
}
