/*
 * Process-wide singleton that reports the device id, built anew from DeviceIdentifier on each
 * call, and the current user's app id gated by BaseApp's sending switch.
 */
package com.obnomex.p4p;

import android.content.Context;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.util.DeviceIdentifier;

/**
 * What the app tells the publisher's services about this device: its id, and the app id while
 * the reader allows it to be sent (setting "prefSendingAppIdEnabled").
 */
public class DeviceIdentity {
	private static final DeviceIdentity instance = new DeviceIdentity();

	public static DeviceIdentity getInstance() {
		return instance;
	}

	/** Null while no app id is known or the reader does not want it sent. */
	public String getAppId() {
		// Both conditions are checked on every call, so turning sending off takes effect at once.
		if (UserContext.getCurrent() == null || !BaseApp.getInstance().isAppIdSendingEnabled())
			return null;
		return UserContext.getCurrent().getAppId();
	}

	public static String getDeviceId(Context context) {
		return new DeviceIdentifier(context).getId();
	}
}
