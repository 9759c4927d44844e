package lib.base.resources;

import de.sz.obnomex.R;

public class Anims {
	public static final int open_enter = R.anim.open_enter;
}
