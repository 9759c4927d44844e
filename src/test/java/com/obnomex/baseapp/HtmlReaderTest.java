/*
 * Drives the HTML reader end to end under Robolectric. Each test starts the stub server and the
 * app, and waits until the catalog holds issue 2001. The reader is then opened either through the
 * kiosk or by building an HtmlActivity from a ReaderLauncher intent over a copy of the stub's
 * issue folder. A link tap is simulated by calling the page's WebViewClient directly: the page is
 * reported as finished, then the client is asked whether it overrides the URL. The current page's
 * WebView is found through the pager adapter's current view. openIssue must run before tap
 * resolves relative paths, because it sets issueDir.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.Tracker;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.html.BaseHtmlPagerAdapter;
import com.obnomex.html.ReaderLauncher;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.model.Issue;
import com.obnomex.stub.StubServer;
import com.obnomex.util.speech.TtsController;

import de.sz.obnomex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The HTML reader's jobs, run through the whole app against the server stub (issue 2001). */
@RunWith(RobolectricTestRunner.class)
public class HtmlReaderTest {

    /**
     * Started fresh for each test and stopped in stopServer, so no test sees another's server
     * state.
     */
    private StubServer server;
    private MainActivity main;
    /**
     * Set by openIssue; tap and the modal-browser test resolve relative link paths against it, so
     * it is null until an issue has been opened.
     */
    private File issueDir;

    @Before
    public void startApp() throws Exception {
        server = StubServer.start();
        main = AppRunner.launch();
        // State, catalog and issue arrive asynchronously, so each link of the chain is
        // null-checked; the wait gives up after 30 s and fails the assertion.
        assertTrue("catalog loaded", AppRunner.waitFor(() -> App.getInstance().getState() != null
                && App.getInstance().getState().getCatalog() != null
                && App.getInstance().getState().getCatalog().getIssue(2001) != null, 30000));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void openingAnIssueInHtmlModeShowsItsFirstSection() throws Exception {
        assertTrue(AppRunner.waitFor(() -> main.getCurrentFragment() instanceof KioskFragment
                && ((KioskFragment) main.getCurrentFragment()).selectedDocSet != null, 30000));
        KioskFragment kiosk = (KioskFragment) main.getCurrentFragment();
        BaseApp.getInstance().changeAppMode(true); // what the kiosk's HTML switch does
        // The mode change replaces the selection asynchronously, so the test waits until the
        // selected item is the HTML one before reading it.
        assertTrue(AppRunner.waitFor(() -> kiosk.selectedDocSet != null && kiosk.getSelectedDocSet().getItem().isHtml(), 10000));
        Issue issue = kiosk.getSelectedDocSet().getItem();
        // The first tap on the cover starts the download, and the test waits for status 3, which
        // its message calls downloaded. The second tap, on the downloaded issue, opens the reader
        // instead.
        kiosk.coverImage.performClick();
        assertTrue("downloaded", AppRunner.waitFor(() -> App.getInstance().getDownloadAdd(issue).getStatus() == 3, 30000));
        kiosk.coverImage.performClick();

        // Robolectric records a started activity instead of running it, so the reader is built by
        // hand from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), intent.getComponent().getClassName());
        HtmlActivity reader = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        // The pager adapter and the section bar fill asynchronously after setup; both must be
        // ready before section 0 can be checked.
        assertTrue(AppRunner.waitFor(() -> reader.getPageAdapter() instanceof HtmlPagerAdapter && !reader.ressortItems.isEmpty(), 10000));
        Section first = reader.getReaderApp().getSections().get(0);
        assertEquals(0, pager(reader).getCurrentItem());
        assertTrue(reader.ressortItems.get(0).textView.isActivated());
        // The section is loaded with loadDataWithBaseURL, and its base URL is a full path, so only
        // its ending is compared with the first section's file name.
        assertTrue(shadowOf(currentWebView(reader)).getLastLoadDataWithBaseURL().baseUrl.endsWith(first.getFileName()));
    }

    @Test
    public void theSectionBarSwitchesSectionsAndThePageViewIsTracked() throws Exception {
        // Reflection swaps AnalyticsTracker's static tracker for a Tracker that only records
        // screen names, so the page-view report can be read back.
        List<String> screens = new ArrayList<>();
        Field tracker = AnalyticsTracker.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        tracker.set(null, new Tracker() {
            @Override
            public void setScreenName(String name) {
                screens.add(name);
            }
        });
        HtmlActivity reader = openIssue();
        // Clicking the second section entry must move the pager to page 1, move the activated mark
        // from entry 0 to entry 1, and report the screen "Page: 1".
        reader.ressortItems.get(1).itemView.performClick();
        // The condition is never true, so the wait only serves as a 200 ms pause for posted work.
        AppRunner.waitFor(() -> false, 200);
        // The static field is reset before any assertion, so a failing assertion cannot leave the
        // fake tracker in place for later tests.
        tracker.set(null, null);
        assertEquals(1, pager(reader).getCurrentItem());
        assertTrue(reader.ressortItems.get(1).textView.isActivated());
        assertFalse(reader.ressortItems.get(0).textView.isActivated());
        assertTrue(screens.contains("Page: 1"));
    }

    @Test
    public void anArticleLinkOpensTheArticleAndBackReturnsThroughTheHistory() throws Exception {
        HtmlActivity reader = openArticle("titel/a101.html");
        // Tapping a sibling article replaces the shown article. Each back press then steps one
        // entry back: first to a101, then out of the article view to the section pager, where the
        // top bar is visible again.
        tap(currentWebView(reader), "titel/a102.html");
        AppRunner.waitFor(() -> false, 200);
        assertEquals("a102", ((ArticlePage) reader.getPageAdapter()).getCurrentArticle().getId());

        reader.onBackPressed();
        AppRunner.waitFor(() -> false, 200);
        assertEquals("a101", ((ArticlePage) reader.getPageAdapter()).getCurrentArticle().getId());

        reader.onBackPressed();
        AppRunner.waitFor(() -> false, 200);
        assertTrue(reader.getPageAdapter() instanceof HtmlPagerAdapter);
        assertEquals(View.VISIBLE, reader.topBarView.getVisibility());
    }

    @Test
    public void aModalBrowserLinkLoadsItsTargetInThePage() throws Exception {
        HtmlActivity reader = openArticle("titel/a101.html");
        WebView article = currentWebView(reader);
        // The article file is read as written, so the test taps the modal-browser link exactly as
        // the issue ships it.
        String html = new String(Files.readAllBytes(new File(issueDir, "titel/a101.html").toPath()), "UTF-8");
        // The pattern captures the whole href value that starts with the modal-browser scheme, up
        // to its closing quote.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"(obnomex://modal-browser[^\"]*)\"").matcher(html);
        assertTrue(link.find());
        // its target, "./a102.html", lies in the article's folder
        assertTrue(tap(article, link.group(1).replace("&amp;", "&")));
        String a102 = "file://" + new File(issueDir, "titel/a102.html").getAbsolutePath();
        assertEquals(a102, shadowOf(article).getLastLoadedUrl());
        // without a target the link is taken and nothing is loaded
        assertTrue(tap(article, "obnomex://modal-browser"));
        assertEquals(a102, shadowOf(article).getLastLoadedUrl());
    }

    @Test
    public void anAttachmentLinkShowsTheAttachments() throws Exception {
        HtmlActivity reader = openIssue();
        // Unlike an article, this tap switches the reader to an AttachmentPagerAdapter, which
        // loads the file by URL rather than as data.
        assertTrue(tap(currentWebView(reader), "titel/grafik.html"));
        AppRunner.waitFor(() -> false, 200);
        assertTrue(reader.getPageAdapter() instanceof AttachmentPagerAdapter);
        assertTrue(shadowOf(currentWebView(reader)).getLastLoadedUrl().endsWith("titel/grafik.html"));
    }

    @Test
    public void shareBookmarkReadAloudAndFontSizeActOnTheCurrentArticle() throws Exception {
        HtmlActivity reader = openArticle("titel/a101.html");
        Issue issue = App.getInstance().getState().getCatalog().getIssue(2001);

        reader.shareButton.performClick();
        // Share starts a chooser; the actual ACTION_SEND intent is wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("a101.html"));

        // The starting bookmark state is read rather than assumed, so the test only checks that
        // one click flips it, both in CloudBookmarks and on the button.
        boolean bookmarked = CloudBookmarks.getInstance().isBookmarked(issue.getGroupId(), issue.getId(), "a101");
        reader.bookmarkButton.performClick();
        AppRunner.waitFor(() -> false, 200);
        assertNotEquals(bookmarked, CloudBookmarks.getInstance().isBookmarked(issue.getGroupId(), issue.getId(), "a101"));
        assertNotEquals(bookmarked, reader.bookmarkButton.isActivated());
        // The message treats an empty change list as the bookmark having been sent to the stub
        // server.
        assertTrue("sent to the server", AppRunner.waitFor(() -> CloudBookmarks.getInstance().getChanges().isEmpty(), 10000));

        // a fresh speech engine for this test, reported ready
        TtsController.getInstance(reader, "DEU").release();
        TtsController.getInstance(reader, "DEU");
        // The test fires the init listener of the newest shadow TextToSpeech itself with SUCCESS,
        // so that the controller treats the engine as ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppRunner.waitFor(() -> false, 200);
        reader.speechButton.performClick();
        // Spoken chunks are joined, so the check holds even if the article is spoken as several
        // utterances.
        assertTrue(String.join(" ", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList())
                .contains("Der Stadtrat hat am Montag den Haushalt"));

        reader.fontSizeButton.performClick();
        assertEquals(View.VISIBLE, reader.fontSizeSettings.getVisibility());
        reader.findViewById(R.id.fontSizeLarge).performClick();
        AppRunner.waitFor(() -> false, 200);
        // Tapping the large button sets the app-wide font level to 2.
        assertEquals(2, BaseApp.getInstance().getSelectedFontLevel());
        WebView article = currentWebView(reader);
        assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().baseUrl.endsWith("titel/a101.html"));
        // The article is reloaded as data under its own base URL, and the new data carries the
        // font-size value checked here.
        assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("font-size:100%"));
    }

    @Test
    public void mailtoAndExternalLinksLeaveThroughAnIntent() throws Exception {
        HtmlActivity reader = openIssue();
        WebView section = currentWebView(reader);
        // The client takes the mailto link and hands it on as an ACTION_SENDTO intent with the
        // same URI as data.
        assertTrue(tap(section, "mailto:leserbriefe@example.com"));
        Intent mail = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:leserbriefe@example.com", mail.getDataString());

        // A market link leaves the app through ACTION_VIEW with its URI unchanged.
        assertTrue(tap(section, "market://details?id=de.sz.obnomex"));
        Intent market = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=de.sz.obnomex", market.getDataString());
    }

    // --- helpers ---

    /** Opens issue 2001 from its folder as the launcher does after the download. */
    private HtmlActivity openIssue() throws Exception {
        // Issue 2001 is passed as the book source along with the folder, as the launcher receives
        // them after a download.
        Issue issue = App.getInstance().getState().getCatalog().getIssue(2001);
        issueDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "html2001");
        // copy never overwrites a file that already exists, so a repeated call within one test
        // keeps the copied files as they are.
        copy(new File("stubs/data/html/issues/2001"), issueDir);
        Intent intent = ReaderLauncher.createBuilder(RuntimeEnvironment.getApplication(), issueDir).setBookSource(issue).getIntent();
        HtmlActivity reader = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        // The wait covers the adapter, the section bar and a loaded web view; tap needs that web
        // view's client.
        assertTrue("first section shown", AppRunner.waitFor(() -> reader.getPageAdapter() instanceof HtmlPagerAdapter
                && !reader.ressortItems.isEmpty() && currentWebView(reader) != null, 10000));
        return reader;
    }

    private HtmlActivity openArticle(String file) throws Exception {
        HtmlActivity reader = openIssue();
        // The path is relative to issueDir, and tap resolves it inside the copied folder.
        assertTrue(tap(currentWebView(reader), file));
        AppRunner.waitFor(() -> false, 200);
        assertTrue(reader.getPageAdapter() instanceof ArticlePage);
        // The top bar is hidden while an article is shown; the history test checks that it returns
        // after back.
        assertEquals(View.GONE, reader.topBarView.getVisibility());
        return reader;
    }

    /** The page finishes loading, then the reader taps the link (a path in the issue folder or a URL). */
    private boolean tap(WebView view, String link) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The page is reported as finished first, as in a real session. A web view that never
        // loaded a URL is reported as about:blank.
        client.onPageFinished(view, view.getUrl() != null ? view.getUrl() : "about:blank");
        String url = link.contains(":") ? link : "file://" + new File(issueDir, link).getAbsolutePath();
        // Returns whether the client took the link itself instead of letting the WebView load it.
        return client.shouldOverrideUrlLoading(view, url);
    }

    private static ViewPager pager(HtmlActivity reader) {
        return (ViewPager) reader.findViewById(R.id.htmlViewPager);
    }

    private static WebView currentWebView(HtmlActivity reader) {
        // Returns null while the adapter has no current view yet, so the callers' waits can poll
        // it before the page exists.
        View current = ((BaseHtmlPagerAdapter) reader.getPageAdapter()).getCurrentView();
        return current == null ? null : BaseHtmlPagerAdapter.findWebView(current);
    }

    /**
     * Copies a tree recursively, creating each directory with mkdirs and skipping files that
     * already exist at the target.
     */
    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else if (!to.exists()) {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
