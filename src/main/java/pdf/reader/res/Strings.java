package pdf.reader.res;

import de.sz.obnomex.R;

public class Strings {
	public static final int index_single_page = R.string.index_single_page;
	public static final int index_page_range = R.string.index_page_range;
}
