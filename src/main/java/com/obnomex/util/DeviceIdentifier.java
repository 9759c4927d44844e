/*
 * Reads the id once when built and keeps it; matches compares a stored id with the current one.
 */
package com.obnomex.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Identifies this device: the system's Android id, which stays the same across reinstalls of the
 * app on the same device, or the build fingerprint where the system has none.
 */
public class DeviceIdentifier {

	private final String id;

	public DeviceIdentifier(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Falls back to the build fingerprint when the settings give null.
		this.id = androidId != null ? androidId : Build.FINGERPRINT;
	}

	public String getId() {
		return id;
	}

	/** Whether a stored id names the device with the given id. */
	public static boolean matches(String storedId, String id) {
		// A missing stored id never matches, even when the current id is null too.
		return storedId != null && storedId.equals(id);
	}
}
