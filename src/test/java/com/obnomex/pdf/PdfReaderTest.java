/*
 * Runs the PDF reader activity under Robolectric on issue 1001, whose files are copied from the
 * data folder into the app's storage, and checks paging in portrait and landscape, the overlay's
 * thumbnails and index, links, zoom, sharing, saved pages, search and the tablet page grid. Each
 * test first calls openIssue1001, which copies the files, builds the intent and waits until the
 * reader reports its first page and its shown pages. Page changes take effect only once the main
 * looper runs, so the tests idle it before reading getPageItemsForPages. tearDown closes whatever
 * reader the test opened.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.baseapp.AppRunner;
import com.obnomex.baseapp.PdfActivity;
import com.obnomex.p4p.annotation.AnnotationSet.Annotation;
import com.obnomex.p4p.annotation.AnnotationSet.PageLinkAnnotation;
import com.obnomex.p4p.annotation.AnnotationSet.UrlAnnotation;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import de.sz.obnomex.R;

/** The PDF reader on the stub's issues (stubs/data/pdf/issues). */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {

	/**
	 * A relative path, so it resolves against the directory the tests are run from.
	 */
	static final File DATA = new File("stubs/data/pdf/issues");

	Application app;
	PdfActivity reader;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs before every test because Robolectric gives each test a new application.
		new PdfModule.ReaderRegistrar(app, PdfActivity.class).register();
	}

	@After
	public void tearDown() {
		// Null when a test failed before open built the activity, for example on a missing data
		// file.
		if (reader != null) reader.closeReader();
	}

	/**
	 * Copies DATA/from/<name> to filesDir/to/<name> for each name. Files.copy without options
	 * throws if the target already exists, so a name can be copied only once into a directory. The
	 * result of mkdirs is ignored, so an existing directory is accepted.
	 */
	File copy(String from, String to, String... names) throws Exception {
		File dir = new File(app.getFilesDir(), to);
		dir.mkdirs();
		for (String n : names) Files.copy(new File(DATA, from + "/" + n).toPath(), new File(dir, n).toPath());
		return dir;
	}

	PdfActivity open(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume and makes it visible. Pages
		// load afterwards, so the reader is polled for up to 30 s until page item 0 and the list
		// of shown pages both exist.
		reader = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
		assertTrue(AppRunner.waitFor(() -> reader.getPageItem(0) != null && reader.getPageItemsForPages() != null, 30000));
		return reader;
	}

	PdfActivity openIssue1001() throws Exception {
		File dir = copy("1001", "issues/1001", "issue.pdf", "toc.json", "annotations.json");
		// The reader gets the PDF's path, issue id 1001 and the title "Tagblatt" as extras.
		Intent i = new Intent(app, PdfActivity.class).putExtra(PdfReaderBaseActivity.EXTRA_FILE_PATH, new File(dir, "issue.pdf").getPath())
				.putExtra(PdfReaderBaseActivity.EXTRA_ISSUE_ID, 1001).putExtra(PdfReaderBaseActivity.EXTRA_TITLE, "Tagblatt");
		return open(i);
	}

	/** The word beneath an icon of the overlay's top bar. */
	TextView word(int icon) {
		// Assumes the icon and its word share a parent, with the word as that parent's second
		// child (index 1).
		return (TextView) ((ViewGroup) reader.findViewById(icon).getParent()).getChildAt(1);
	}

	/** Taps an icon of the overlay, sees its panel shown over the page and taps the panel's button. */
	void tapInPanel(int icon, int panel, int button) {
		// Checks that the panel opens over the page and that the button then closes it again.
		reader.findViewById(icon).performClick();
		assertTrue(reader.findViewById(panel).isShown());
		reader.findViewById(button).performClick();
		assertFalse(reader.findViewById(panel).isShown());
	}

	@Test
	public void portraitShowsSinglePagesForwardAndBack() throws Exception {
		openIssue1001();
		// Portrait gives one item per page, so the issue has 6 pages.
		assertEquals(6, reader.getPageCount());
		// Passing false jumps straight to the item without a smooth scroll. Idling the looper then
		// applies the change.
		reader.pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[]{1}, reader.getPageItemsForPages());
		reader.pager.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[]{0}, reader.getPageItemsForPages());
		// Item 2's table-of-contents label comes from the copied toc.json.
		assertEquals("Lokales", reader.tocLabelAt(2));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapePairsPagesIntoSpreads() throws Exception {
		openIssue1001();
		// Six pages in 4 items fits a layout of page 0 alone, then the pairs 1–2 and 3–4, then
		// page 5 alone. Item 1 showing {1, 2} bears this out.
		assertEquals(4, reader.getPageCount());
		reader.pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[]{1, 2}, reader.getPageItemsForPages());
		// For the same item the two methods give different numbers: getViewPageIndexes returns {2,
		// 3} where getPageItemsForPages returns {1, 2}.
		assertArrayEquals(new int[]{2, 3}, reader.getViewPageIndexes());
	}

	@Test
	public void thumbnailStripAndIndexOpenAPage() throws Exception {
		openIssue1001();
		reader.showOverlay();
		assertTrue(reader.isOverlayVisible());
		// the top bar fits the phone: its last icon inside the row, room for the title
		View last = (View) reader.findViewById(R.id.pdfNavigationOverlayShareBtn).getParent();
		assertTrue(last.getRight() <= ((View) last.getParent()).getWidth() && reader.getOverlayHelper().titleView.getWidth() > 0);
		// each icon shows its word
		for (int icon : new int[]{R.id.search_button, R.id.bookmark_button, R.id.share_button, R.id.zoom_button, R.id.navigation_button, R.id.pdfNavigationOverlayShareBtn})
			assertTrue(word(icon).isShown() && word(icon).getText().length() > 0);
		// a phone's footer toggles the strip, the tablets' page grid stays away
		reader.findViewById(R.id.pdfThumbsToggleBtn).performClick();
		// On a phone the toggle leaves the page grid hidden. tabletFooterTogglesThePageGrid checks
		// the opposite on sw600dp.
		assertFalse(reader.findViewById(R.id.pdfOverlayThumbsGridView).isShown());
		// with the strip shown, another icon opens its own panel, and the strip stays
		reader.findViewById(R.id.zoom_button).performClick();
		assertTrue(reader.findViewById(R.id.zoom_panel).isShown() && reader.getOverlayHelper().thumbnailStrip.isShown());
		// A click at strip position 3 opens page item 3, without the overlay being closed first.
		reader.getOverlayHelper().thumbnailStrip.performItemClick(null, 3, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[]{3}, reader.getPageItemsForPages());

		reader.getOverlayHelper().openActivityIcon.performClick();
		// The index activity is started for a result, and the intent carries the pages shown at
		// that moment.
		Intent index = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertArrayEquals(new int[]{3}, index.getIntArrayExtra(PdfReaderBaseActivity.EXTRA_CURRENT_PAGES));
		// The index activity is built from the very intent the reader sent.
		PdfIndexActivity grid = Robolectric.buildActivity(PdfIndexActivity.class, index).setup().get();
		grid.onItemClick(null, null, 4, 0);
		// The grid's result is handed to the reader by hand. Its data is null, yet the reader ends
		// on page 4.
		reader.onActivityResult(8922, shadowOf(grid).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[]{4}, reader.getPageItemsForPages());
	}

	@Test
	public void pageLinkAndUrlLinkAreFollowed() throws Exception {
		openIssue1001();
		// Keeps the last page link and the last URL annotation on page 0. If either kind is
		// missing, the variable stays null and is passed on inside the singleton list.
		Annotation pageLink = null, url = null;
		for (Annotation a : reader.getAnnotationsForPage(0)) {
			if (a instanceof PageLinkAnnotation) pageLink = a;
			if (a instanceof UrlAnnotation) url = a;
		}
		// handleAnnotation returns true when it acted on the annotation. Here the page link leads
		// to item 2.
		assertTrue(reader.handleAnnotation(Collections.singletonList(pageLink)));
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[]{2}, reader.getPageItemsForPages());
		assertTrue(reader.handleAnnotation(Collections.singletonList(url)));
		// The URL link starts an ACTION_VIEW intent for the link's address instead of moving the
		// pager.
		Intent view = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/abo", view.getDataString());
		// annotations.json gives page 4 exactly one annotation.
		assertEquals(1, reader.getAnnotationsForPage(4).size());
	}

	@Test
	public void zoomInAndOutOnTheCurrentPage() throws Exception {
		openIssue1001();
		// The PdfView is taken from the current fragment before any zooming, so both zoom checks
		// read the same view.
		PdfView view = ((PdfViewPageFragment) reader.pagerAdapter.currentFragment).getPdfView();
		reader.showOverlay();
		// a tap on the icon's word reaches the icon
		AppRunner.touch(word(R.id.zoom_button));
		assertTrue(reader.findViewById(R.id.zoom_panel).isShown());
		reader.findViewById(R.id.zoom_in_button).performClick();
		// One zoom-in step takes the view above scale 1.
		assertTrue(view.getZoom() > 1f);
		// The overlay is shown again so that tapInPanel can reach the zoom icon.
		reader.showOverlay();
		tapInPanel(R.id.zoom_button, R.id.zoom_panel, R.id.zoom_out_button);
		// One zoom-out step brings the scale back to exactly 1 (delta 0).
		assertEquals(1f, view.getZoom(), 0f);
	}

	@Test
	public void sharedPagesGoToTheChooserAsImages() throws Exception {
		openIssue1001();
		reader.showOverlay();
		// Selects pages 1 and 2 as the pages to share.
		reader.getOverlayHelper().showSelection(new int[]{1, 2});
		tapInPanel(R.id.share_button, R.id.share_panel, R.id.share_confirm_button);
		// The share intent is started asynchronously, so the test polls for up to 30 s.
		assertTrue(AppRunner.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null, 30000));
		// The started intent is a chooser, and the real send intent is carried in EXTRA_INTENT.
		Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// The send intent carries one image stream per selected page, so 2 here.
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void pageIsSavedListedAndRemoved() throws Exception {
		openIssue1001();
		reader.getOverlayHelper().showSelection(new int[]{1});
		tapInPanel(R.id.bookmark_button, R.id.bookmark_add_panel, R.id.bookmark_add_button);
		// Saving a page finishes asynchronously, so the test polls for up to 30 s. Only the
		// selected page 1 gets cached.
		assertTrue(AppRunner.waitFor(() -> reader.arePagesCached(new int[]{1}), 30000));
		assertFalse(reader.arePagesCached(new int[]{2}));
		// The selection is set again because the add panel closed after its button was tapped.
		reader.getOverlayHelper().showSelection(new int[]{1});
		tapInPanel(R.id.bookmark_button, R.id.bookmark_remove_panel, R.id.bookmark_remove_button);
		// Removal is checked at once, with no waiting.
		assertFalse(reader.arePagesCached(new int[]{1}));
	}

	@Test
	public void searchListsHitsAndOpensTheirPage() throws Exception {
		openIssue1001();
		reader.showOverlay();
		// Setting the text starts the search, so no button is pressed.
		reader.getOverlayHelper().searchField.setText("radweg");
		assertEquals(4, reader.getRenderCache().getCount());
		ListView results = reader.getOverlayHelper().searchResults;
		// The label numbers pages from 1: result 2, for page index 2, reads "S. 3:".
		assertTrue(results.getAdapter().getItem(2).toString().startsWith("S. 3:"));
		// light text on the panel's dark grey
		assertTrue(Color.luminance(((TextView) results.getAdapter().getView(2, null, results)).getCurrentTextColor()) > 0.5f);
		reader.getOverlayHelper().searchResults.performItemClick(null, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[]{2}, reader.getPageItemsForPages());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletFooterTogglesThePageGrid() throws Exception {
		openIssue1001();
		reader.showOverlay();
		reader.findViewById(R.id.pdfThumbsToggleBtn).performClick();
		// On sw600dp the same footer button shows the page grid that stays hidden on a phone.
		assertTrue(reader.findViewById(R.id.pdfOverlayThumbsGridView).isShown());
	}
}
