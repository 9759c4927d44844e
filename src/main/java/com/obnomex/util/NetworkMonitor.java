/*
 * Process-wide receiver that init creates and registers on the application context, and that keeps
 * the last known connection type. The constructor reads the current type. Each connectivity
 * broadcast then reads it again and posts the event with the new type only when it differs, so
 * repeated broadcasts for the same type stay silent. getInstance returns null until init has run.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EventTracker;

/**
 * Watches the network connection and posts "evNetworkMonitorStatusUpdate" whenever its type
 * changes.
 */
public class NetworkMonitor extends BroadcastReceiver {

	public enum ConnectionType {
		NONE, WIFI, MOBILE, OTHER
	}

	private static NetworkMonitor instance;

	private final ConnectivityManager connectivity;
	private ConnectionType connectionType;

	private NetworkMonitor(Context context) {
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connectionType = readConnectionType();
	}

	public static synchronized void init(Context context) {
		// Every call makes and registers a new receiver; the application context keeps it alive
		// beyond any activity.
		instance = new NetworkMonitor(context.getApplicationContext());
		context.getApplicationContext().registerReceiver(instance,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static NetworkMonitor getInstance() {
		return instance;
	}

	public boolean isConnected() {
		return getConnectionType() != ConnectionType.NONE;
	}

	public synchronized ConnectionType getConnectionType() {
		return connectionType;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The type is read outside the lock; only the compare and the store are locked, and the
		// event is posted after leaving it.
		ConnectionType type = readConnectionType();
		synchronized (this) {
			// For example WIFI followed by WIFI on another network posts nothing, while WIFI
			// followed by NONE posts NONE.
			if (type == connectionType)
				return;
			connectionType = type;
		}
		EventTracker.postEvent("evNetworkMonitorStatusUpdate", type);
	}

	private ConnectionType readConnectionType() {
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as NONE, which makes isConnected
		// false.
		if (info == null || !info.isConnected())
			return ConnectionType.NONE;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return ConnectionType.WIFI;
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return ConnectionType.MOBILE;
		return ConnectionType.OTHER;
	}
}
