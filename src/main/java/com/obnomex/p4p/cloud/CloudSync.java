/*
 * Runs sync on the app's background executor, on a fixed delay once started and as one extra pass
 * on each resume. Each pass flushes pending bookmark writes, splits the stored changes into added
 * bookmarks as a JSON array and deleted keys as a comma-separated list, and sends them with the
 * app id. The changes count as sent only if the server call succeeds. init must come first, since
 * sync does nothing without a context.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;

import com.obnomex.baseapp.AppSettings;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.UserContext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Passes the reader's cloud data (bookmarks, last pages) on to the account while the app runs:
 * once a minute on the background executor, and at once on resume. The bookmark changes go to the
 * server's bookmarks of the app id (search, mode BOOKMARKS_ORGANIZE: add, delete).
 */
public class CloudSync {

	private static Context context;
	private static CloudSync instance;

	private ScheduledFuture<?> task;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static synchronized CloudSync getInstance() {
		return instance;
	}

	public static synchronized boolean isRunning() {
		// Running means a scheduled task exists that has not been cancelled or ended; a periodic
		// task would end for good if a pass threw.
		return instance != null && instance.task != null && !instance.task.isDone();
	}

	/** Starts the sync, or restarts it when it already runs (e.g. after an identity change). */
	public static synchronized void start() {
		if (instance == null)
			instance = new CloudSync();
		if (instance.task != null)
			instance.task.cancel(false);
		// The first pass starts at once, and each later one 60 seconds after the previous one
		// ended.
		instance.task = App.getBackgroundExecutor().scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				sync();
			}
		}, 0, 60, TimeUnit.SECONDS);
	}

	public void resume() {
		// Runs one extra pass and leaves the schedule as it is.
		App.getBackgroundExecutor().execute(new Runnable() {
			@Override
			public void run() {
				sync();
			}
		});
	}

	private static void sync() {
		if (context == null)
			return;
		// Every error in a pass is caught, so the scheduled task keeps running and unsent changes
		// stay stored for the next pass.
		try {
			CloudBookmarks bookmarks = CloudBookmarks.getInstance();
			bookmarks.flush();
			Map<String, ?> changes = bookmarks.getChanges();
			if (changes.isEmpty())
				return;
			JSONArray add = new JSONArray();
			StringBuilder delete = new StringBuilder();
			for (Map.Entry<String, ?> c : changes.entrySet()) {
				// For example, changes {"1/2/a": "", "1/2/b": "{...}"} give the delete list
				// "1/2/a" and an add array holding b's JSON with its key added.
				if (((String) c.getValue()).isEmpty())
					delete.append(delete.length() > 0 ? "," : "").append(c.getKey());
				else
					add.put(new JSONObject((String) c.getValue()).put("key", c.getKey()));
			}
			// The changes passed on are the copy read before sending, so changes made during the
			// call stay stored for the next pass.
			if (ServerApi.sendBookmarks(AppSettings.current.serverUrl + "search", UserContext.getCurrent().getAppId(),
					add.toString(), delete.toString()).success)
				bookmarks.onChangesSent(changes);
		} catch (Throwable t) {
		}
	}
}
