/*
 * Drives one DownloadState through its statuses: 0 idle, 1 queued, 2 running, 3 finished. start
 * moves 0 to 1 and submits the work, and the worker moves 1 to 2 and then to 3. stop, or a
 * failure, deletes the folder and moves the status back to 0. A token stored in run ties each
 * worker to its start, so a worker left over from a stop or a newer start finds its token gone and
 * returns without touching the item. Listeners are called on the main thread through a Handler.
 */
package com.obnomex.util.download.core;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.util.FileUtil;
import com.obnomex.util.download.event.DownloadEvent;
import com.obnomex.util.download.state.DownloadProgress;
import com.obnomex.util.download.state.DownloadState;
import com.obnomex.util.work.WorkQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * Runs one download on the WorkQueue: each file over HTTP into a ".part" file that is renamed when
 * complete, then the post processors, then the completion marker. A stopped or failed download
 * leaves nothing behind and goes back to status 0, so start() tries it again from the beginning.
 */
public class DownloadController {

	/**
	 * Connect timeout and read timeout in milliseconds, each applied separately.
	 */
	private static final int TIMEOUT = 30000;

	private final DownloadManager manager;
	private final DownloadState item;
	private final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
	private final List<Runnable> postProcessors = new CopyOnWriteArrayList<Runnable>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The run under way; a stopped run or one replaced by a new start ends itself. */
	private volatile Object run;
	private Future<?> future;

	public DownloadController(DownloadManager manager, DownloadState item) {
		this.manager = manager;
		this.item = item;
	}

	/** The id of the download. */
	public String getKey() {
		return item.getId();
	}

	public void addListener(DownloadListener listener) {
		// A listener that is already present is not added again.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/** Work run on the downloaded files before the download counts as finished. */
	public void addPostProcessor(Runnable processor) {
		postProcessors.add(processor);
	}

	/** Queues the download. False when it is already queued, running or finished. */
	public synchronized boolean start() {
		// A download known only from its folder has no urls and cannot start; status 3 is refused
		// too, so a finished download is not fetched again.
		if (item.getStatus() != 0 || item.getUrls() == null)
			return false;
		// A new token for each start; the worker compares it with run before each step.
		final Object token = new Object();
		run = token;
		item.setStatus(1, null);
		future = WorkQueue.submit(new Runnable() {
			@Override
			public void run() {
				download(token);
			}
		});
		// Listeners hear of the start after the work is queued, and the worker may already be
		// running by then.
		notifyListeners(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener l : listeners)
					l.onDownloadStarted(DownloadController.this);
			}
		});
		sendEvent();
		return true;
	}

	/** Stops a queued or running download; its partial files are deleted. */
	public synchronized void stop() {
		// Only queued or running downloads stop; an idle or finished one is left as it is.
		if (item.getStatus() != 1 && item.getStatus() != 2)
			return;
		run = null;
		// cancel(false) drops work that is still queued but does not interrupt a running worker,
		// which ends through the cleared token instead.
		if (future != null)
			future.cancel(false);
		DownloadManager.deleteTree(item.getFolder());
		item.setStatus(0, null);
		postProcessors.clear();
		sendEnded(false);
	}

	private void download(Object token) {
		String[] urls = item.getUrls();
		File folder = item.getFolder();
		long total = item.getSize();
		long done = 0;
		try {
			// The lock makes the token check and the move to status 2 a single step with respect
			// to a concurrent stop.
			synchronized (this) {
				if (run != token)
					return;
				item.setStatus(2, item.getProgress());
				folder.mkdirs();
			}
			sendEvent();
			for (int i = 0; i < urls.length; i++) {
				String url = urls[i];
				if (item.isSecure() && url.startsWith("http:"))
					url = "https:" + url.substring(5);
				File target = new File(folder, DownloadManager.fileName(urls[i], i));
				// Data goes to name.part first, so a file appears under its real name only once it
				// is complete and renamed below.
				File part = new File(folder, target.getName() + ".part");
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				try {
					// Any final status other than 200 fails the whole download through the catch
					// below.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
					// getContentLength gives -1 when the size is unknown, which counts as 0 below:
					// with no issue size, 2,000 bytes done and a next file of -1, max stays 2,000.
					long length = connection.getContentLength();
					// Without a size from the issue, the bar spans what is known: the files so far
					// and the one now loading.
					long max = total > 0 ? total : done + Math.max(length, 0);
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part);
					try {
						byte[] buffer = new byte[16384];
						int read;
						// Reset for each file, so the first data of every file always sends
						// progress.
						int lastPermille = -1;
						while ((read = in.read(buffer)) != -1) {
							// Checked for every buffer. After a stop or a new start this worker
							// returns here; the finally blocks close the streams and the
							// connection, and the catch never runs, so the newer state is left
							// alone.
							if (run != token)
								return;
							out.write(buffer, 0, read);
							done += read;
							// Progress is sent only when the per-mille value changes: with max
							// 50,000,000 one step is 50,000 bytes, roughly every third full 16 KB
							// buffer. Math.min holds the value at 1000 when more arrives than
							// expected, and max 0 gives 0.
							int permille = max > 0 ? (int) (Math.min(done, max) * 1000 / max) : 0;
							if (permille != lastPermille) {
								lastPermille = permille;
								progress(token, max, done);
							}
						}
					} finally {
						out.close();
						in.close();
					}
				} finally {
					connection.disconnect();
				}
				// renameTo returns false instead of throwing, so the failure is raised here.
				if (!part.renameTo(target))
					throw new IOException("cannot store " + target);
				// A side file packed as zip (an issue's metadata: its links, articles, pictures)
				// is unpacked into the folder, where the readers look for its files.
				if (i < urls.length - 1 && target.getName().endsWith(".zip"))
					FileUtil.unpack(target, folder);
			}
			// Post processors run outside the lock and before the final token check, on the files
			// as renamed and unpacked.
			for (Runnable processor : postProcessors)
				processor.run();
			synchronized (this) {
				if (run != token)
					return;
				// The marker, holding the main file's name, is written last, after every file and
				// post processor, and under the token check.
				DownloadManager.writeText(new File(folder, DownloadState.COMPLETE_MARKER),
						item.getMainFileName());
				item.setStatus(3, new DownloadProgress(toInt(done), toInt(done)));
				postProcessors.clear();
			}
			sendEnded(true);
		} catch (Throwable t) {
			// A failure in a run that was already stopped or replaced changes nothing, since that
			// stop has already cleaned up.
			synchronized (this) {
				if (run != token)
					return;
				// Removes every file of this download, finished ones too, so the next start begins
				// from zero.
				DownloadManager.deleteTree(folder);
				item.setStatus(0, null);
				postProcessors.clear();
			}
			sendEnded(false);
		}
	}

	private void progress(Object token, long max, long done) {
		synchronized (this) {
			if (run != token)
				return;
			// The status stays 2, with max and done clamped by toInt.
			item.setStatus(2, new DownloadProgress(toInt(max), toInt(done)));
		}
		sendEvent();
	}

	private static int toInt(long value) {
		// Clamps to the int range: 3,000,000,000 becomes 2,147,483,647.
		return (int) Math.min(value, Integer.MAX_VALUE);
	}

	private void sendEvent() {
		// The event carries only this controller, so listeners read its state when they run, which
		// may be newer than when the event was sent.
		final DownloadEvent event = new DownloadEvent(this);
		notifyListeners(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener l : listeners)
					l.onDownloadEvent(event);
			}
		});
	}

	private void sendEnded(final boolean finished) {
		sendEvent();
		// Counted now, after this download has left status 1 or 2, so it is not part of the count.
		final int count = manager.getActiveCount();
		notifyListeners(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener l : listeners)
					l.onDownloadStateChanged(finished, count);
			}
		});
	}

	private void notifyListeners(Runnable call) {
		// With no listeners nothing is posted, so a listener added later gets no earlier call.
		if (!listeners.isEmpty())
			mainHandler.post(call);
	}
}
