/*
 * Initialises NetworkMonitor on the application, then changes the active network in Robolectric's
 * ConnectivityManager shadow and sends CONNECTIVITY_ACTION each time. It checks that the monitor
 * reports Wi-Fi while a connected Wi-Fi network is active, and reports no connection once there is
 * no active network.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

	@Test
	public void followsTheActiveNetworkUntilItIsLost() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkMonitor.init(app);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast reaches the monitor only when the main looper runs, so the looper is idled
		// before each check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NetworkMonitor.ConnectionType.WIFI, NetworkMonitor.getInstance().getConnectionType());

		// A null active network stands for losing the connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(NetworkMonitor.getInstance().isConnected());
	}
}
