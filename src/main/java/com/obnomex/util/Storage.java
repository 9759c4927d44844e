/*
 * Picks the external files folder, or the internal one when getExternalFilesDir gives null, and
 * creates it; the object keeps nothing.
 */
package com.obnomex.util;

import android.content.Context;

import java.io.File;

/**
 * The app's storage: its external files folder, or the internal one where no external storage is
 * mounted. Made when the app starts, so the folder exists before anything is stored.
 */
public class Storage {

	public Storage(Context context) {
		File external = context.getExternalFilesDir(null);
		(external != null ? external : context.getFilesDir()).mkdirs();
	}
}
