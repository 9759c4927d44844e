/*
 * Tells whether the app's storage folder lacks room for an issue plus a fixed reserve.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;

import java.io.File;

/**
 * Watches the free space of the download folder.
 */
public class StorageMonitor {

	/** Space kept free besides the document itself. */
	public static final long RESERVE = 50L * 1024 * 1024;

	private static final StorageMonitor instance = new StorageMonitor();

	public static StorageMonitor getInstance() {
		return instance;
	}

	/** Whether the document's files would not fit beside the reserve. */
	public boolean isLowOnMemory(Document doc) {
		File dir = App.getInstance().getStorageDir();
		// A non-Issue counts as 0 bytes; e.g. a 30 MiB issue needs 80 MiB usable, and a null
		// folder never reports low.
		long size = doc instanceof Issue ? ((Issue) doc).getFileSize() : 0L;
		return dir != null && dir.getUsableSpace() < size + RESERVE;
	}
}
