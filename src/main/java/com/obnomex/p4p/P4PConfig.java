/*
 * Holds app-wide static settings and a replaceable DeviceInfo whose methods read the app version
 * from the package manager and the OS release and device model from Build, giving text for the
 * feedback mail.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Engine-wide settings the app may change at start, and the device data the feedback mail
 * carries.
 */
public class P4PConfig {

	/** Whether the feedback mail names the app id. */
	public static boolean showAppIdInFeedback = true;

	/**
	 * Public and not final, so the app can replace it with a subclass that reports other values.
	 */
	public static DeviceInfo deviceInfo = new DeviceInfo();

	public static class DeviceInfo {

		/** The app's version name, or "" when the package is not found. */
		public String getAppVersion(Context context) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				return info.versionName != null ? info.versionName : "";
			} catch (Exception e) {
				return "";
			}
		}

		public String getOsVersion() {
			return "Android " + Build.VERSION.RELEASE;
		}

		public String getDeviceName() {
			return Build.MANUFACTURER + " " + Build.MODEL;
		}
	}
}
