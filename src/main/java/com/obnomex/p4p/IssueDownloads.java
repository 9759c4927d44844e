/*
 * Singleton that links issues to the shared DownloadManager. It builds storage configs and tells
 * whether an issue's download is pending by matching the issue's download id against the manager's
 * download list.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Issue;
import com.obnomex.util.download.core.DownloadManager;
import com.obnomex.util.download.state.DownloadState;

/**
 * The issue side of the app's downloads.
 */
public class IssueDownloads {

	private static final IssueDownloads instance = new IssueDownloads();

	/** Where the issue files are stored. */
	public static class Config extends DownloadManager.Config {
	}

	public static IssueDownloads getInstance() {
		return instance;
	}

	/** Issue files go to the app's external files folder, or with external false to its internal one. */
	public Config createConfig(boolean external) {
		// Only the external flag is set; every other field keeps DownloadManager.Config's
		// defaults.
		Config config = new Config();
		config.external = external;
		return config;
	}

	/** Whether the issue's download is queued or running. */
	public boolean isDownloading(Issue issue) {
		// Linear scan where the first entry with a matching id decides. Statuses 1 and 2 count as
		// pending; any other status, or no entry at all, gives false.
		for (DownloadState item : DownloadManager.getInstance().getDownloads()) {
			if (item.getId().equals(issue.getDownloadId()))
				return item.getStatus() == 1 || item.getStatus() == 2;
		}
		return false;
	}
}
