package com.obnomex.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obnomex.util.FileUtil;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Page-by-page download (PPD) of an issue: the issue directory (the PPD id) holds ppd.json,
 * which lists one single-page PDF part per page; the parts are fetched from the PPD group
 * (the base URL of the parts) with the token as query, the requested parts first and then the
 * rest in page order. After each part a broadcast tells the registered PPDListeners which parts
 * are there.
 */
public class PdfPPDService {

	public static final String ACTION_PPD_UPDATE = "com.obnomex.pdf.PPD_UPDATE";
	public static final String EXTRA_ID = "ppdId", EXTRA_AVAILABLE = "ppdAvailable", EXTRA_TOTAL = "ppdTotal", EXTRA_STATES = "ppdStates";

	/** Told of the parts that are there: count, total and one state per part. */
	public interface PPDListener {
		void onPageStatesChanged(int available, int total, boolean[] pageStates);
	}

	/** Hands the broadcasts for one PPD id to its listener. */
	public static class PPDBroadcastReceiver extends BroadcastReceiver {
		protected final String id;
		protected final PPDListener listener;

		public PPDBroadcastReceiver(String id, PPDListener listener) {
			this.id = id;
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (id != null && !id.equals(intent.getStringExtra(EXTRA_ID))) return;
			boolean[] states = intent.getBooleanArrayExtra(EXTRA_STATES);
			if (states != null) listener.onPageStatesChanged(intent.getIntExtra(EXTRA_AVAILABLE, 0), intent.getIntExtra(EXTRA_TOTAL, 0), states);
		}
	}

	/**
	 * Run after an issue's PDF is downloaded: a PDF protected with the key is opened with
	 * the key and written back without its protection, so that the reader can open it. A secure
	 * (page-by-page) download has no single PDF file and is left as it is; with keepOriginal the
	 * unprotected copy is written beside the file (name + ".open") instead of replacing it.
	 */
	public static class PdfPreparer implements Runnable {
		protected final File file;
		protected final String key, keyId;
		protected final boolean secure, keepOriginal;

		public PdfPreparer(File file, String key, String keyId, boolean secure, boolean keepOriginal) {
			this.file = file;
			this.key = key;
			this.keyId = keyId;
			this.secure = secure;
			this.keepOriginal = keepOriginal;
		}

		@Override
		public void run() {
			if (secure || file == null || !file.isFile()) return;
			PDDocument doc = null;
			try {
				doc = PDDocument.load(file, key != null ? key : "");
				if (!doc.isEncrypted()) return;
				doc.setAllSecurityToBeRemoved(true);
				File open = new File(file.getPath() + ".open");
				doc.save(open);
				doc.close();
				doc = null;
				if (!keepOriginal && !open.renameTo(file)) open.delete();
			} catch (Throwable t) {
			} finally {
				try { if (doc != null) doc.close(); } catch (Throwable t) {}
			}
		}
	}

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** Parts waiting for download, per PPD id, in the order they are fetched. */
	private static final Map<String, LinkedHashSet<Integer>> queues = new HashMap<String, LinkedHashSet<Integer>>();

	public static PPDBroadcastReceiver register(Context ctx, String id, PPDListener listener) {
		PPDBroadcastReceiver r = new PPDBroadcastReceiver(id, listener);
		IntentFilter filter = new IntentFilter(ACTION_PPD_UPDATE);
		if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
		else ctx.registerReceiver(r, filter);
		return r;
	}

	/** Fetches the given parts before all others; -1 entries are skipped. */
	public static void requestPages(Context ctx, String id, String group, String token, String options, int[] parts) {
		synchronized (queues) {
			LinkedHashSet<Integer> q = queues.get(id);
			LinkedHashSet<Integer> first = new LinkedHashSet<Integer>();
			for (int p : parts) if (p >= 0) first.add(p);
			if (q != null) first.addAll(q);
			queues.put(id, first);
		}
		schedule(ctx.getApplicationContext(), id, group, token);
	}

	/** Queues every missing part; with notifyNow the listeners hear the current state at once. */
	public static void startUpdates(Context ctx, String id, String group, String token, String options, boolean notifyNow) {
		File dir = new File(id);
		String[] files = partFiles(dir);
		if (files == null) return;
		synchronized (queues) {
			LinkedHashSet<Integer> q = queues.get(id);
			if (q == null) queues.put(id, q = new LinkedHashSet<Integer>());
			for (int i = 0; i < files.length; i++) if (!new File(dir, files[i]).exists()) q.add(i);
		}
		if (notifyNow) broadcast(ctx.getApplicationContext(), id, dir, files);
		schedule(ctx.getApplicationContext(), id, group, token);
	}

	protected static String[] partFiles(File dir) {
		try {
			JSONArray list = new JSONObject(FileUtil.readText(new File(dir, "ppd.json"))).getJSONArray("pages");
			String[] r = new String[list.length()];
			for (int i = 0; i < r.length; i++) r[i] = list.getJSONObject(i).getString("file");
			return r;
		} catch (Throwable t) {
			return null;
		}
	}

	protected static void schedule(final Context ctx, final String id, final String group, final String token) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				File dir = new File(id);
				String[] files = partFiles(dir);
				if (files == null) return;
				while (true) {
					Integer part;
					synchronized (queues) {
						LinkedHashSet<Integer> q = queues.get(id);
						if (q == null || q.isEmpty()) return;
						part = q.iterator().next();
						q.remove(part);
					}
					if (part >= files.length) continue;
					File target = new File(dir, files[part]);
					if (target.exists() || download(group + files[part] + (token != null ? "?token=" + token : ""), target))
						broadcast(ctx, id, dir, files);
				}
			}
		});
	}

	protected static boolean download(String url, File target) {
		File tmp = new File(target.getPath() + ".part");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new URL(url).openStream();
			out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			out.close();
			out = null;
			return tmp.renameTo(target);
		} catch (Throwable t) {
			tmp.delete();
			return false;
		} finally {
			try { if (in != null) in.close(); } catch (Throwable t) {}
			try { if (out != null) out.close(); } catch (Throwable t) {}
		}
	}

	/** Synchronized, so that the parts' states are sent in the order they were read. */
	protected static synchronized void broadcast(Context ctx, String id, File dir, String[] files) {
		boolean[] states = new boolean[files.length];
		int available = 0;
		for (int i = 0; i < files.length; i++) {
			states[i] = new File(dir, files[i]).exists();
			if (states[i]) available++;
		}
		Intent i = new Intent(ACTION_PPD_UPDATE);
		i.setPackage(ctx.getPackageName());
		i.putExtra(EXTRA_ID, id).putExtra(EXTRA_AVAILABLE, available).putExtra(EXTRA_TOTAL, files.length).putExtra(EXTRA_STATES, states);
		ctx.sendBroadcast(i);
	}
}
