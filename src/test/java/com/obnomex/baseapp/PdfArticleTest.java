/*
 * Tests the article view, the HTML5 view and the picture gallery that open from a PdfActivity on
 * the stub's issue 1001, without starting the rest of the app. Setup registers the reader and
 * article activities with PdfModule, makes AsyncTasks run inline and copies only the issue files
 * the tests use into the app's files folder. It then builds the reader and waits until page 5 has
 * annotations. tap handles the first annotation of a kind and returns the intent that this
 * started; each follow-on screen is built from that intent. The main looper is idled so that
 * posted UI work runs before the assertions, and tearDown closes the reader.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.p4p.annotation.AnnotationSet.Annotation;
import com.obnomex.p4p.annotation.AnnotationSet.ArticleAnnotation;
import com.obnomex.p4p.annotation.AnnotationSet.Html5Annotation;
import com.obnomex.p4p.article.PdfArticles.JsonArticle;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.tracking.DefaultTracker;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfModule;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.util.speech.TtsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import de.sz.obnomex.R;

/** The PDF issue's article view, HTML5 view and picture gallery, opened from the reader on the stub's issue 1001. */
@RunWith(RobolectricTestRunner.class)
public class PdfArticleTest {

	Application app;
	PdfActivity reader;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Registration pairs PdfActivity with PdfArticleActivity, so an article tap in the reader
		// starts that article view.
		new PdfModule.ReaderRegistrar(app, PdfActivity.class).setArticleActivity(PdfArticleActivity.class).register();
		// AsyncTask work then runs on the calling thread, so loads finish before the call that
		// started them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File src = new File("stubs/data/pdf/issues/1001"), dir = new File(app.getFilesDir(), "issues/1001");
		for (String n : new String[]{"issue.pdf", "toc.json", "annotations.json", "radweg.jpg", "articles/30001.json", "articles/30201.json", "html5/umfrage/index.html"}) {
			// Parent folders are created first because Files.copy does not create them.
			new File(dir, n).getParentFile().mkdirs();
			Files.copy(new File(src, n).toPath(), new File(dir, n).toPath());
		}
		Intent i = new Intent(app, PdfActivity.class).putExtra(PdfReaderBaseActivity.EXTRA_FILE_PATH, new File(dir, "issue.pdf").getPath())
				.putExtra(PdfReaderBaseActivity.EXTRA_ISSUE_ID, 1001).putExtra(PdfReaderBaseActivity.EXTRA_RELEASE_DATE, 1797336000000L);
		reader = Robolectric.buildActivity(PdfActivity.class, i).setup().get();
		// Non-empty annotations on page 5 mark the reader as loaded; page 5 carries the HTML5 link
		// and page 0 the article links.
		assertTrue(AppRunner.waitFor(() -> reader.getAnnotationsForPage(5) != null && !reader.getAnnotationsForPage(5).isEmpty(), 10000));
	}

	@After
	public void tearDown() {
		reader.closeReader();
	}

	/** Taps the first link of this kind on the page; the screen it starts. */
	Intent tap(int page, Class<? extends Annotation> kind) {
		for (Annotation a : reader.getAnnotationsForPage(page)) {
			if (kind.isInstance(a)) {
				// handleAnnotation gets a one-element list and must report the link as handled;
				// the returned intent is null if nothing was started.
				assertTrue(reader.handleAnnotation(Collections.singletonList(a)));
				return shadowOf(reader).getNextStartedActivity();
			}
		}
		// Fails the test when the page has no annotation of the requested kind.
		throw new AssertionError("no link");
	}

	PdfArticleActivity openArticle() {
		Intent intent = tap(0, ArticleAnnotation.class);
		PdfArticleActivity av = Robolectric.buildActivity(PdfArticleActivity.class, intent).setup().get();
		// Idling lets the pager create its fragments, which shownArticle searches.
		shadowOf(Looper.getMainLooper()).idle();
		return av;
	}

	/** The web view of the article the pager shows. */
	WebView shownArticle(PdfArticleActivity av) {
		for (Fragment f : av.getSupportFragmentManager().getFragments()) {
			// Every fragment in the manager is cast to AVFragment, so another kind of fragment
			// there would throw.
			PdfArticleActivity.AVFragment a = (PdfArticleActivity.AVFragment) f;
			// Matches by identity against the article at the pager's current item.
			if (a.getCurrentArticle() == av.getArticles().get(av.articleViewPager.getCurrentItem()))
				return (WebView) a.getView();
		}
		throw new AssertionError("no article shown");
	}

	@Test
	public void tappingAnArticleOpensItsPageArticlesInTheArticleView() {
		PdfArticleActivity av = openArticle();
		assertEquals(2, av.getArticles().size());
		// the tapped article first, then the other one of its page
		assertEquals("30001", ((JsonArticle) av.getArticles().get(0)).getKey());
		assertEquals("30201", ((JsonArticle) av.getArticles().get(1)).getKey());
		assertEquals("2 Artikel auf dieser Seite", ((TextView) av.findViewById(R.id.pdf_page_art_top_title)).getText().toString());
		// the article template, its images resolving in the template's folder
		assertTrue(shadowOf(shownArticle(av)).getLastLoadDataWithBaseURL().data.contains("loadArticleData"));
		assertTrue(shadowOf(shownArticle(av)).getLastLoadDataWithBaseURL().baseUrl.endsWith("/avHtmlTemplate/"));
	}

	@Test
	public void swipingAndTheIndexDotsMoveBetweenArticles() {
		// The controller is kept so the test can pause and resume the same article view.
		ActivityController<PdfArticleActivity> controller = Robolectric.buildActivity(PdfArticleActivity.class, tap(0, ArticleAnnotation.class)).setup();
		PdfArticleActivity av = controller.get();
		ViewGroup dots = av.findViewById(R.id.pdf_page_art_root_view);
		// Jumps to article 1 without animation; the second dot must then be selected and the first
		// one not.
		av.articleViewPager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dots.getChildAt(1).isSelected());
		assertFalse(dots.getChildAt(0).isSelected());
		// back from a short leave, the article shown is the one tracked
		controller.pause().resume();
		// The tracker logs under DefaultTracker.TAG, and after resuming the last entry must name
		// the article being shown.
		List<ShadowLog.LogItem> tracked = ShadowLog.getLogsForTag(DefaultTracker.TAG);
		assertEquals("article 1 shown", tracked.get(tracked.size() - 1).msg);
		dots.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, av.articleViewPager.getCurrentItem());
	}

	@Test
	public void fontSizeChangeAppliesAndIsKeptForTheNextArticle() {
		PdfArticleActivity av = openArticle();
		av.fontSizeBtn.performClick();
		assertEquals(View.VISIBLE, av.fontSizeSettingsView.getVisibility());
		av.findViewById(R.id.fontSizeLarge).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The font size is applied by running setFontSizeByIndex(2) in the shown article, not by
		// reloading it.
		assertEquals("javascript:app.setFontSizeByIndex(2);", shadowOf(shownArticle(av)).getLastLoadedUrl());

		// A new article view opened by another tap must start with the large button activated,
		// because the level is kept app-wide in BaseApp.
		PdfArticleActivity next = openArticle();
		assertTrue(next.findViewById(R.id.fontSizeLarge).isActivated());
		assertEquals(2, BaseApp.getInstance().getSelectedFontLevel());
	}

	@Test
	public void bookmarkAndUnbookmarkShowTheirMessage() {
		PdfArticleActivity av = openArticle();
		av.bookmarkBtn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(av.bookmarkBtn.isActivated());
		// The bookmark is stored under group -1, issue 1001 and the tapped article's key 30001;
		// the test expects it not to be bookmarked before the click.
		assertTrue(CloudBookmarks.getInstance().isBookmarked(-1, 1001, "30001"));
		AlertDialog added = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.pdf_merk_added), shadowOf(added).getMessage().toString());
		added.dismiss();

		av.bookmarkBtn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(av.bookmarkBtn.isActivated());
		assertFalse(CloudBookmarks.getInstance().isBookmarked(-1, 1001, "30001"));
		assertEquals(app.getString(R.string.pdf_merk_removed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void shareSendsTheIssueDateAndTheArticleLinkAndIsTrackedFromAPhone() throws Exception {
		PdfArticleActivity av = openArticle();
		List<Map<String, String>> hits = new ArrayList<>();
		Field tracker = AnalyticsTracker.class.getDeclaredField("tracker");
		tracker.setAccessible(true);
		// A Tracker that records each hit replaces the static field through reflection; the field
		// is reset right after the click, before any assertion can fail.
		tracker.set(null, new Tracker() {
			@Override
			public void send(Map<String, String> hit) {
				hits.add(hit);
			}
		});
		av.shareBtn.performClick();
		tracker.set(null, null);
		// Robolectric's screen is a phone's
		assertEquals("Smartphone", hits.get(0).get("&cd6"));
		Intent chooser = shadowOf(av).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("15.12.2026"));
		// The shared text carries the link for document 1001 with the article key as the page
		// parameter.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("share?doc=1001&page=30001"));
	}

	@Test
	public void readAloudSpeaksTheArticleAndPauses() {
		PdfArticleActivity av = openArticle();
		TtsController.getInstance(av, "DEU").release();
		TtsController.getInstance(av, "DEU");
		// Releasing and reacquiring the controller gives a new engine, whose init listener the
		// test calls with SUCCESS; the speech button is shown only after that.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, av.speechBtn.getVisibility());

		av.speechBtn.performClick();
		String spoken = String.join(" ", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
		assertTrue(spoken, spoken.startsWith("Lokales") && spoken.contains("Stadtrat beschliesst neuen Radweg") && spoken.contains("Isarufer"));
		// while it is read (the test engine finishes at once), the button offers the pause
		String pause = app.getString(R.string.pdfArticleSpeechPauseBtnText);
		// Main-looper tasks run one at a time, for at most 50, and stop as soon as the pause label
		// appears, so the short speaking state is caught before the engine's finish resets it.
		for (int i = 0; i < 50 && !pause.equals(av.speechBtnText.getText().toString()); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(pause, av.speechBtnText.getText().toString());

		// A second click pauses: the label returns to the start text and the button is no longer
		// activated.
		av.speechBtn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.pdfArticleSpeechBtnText), av.speechBtnText.getText().toString());
		assertFalse(av.speechBtn.isActivated());
	}

	@Test
	public void articleImageOpensTheGalleryWhereATapTogglesTheCaption() {
		PdfArticleActivity av = openArticle();
		WebView article = shownArticle(av);
		// The openimage link names the picture and carries a URL-encoded description; the client
		// takes it and starts the picture view.
		assertTrue(shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, "openimage://radweg.jpg?description=Die%20k%C3%BCnftige%20Strecke"));
		Intent intent = shadowOf(av).getNextStartedActivity();
		PictureViewActivity pv = Robolectric.buildActivity(PictureViewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PictureViewActivity.PictureFragment picture = (PictureViewActivity.PictureFragment) pv.getSupportFragmentManager().getFragments().get(0);
		assertEquals("Die künftige Strecke", picture.descriptionView.getText().toString());
		assertTrue(new File(shadowOf(picture.webView).getLastLoadDataWithBaseURL().baseUrl.substring(7), "radweg.jpg").isFile());

		// Each tap toggles the caption, first to INVISIBLE and then back to VISIBLE.
		tap(picture);
		assertEquals(View.INVISIBLE, picture.descriptionView.getVisibility());
		tap(picture);
		assertEquals(View.VISIBLE, picture.descriptionView.getVisibility());
	}

	void tap(PictureViewActivity.PictureFragment picture) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a short tap, fed straight to the
		// fragment's touch handler.
		picture.onTouch(picture.webView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		picture.onTouch(picture.webView, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		// The clock is moved on 400 ms so that any handling the touch posted with a delay runs
		// before the caption is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void html5LinkOpensItsContentAndClosesBack() {
		Intent intent = tap(5, Html5Annotation.class);
		PdfHTML5Activity h5 = Robolectric.buildActivity(PdfHTML5Activity.class, intent).setup().get();
		WebView web = h5.findViewById(R.id.pdf_html5_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The HTML5 page is loaded from the copied issue folder by file URL, and the file must
		// exist at that URL's path.
		assertTrue(url, url.endsWith("/issues/1001/html5/umfrage/index.html") && new File(android.net.Uri.parse(url).getPath()).isFile());
		// a link that no app opens leaves the content shown
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nosuchapp://umfrage"));
		// Back closes the HTML5 view by finishing its activity.
		h5.onBackPressed();
		assertTrue(h5.isFinishing());
	}
}
