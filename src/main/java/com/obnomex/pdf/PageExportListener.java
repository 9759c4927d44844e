/*
 * Callback for a finished page export, giving the page index and a result code.
 */
package com.obnomex.pdf;

import java.io.File;

/** Told when a page has been exported to a file; resultCode 0 is success. */
public interface PageExportListener {
	void onPageExported(File file, int pageIndex, int resultCode);
}
