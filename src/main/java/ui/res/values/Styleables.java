package ui.res.values;

import de.sz.obnomex.R;

/** The styleable resources of com.obnomex.uilib. */
public final class Styleables {
	public static final int[] TintableImageView = R.styleable.TintableImageView;
	public static final int TintableImageView_tint = R.styleable.TintableImageView_tint;
}
