// Stand-in for the kiosk core library's stats client (kiosk.core.stats), which reports usage to
// the publisher's stats server. It takes the settings and sends nothing.
package kiosk.core.stats;

import android.content.Context;

public class StatsClient {

	public static final String TAG = "StatsClient";

	public static Builder create(Context context, StatsHost host, boolean autoStart) {
		return new Builder();
	}

	public static class Builder {

		public Builder setKeys(String mainKey, String... keys) {
			return this;
		}

		public Builder setServerUrl(String url) {
			return this;
		}

		public Builder setEnabled(boolean enabled) {
			return this;
		}

		public Builder setNotInMainProcess() {
			return this;
		}

		public void start() {
		}
	}
}
