/*
 * Reports whether any of the app's external file folders is on a mounted removable volume and
 * opens the system storage settings; a single shared instance serves both.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

/**
 * The device's storage as the settings show it: whether a removable card (SD card) is mounted
 * beside the built-in storage, and the system's storage settings.
 */
public class StorageManager {

	private static final StorageManager instance = new StorageManager();

	public static StorageManager getInstance() {
		return instance;
	}

	/** True when one of the app's external folders lies on a mounted removable card. */
	public boolean isSdCardAvailable() {
		// getExternalFilesDirs can hold null for a volume that is not available, hence the check;
		// the first mounted removable folder answers true.
		for (File dir : App.getInstance().getExternalFilesDirs(null)) {
			if (dir != null && Environment.isExternalStorageRemovable(dir)
					&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)))
				return true;
		}
		return false;
	}

	/** Opens the system's storage settings; nothing happens where the device has none. */
	public void showStorageSettings(Activity activity) {
		try {
			// Started from the given activity, so no new-task flag is needed.
			activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
		} catch (ActivityNotFoundException ignored) {
		}
	}
}
