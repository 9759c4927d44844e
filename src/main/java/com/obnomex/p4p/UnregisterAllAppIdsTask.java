/*
 * Reuses the single-device unregister flow with the all flag set, and sends the result to its own
 * listener through the report override instead of the parent's listener field.
 */
package com.obnomex.p4p;

/**
 * Takes every device, this one included, off this device's app id. The listener hears whether
 * the server did it.
 */
public class UnregisterAllAppIdsTask extends UnregisterAppIdTask {

	public interface Listener {
		void onUnregisterAllResult(boolean result);
	}

	private final Listener listener;

	public UnregisterAllAppIdsTask(String appId, Listener listener) {
		super(appId, true);
		this.listener = listener;
	}

	@Override
	protected void report(boolean result) {
		listener.onUnregisterAllResult(result);
	}
}
