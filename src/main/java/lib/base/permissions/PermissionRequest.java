/*
 * Builds a request with require and then, and start either runs the action at once or asks for the
 * permission. The waiting action is kept in a static field until the activity passes the result
 * on, and then runs only if the permission was granted.
 */
package lib.base.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runs an action once a permission is granted, asking the user when needed:
 * PermissionRequest.getInstance().require(STORAGE).then(action).start(activity). The activity
 * hands its permission results to onRequestPermissionsResult.
 */
public class PermissionRequest {

	/** Writing shared storage; apps need no permission for it from Android 10 on. */
	public static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private static final int REQUEST_CODE = 4711;
	/**
	 * A single slot shared by every request; a second start before the first result replaces the
	 * waiting action.
	 */
	private static Runnable pending;

	protected String permission;
	protected Runnable action;

	public static PermissionRequest getInstance() {
		// Returns a new object on every call.
		return new PermissionRequest();
	}

	public PermissionRequest require(String permission) {
		this.permission = permission;
		return this;
	}

	public PermissionRequest then(Runnable action) {
		this.action = action;
		return this;
	}

	public void start(Activity activity) {
		// needed is false only for STORAGE on API level 29 and up; every other permission is
		// checked.
		boolean needed = !(STORAGE.equals(permission) && Build.VERSION.SDK_INT >= 29);
		if (!needed || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			// In this case the action runs synchronously on the caller's thread.
			action.run();
			return;
		}
		// The action is stored before the system dialog can return a result.
		pending = action;
		ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
	}

	public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
		// Other request codes are ignored and the waiting action is kept.
		if (requestCode != REQUEST_CODE) return;
		Runnable r = pending;
		// Cleared before running, so a repeated result does not run the action twice. A denial, or
		// empty results from a cancelled dialog, drops the action.
		pending = null;
		if (r != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) r.run();
	}
}
