/*
 * Drives the brochure web page's JavaScript bridge against the stub server. One test downloads a
 * brochure, waits for the page to be told, checks the stored files and opens the brochure offline
 * with no network. The other test checks the error report of a failed download and the bridge's
 * share and close calls. waitForReport polls the web view's last loaded URL while turning the main
 * looper.
 */
package app.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.web.document.loader.DocumentLoader;

import com.obnomex.baseapp.AppSettings;
import com.obnomex.baseapp.weekli.WeekliOfflineViewerActivity;
import com.obnomex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DocumentBrowserTest {

	private FragmentActivity activity;
	private WebView webView;
	private DocumentBrowser.DocumentBridge bridge;

	@Before
	public void openBrochurePage() {
		// Started before the activity, so the loader's first request reaches the stub.
		StubServer.start();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		webView = new WebView(activity);
		DocumentLoader.builder().config().activity(activity).webView(webView).url("?mode=app").start();
		// The bridge is the object the loader registered under this JavaScript name.
		bridge = (DocumentBrowser.DocumentBridge) shadowOf(webView).getJavascriptInterface("WeekliWebInterface");
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	/** The page's report of the download's end, once the download has ended. */
	private String waitForReport() throws InterruptedException {
		// Up to 100 rounds of 50 ms, about 5 s. Each round idles the main looper so posted work
		// runs, and the loop ends once a "javascript:" URL has been loaded.
		for (int i = 0; i < 100 && !shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returns the last URL even after a timeout, so the caller's assertion reports what was
		// loaded.
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void downloadedBrochureOpensOfflineFromItsId() throws Exception {
		// The relative "?mode=app" passed to the loader resolves to index.html under this base.
		String base = AppSettings.load().serverUrl + "weekli/";
		assertEquals(base + "index.html?mode=app", shadowOf(webView).getLastLoadedUrl());

		bridge.downloadDocument(base + "brochures/101.json", 0);
		assertEquals("javascript:WeekliWebInterface.documentDidFinishDownload(101)", waitForReport());
		File stored = new File(activity.getFilesDir(), "weekli/brochures/101");
		// The download stores the brochure's page and image under the app's files directory, in a
		// folder named by its id.
		assertTrue(new File(stored, "index.html").isFile() && new File(stored, "page-1.png").isFile());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline for the viewer.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Intent intent = new Intent(activity, WeekliOfflineViewerActivity.class).putExtra("brochureIdTag", 101).putExtra("productTypeTag", 0);
		WeekliOfflineViewerActivity viewer = Robolectric.buildActivity(WeekliOfflineViewerActivity.class, intent).setup().get();
		WebView offline = viewer.findViewById(de.sz.obnomex.R.id.wvOfflineBrochure);
		// Offline, the viewer loads the stored index.html as a file URL.
		assertEquals("file://" + new File(stored, "index.html").getAbsolutePath(), shadowOf(offline).getLastLoadedUrl());
	}

	@Test
	public void failedDownloadIsReportedToThePageAndBridgeSharesAndCloses() throws Exception {
		bridge.downloadDocument(AppSettings.load().serverUrl + "weekli/brochures/999.json", 0);
		// Only the start of the error call is checked, not its arguments.
		assertTrue(waitForReport().startsWith("javascript:WeekliWebInterface.documentDidFinishDownloadWithError("));

		bridge.shareLink("http://example.invalid/b/1", "Prospekt", null, 0, 0);
		// The next started activity is the chooser, and the share intent itself is inside it under
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the title, a space and the link.
		assertEquals("Prospekt http://example.invalid/b/1", share.getStringExtra(Intent.EXTRA_TEXT));

		bridge.closeBrochureViewer();
		// Closing the viewer finishes the hosting activity.
		assertTrue(activity.isFinishing());
	}
}
