/*
 * Holds the four id parameter names together with a shared current instance.
 */
package com.obnomex.p4p;

/**
 * The names under which the stats client sends the app, user, device and session ids.
 */
public class StatsKeys {

	/**
	 * Null until init runs or the app assigns its own set, so one of those must happen before any
	 * read.
	 */
	public static StatsKeys current;

	public final String mainKey;
	public final String userKey;
	public final String deviceKey;
	public final String sessionKey;

	public StatsKeys(String mainKey, String userKey, String deviceKey, String sessionKey) {
		this.mainKey = mainKey;
		this.userKey = userKey;
		this.deviceKey = deviceKey;
		this.sessionKey = sessionKey;
	}

	public static void init() {
		current = new StatsKeys("app_id", "user_id", "device_id", "session_id");
	}
}
