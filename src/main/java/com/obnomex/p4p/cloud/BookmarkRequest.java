/*
 * Immutable value that carries one page bookmark to CloudBookmarks.submit, which stores only its
 * page key under the issue's release time.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;

/** A page to be kept as a cloud bookmark: its image and the issue and page it belongs to. */
public class BookmarkRequest {

	public final Bitmap bitmap;
	public final long issueMillis;
	public final int titleId;
	public final String issueName;
	public final String pageKey;

	public BookmarkRequest(Bitmap bitmap, long issueMillis, int titleId, String issueName, String pageKey) {
		this.bitmap = bitmap;
		this.issueMillis = issueMillis;
		this.titleId = titleId;
		this.issueName = issueName;
		this.pageKey = pageKey;
	}
}
