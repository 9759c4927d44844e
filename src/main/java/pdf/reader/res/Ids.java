package pdf.reader.res;

import de.sz.obnomex.R;

public class Ids {
	public static final int index_grid = R.id.index_grid;
	public static final int index_item_title = R.id.index_item_title;
	public static final int index_item_thumbnail = R.id.index_item_thumbnail;
	public static final int index_item_marker = R.id.index_item_marker;
	public static final int index_item_highlight = R.id.index_item_highlight;
}
