package lib.ui.res;

import de.sz.obnomex.R;

/** The colour resources of com.obnomex.uilib. */
public final class Colors {
	public static final int branding_background = R.color.branding_background;
	public static final int dialog_background = R.color.dialog_background;
}
