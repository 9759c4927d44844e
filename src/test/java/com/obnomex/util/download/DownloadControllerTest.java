/*
 * Serves an issue's meta.json and a 300000-byte PDF from a local HttpServer, where the first PDF
 * request stalls after 100000 bytes. It checks that a multi-download reports progress, that stop
 * resets the status to 0 and removes the folder, and that a retry finishes with status 3 and
 * byte-identical files. It also checks that the listener hears each start and end in order, and
 * that a new init of the DownloadManager finds the finished download again.
 */
package com.obnomex.util.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.util.download.core.DownloadController;
import com.obnomex.util.download.core.DownloadListener;
import com.obnomex.util.download.core.DownloadManager;
import com.obnomex.util.download.event.DownloadEvent;
import com.obnomex.util.download.state.DownloadState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {

	@Test
	public void downloadsIssueFilesWithProgressAndStopsAndRetries() throws Exception {
		final byte[] pdf = new byte[300000];
		// The cast wraps, so the bytes repeat 0 to 255 (i = 256 gives 0). A file written with
		// bytes shifted or lost fails assertArrayEquals.
		for (int i = 0; i < pdf.length; i++)
			pdf[i] = (byte) i;
		final CountDownLatch release = new CountDownLatch(1);
		// A one-element array, so the handler lambda can count requests.
		final int[] pdfRequests = {0};
		// Port 0 lets the system choose a free port. The real port is read back for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/issues/7/meta.json", exchange -> {
			byte[] body = "{\"pages\":2}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/issues/7/issue.pdf", exchange -> {
			// Announces the full length even though the first request sends only part of it.
			exchange.sendResponseHeaders(200, pdf.length);
			OutputStream out = exchange.getResponseBody();
			try {
				out.write(pdf, 0, 100000);
				out.flush();
				// the first request stalls half-way until the test has stopped it
				if (pdfRequests[0]++ == 0)
					release.await(10, TimeUnit.SECONDS);
				// After stop, writing to the closed connection throws, and the catch below absorbs
				// that.
				out.write(pdf, 100000, pdf.length - 100000);
			} catch (Exception e) {
				// the client went away
			}
			exchange.close();
		});
		server.start();
		try {
			DownloadManager.init(RuntimeEnvironment.getApplication(), new DownloadManager.Config());
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/issues/7/";
			DownloadState item = DownloadManager.getInstance().createMultiDownload("7",
					new String[] {base + "meta.json", base + "issue.pdf"}, "Ausgabe 7", pdf.length);
			final List<String> heard = new ArrayList<String>();
			DownloadController task = item.getTask(true);
			task.addListener(new DownloadListener() {
				public void onDownloadStarted(DownloadController controller) {
					heard.add("started");
				}
				public void onDownloadStateChanged(boolean changed, int count) {
					heard.add("ended " + changed + " " + count);
				}
				public void onDownloadEvent(DownloadEvent event) {
					assertEquals("7", event.getTask().getKey());
				}
			});

			assertTrue(task.start());
			// Status 2 with at least 100000 bytes of progress means the first part arrived and the
			// server is stalled.
			waitFor(item, 2, 100000);
			assertEquals(pdf.length, item.getProgress().getMax());
			// Stopping comes before release, so the stalled handler then writes into a connection
			// the client has already closed.
			task.stop();
			release.countDown();
			assertEquals(0, item.getStatus());
			assertFalse(item.getFolder().exists());

			// retry: the whole issue arrives
			assertTrue(task.start());
			// Status 3 ends the wait. A progress of 0 skips the progress check.
			waitFor(item, 3, 0);
			assertEquals(item.getProgress().getMax(), item.getProgress().getValue());
			assertArrayEquals(pdf, Files.readAllBytes(item.getFile().toPath()));
			assertEquals(new File(DownloadManager.getInstance().getDirectory(), "7/issue.pdf"), item.getFile());
			assertTrue(new File(item.getFolder(), "meta.json").exists());
			// start returns false once the download has finished.
			assertFalse(task.start());

			// Listener callbacks arrive on the main looper, so it is idled before heard is read.
			// "ended false 0" follows the stop and "ended true 0" the completed retry.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("[started, ended false 0, started, ended true 0]", heard.toString());

			// a new start of the app knows the finished download again
			DownloadManager.init(RuntimeEnvironment.getApplication(), new DownloadManager.Config());
			assertEquals(3, DownloadManager.getInstance().getDownloads().iterator().next().getStatus());
		} finally {
			server.stop(0);
		}
	}

	/** Waits up to 10 s for the status with at least the given progress. */
	private static void waitFor(DownloadState item, int status, int progress) throws InterruptedException {
		// Polls every 10 ms and fails with the current status after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!(item.getStatus() == status && (progress == 0
				|| item.getProgress() != null && item.getProgress().getValue() >= progress))) {
			assertTrue("status " + item.getStatus(), System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
