package com.obnomex.html;

import com.obnomex.baseapp.HtmlActivity;

/**
 * Content of an HTML issue as the reader activity shows it. load runs off the main thread; the
 * other members run on it.
 */
public abstract class HtmlReader {

	protected final HtmlActivity activity;

	public HtmlReader(HtmlActivity activity) {
		this.activity = activity;
	}

	public HtmlActivity getActivity() {
		return activity;
	}

	/**
	 * Reads the index. Returns false when there is nothing to show.
	 */
	public abstract boolean load() throws Exception;

	/**
	 * The page source shown first, once load has succeeded.
	 */
	public abstract PageHost getStartPageHost();

	public abstract void close();
}
