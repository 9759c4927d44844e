// Stand-in for the kiosk core library's stats (kiosk.core.stats) configuration.
package kiosk.core.stats;

import android.content.Context;

public class StatsConfig {

	public static void init(Context context) {
	}
}
