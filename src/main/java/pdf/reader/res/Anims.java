package pdf.reader.res;

import de.sz.obnomex.R;

public class Anims {
	public static final int index_exit = R.anim.index_exit;
}
