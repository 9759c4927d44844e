// Stand-in for the push SDK's registration (push.sdk.core), whose push service can't be reached
// here: registering does nothing.
package push.sdk.core;

import android.content.Context;

public class PushRegistration {

	public static void registerDefault(Context context, boolean debug) {
	}

	public static void register(Context context, String key, boolean debug) {
	}
}
