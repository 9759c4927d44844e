package lib.ui.res;

import de.sz.obnomex.R;

/** The layout resources of com.obnomex.uilib. */
public final class Layouts {
	public static final int branding_dialog = R.layout.branding_dialog;
}
