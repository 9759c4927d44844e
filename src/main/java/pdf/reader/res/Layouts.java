package pdf.reader.res;

import de.sz.obnomex.R;

public class Layouts {
	public static final int index_activity = R.layout.index_activity;
	public static final int index_item = R.layout.index_item;
}
