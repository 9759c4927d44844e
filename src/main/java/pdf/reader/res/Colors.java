package pdf.reader.res;

import de.sz.obnomex.R;

public class Colors {
	public static final int index_highlight = R.color.index_highlight;
}
