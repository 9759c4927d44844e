package lib.ui.res;

import de.sz.obnomex.R;

/** The drawable resources of com.obnomex.uilib. */
public final class Drawables {
	public static final int radio_left_background = R.drawable.radio_left_background;
	public static final int radio_middle_background = R.drawable.radio_middle_background;
	public static final int radio_right_background = R.drawable.radio_right_background;
}
