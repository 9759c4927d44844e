// Stand-in for the publisher's kiosk core library (kiosk.core), which can't be had: its start-up.
package kiosk.core;

import android.content.Context;

public class CoreKit {

	private static Context context;

	public static void init(Context context) {
		CoreKit.context = context.getApplicationContext();
	}
}
