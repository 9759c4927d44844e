/*
 * Looks up the running-process entry for this process's pid through ActivityManager.
 */
package com.obnomex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Process information of the running app.
 */
public class ProcessUtils {

	/**
	 * The entry of this process among the app's running processes. Where the system lists none for
	 * this pid, the entry names the app's default process.
	 */
	public static ActivityManager.RunningAppProcessInfo getCurrentProcessInfo(Context context) {
		int pid = Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// The system may return null instead of a list; the fallback below covers that case.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid)
					return info;
			}
		}
		// The fallback entry carries this pid and the app's process name, with a null package
		// list.
		return new ActivityManager.RunningAppProcessInfo(
				context.getApplicationInfo().processName, pid, null);
	}
}
