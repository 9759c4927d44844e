package ui.res.values;

import de.sz.obnomex.R;

/** The string resources of com.obnomex.uilib. */
public final class Strings {
	public static final int ok = R.string.ok;
	public static final int cancel = R.string.cancel;
}
